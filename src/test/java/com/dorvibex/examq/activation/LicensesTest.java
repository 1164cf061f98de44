/*
 * Tests the licence format with a P-256 key pair the test makes itself: setup text that carries a
 * public key, device ids, and signed codes whose deadline is read back. A code has three
 * dot-separated parts, the middle one the deadline in base 36, and deadline returns 0 for any code
 * that does not verify. flipTrailingBit respells the last character into one that differs only in
 * bits a base64 decoder drops, so the tests can check that such respellings are refused.
 */
package com.dorvibex.examq.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.junit.Test;

public class LicensesTest {
    /**
     * URL-safe base64 alphabet; a character's index is its 6-bit value.
     */
    static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    /** A P-256 key pair of the test's own; the app's private key is not to be had. */
    public static KeyPair keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /** Flips the last character's lowest bit, which lies in the unused trailing bits. */
    static String flipTrailingBit(String text) {
        char last = text.charAt(text.length() - 1);
        // XOR with 1 swaps neighbouring indexes, e.g. A (0) and B (1); a text length of 4n+2
        // leaves 4 unused bits and 4n+3 leaves 2, so this low bit is not data.
        return text.substring(0, text.length() - 1) + ALPHABET.charAt(ALPHABET.indexOf(last) ^ 1);
    }

    @Test public void issuerRoundTrip() throws Exception {
        KeyPair k = keys();
        String text = Licenses.setup(k.getPublic());
        assertTrue(text.startsWith("EQP1."));
        assertEquals(k.getPublic(), Licenses.publicKey(text));
        String id = Licenses.idFor("device-1");
        // An id is EQ followed by four dash-separated groups of four uppercase hex digits.
        assertTrue(id.matches("EQ(-[0-9A-F]{4}){4}"));
        assertEquals(1_900_000_000_000L, Licenses.deadline(Licenses.publicKey(text), id, Licenses.issue(k.getPrivate(), id, 1_900_000_000_000L)));
    }

    @Test public void deadlineRefusesAnyOtherCode() throws Exception {
        KeyPair k = keys();
        String id = Licenses.idFor("device-1"), code;
        // Only a signature whose text has trailing bits can be respelled.
        do code = Licenses.issue(k.getPrivate(), id, 1_900_000_000_000L); while (code.split("\\.")[2].length() % 4 == 0);
        String[] p = code.split("\\.");
        // Each refusal returns 0: another device's id, a deadline one ms later, the same deadline
        // with a leading zero, a respelled signature, and a different public key.
        assertEquals(0, Licenses.deadline(k.getPublic(), Licenses.idFor("device-2"), code));
        assertEquals(0, Licenses.deadline(k.getPublic(), id, p[0] + "." + Long.toString(1_900_000_000_001L, 36) + "." + p[2]));
        assertEquals(0, Licenses.deadline(k.getPublic(), id, p[0] + ".0" + p[1] + "." + p[2]));
        assertEquals(0, Licenses.deadline(k.getPublic(), id, flipTrailingBit(code)));
        assertEquals(0, Licenses.deadline(keys().getPublic(), id, code));
        // Spacing in the code and another spelling of the id sign the same message.
        assertEquals(1_900_000_000_000L, Licenses.deadline(k.getPublic(), " " + id.toLowerCase().replace('-', ' '), code.substring(0, 20) + " \n" + code.substring(20)));
    }

    @Test public void idsAndKeysHaveOneSpelling() throws Exception {
        // normalizeId uppercases the id and turns spaces into dashes; three groups are too few and
        // throw.
        assertEquals("EQ-1A2B-3C4D-5E6F-7081", Licenses.normalizeId("eq-1a2b 3c4d-5e6f-7081"));
        assertThrows(IllegalArgumentException.class, () -> Licenses.normalizeId("EQ-1A2B-3C4D-5E6F"));
        String text = Licenses.setup(keys().getPublic());
        assertThrows(IllegalArgumentException.class, () -> Licenses.publicKey(flipTrailingBit(text)));
    }
}
