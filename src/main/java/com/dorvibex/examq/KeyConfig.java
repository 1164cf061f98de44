/*
 * Holds the encoded verification key that Activation's constructor passes to Licenses.publicKey.
 */
package com.dorvibex.examq;

final class KeyConfig {
  // Public key used to verify activation codes.
  static final String SETUP =
    "EQP1.MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAESSqUCp63LFd9a8mFWqQNErF9oxWav78Oh8YMxKK9e3UgSeeg0xZs1yRFkgwWLKa85a9tr2sZr7465wpUyvZISA";
}
