/*
 * Turns a string into the lowercase hex SHA-1 digest of its ISO-8859-1 bytes, which
 * PreferenceUtils uses to log tokens without writing them out. sha1 returns null for null input
 * and "X" when hashing throws, and computeSha1 hands the 20-byte digest to toHex.
 */
package us.bridanix.lighting.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashGenerator {

    final static private String tag = PreferenceUtils.class.getSimpleName();

    public static String sha1(String input) {
        String sha1 = "X"; // Use X if error encountered during hash generation
        try {
            sha1 = (input == null) ? null : computeSha1(input);
        } catch (Exception e) {
            Log.d(tag, "Exception from HashGenerator.SHA1: " + e.toString());
        }

        return sha1;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder();
        for (byte b : bytes) {
            // High nibble first, then low nibble
            for (int j = 0; j < 2; ++j) {
                // The unsigned shift and the mask yield the high nibble, then the low one, even
                // for negative bytes. For example, byte 0x3c gives 3 then 12, written "3c", and
                // byte -1 gives "ff".
                int half = (b >>> ((1 - j) * 4)) & 0x0f;
                char c = (half >= 0 && half <= 9) ? (char)('0' + half) : (char)('a' + (half - 10));
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    private static String computeSha1(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
        byte[] bytes = input.getBytes("iso-8859-1");

        mDigest.update(bytes, 0, bytes.length);
        byte[] result = mDigest.digest();

        return toHex(result);
    }
}
