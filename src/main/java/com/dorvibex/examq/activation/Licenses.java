/*
 * Issues and checks ECDSA licence codes that are bound to a device id and an expiry time. A public
 * key travels as text: "EQP1." followed by the unpadded URL-safe Base64 of its X.509 encoding. A
 * device id is a hash of a raw id, shown as four hex groups. A code is "EQ1.", then the expiry in
 * base 36, then a signature over a message built from the normalized id and that expiry. issue
 * signs that message, and deadline rebuilds the same message and verifies it, returning the expiry
 * or 0.
 */
package com.dorvibex.examq.activation;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

/**
 * إصدار إجازات الأجهزة والتحقق منها بتوقيع ECDSA.
 *
 * الإجازة توقّع معرّف الجهاز وتاريخاً فقط. تغيير التاريخ ينقض التوقيع لأن
 * التاريخ داخل الرسالة الموقّعة نفسها.
 */
public final class Licenses {
    /**
     * Milliseconds in a day, so every time value here is in milliseconds.
     */
    public static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * The URL-safe alphabet without padding matches the [A-Za-z0-9_-] patterns used to validate
     * key and signature text.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder UNB64 = Base64.getUrlDecoder();

    private Licenses() {}

    public static String setup(PublicKey key) { return "EQP1." + B64.encodeToString(key.getEncoded()); }
    public static PublicKey publicKey(String text) throws Exception {
        if (text == null || !text.matches("EQP1\\.[A-Za-z0-9_-]{100,150}")) throw new IllegalArgumentException();
        // The first five characters are the "EQP1." prefix.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(UNB64.decode(text.substring(5))));
        // Rejects EC keys on any curve whose field is not 256 bits.
        if (((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) throw new IllegalArgumentException();
        // Re-encoding must give back exactly the same text, so only one spelling of each key is
        // accepted.
        if (!setup(key).equals(text)) throw new IllegalArgumentException();
        return key;
    }
    public static String idFor(String id) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(("asailati/device/1:" + id).getBytes(StandardCharsets.US_ASCII));
        StringBuilder out = new StringBuilder("EQ-");
        // Uses only the first 8 digest bytes, as 16 uppercase hex digits with a dash every four,
        // giving a form like EQ-1A2B-3C4D-5E6F-7081.
        for (int i = 0; i < 8; i++) { if (i > 0 && i % 2 == 0) out.append('-'); out.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xff)); }
        return out.toString();
    }
    public static String normalizeId(String id) {
        // Strips spaces, format characters and dashes, so "eq-1a2b 3c4d-5e6f-7081" becomes
        // EQ1A2B3C4D5E6F7081 before it is regrouped.
        String e = id.toUpperCase(Locale.ROOT).replaceAll("[\\p{Z}\\s\\p{Cf}-]", "");
        if (!e.matches("EQ[0-9A-F]{16}")) throw new IllegalArgumentException();
        return "EQ-" + e.substring(2,6) + "-" + e.substring(6,10) + "-" + e.substring(10,14) + "-" + e.substring(14,18);
    }
    /**
     * Normalizing first makes every spelling of one id sign the same bytes; an invalid id throws
     * here.
     */
    private static byte[] message(String id, long time) { return ("asailati/license/1/" + normalizeId(id) + "/" + time).getBytes(StandardCharsets.US_ASCII); }
    public static String issue(PrivateKey key, String id, long until) throws Exception {
        // Zero is reserved, because deadline uses it to mean no valid licence.
        if (until <= 0) throw new IllegalArgumentException();
        Signature sign = Signature.getInstance("SHA256withECDSA"); sign.initSign(key); sign.update(message(id, until)); return "EQ1." + Long.toString(until, 36) + "." + B64.encodeToString(sign.sign());
    }
    public static String normalizeCode(String code) {
        // Null or over-long input becomes "", which then fails the pattern in deadline.
        return code == null || code.length() > 512 ? "" : code.replaceAll("[\\p{Z}\\s\\p{Cf}]", "");
    }
    public static long deadline(PublicKey key, String id, String code) {
        try {
            code = normalizeCode(code);
            if (key == null || !code.matches("EQ1\\.[0-9a-z]{1,10}\\.[A-Za-z0-9_-]{80,112}")) return 0;
            String[] p = code.split("\\."); long time = Long.parseLong(p[1], 36);
            // The round trip rejects leading zeros, so each expiry has a single spelling; overflow
            // throws and yields 0.
            if (time <= 0 || !Long.toString(time, 36).equals(p[1])) return 0;
            // The re-encoding check refuses signature text with non-canonical trailing bits.
            byte[] sig = UNB64.decode(p[2]); if (!B64.encodeToString(sig).equals(p[2])) return 0;
            Signature verify = Signature.getInstance("SHA256withECDSA"); verify.initVerify(key); verify.update(message(id, time));
            // A bad id, key or signature throws, and the catch below turns that into 0.
            return verify.verify(sig) ? time : 0;
        } catch (Exception e) { return 0; }
    }
}
