/*
 * Hashes UTF-8 text with a named MessageDigest and returns lowercase hex, two digits per byte: 32
 * characters for MD5, 64 for SHA-256.
 */
package app.dr.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hex digests of texts: hash for short cache names (MD5), encode for identifiers (SHA-256).
 */
public class StringHasher {

    public static String hash(String text) {
        return digest("MD5", text);
    }

    public static String encode(String text) {
        return digest("SHA-256", text);
    }

    public static String digest(String algorithm, String text) {
        try {
            byte[] bytes = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // An unavailable algorithm or a null text surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
