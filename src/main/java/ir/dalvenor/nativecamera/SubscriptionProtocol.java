/*
 * Provides the hashing helpers used to build a stable device id: lowercase hex encoding, SHA-256
 * of bytes, and an id derived from an installation id plus the Android ID.
 */
package ir.dalvenor.nativecamera;

import java.nio.charset.Charset;
import java.security.MessageDigest;

final class SubscriptionProtocol {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private SubscriptionProtocol() {
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first, so 0x0f gives "0f".
     */
    static String hex(byte[] bytes) {
        char[] value = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            int item = bytes[index] & 0xff;
            value[index * 2] = HEX[item >>> 4];
            value[index * 2 + 1] = HEX[item & 0x0f];
        }
        return new String(value);
    }

    static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static String deviceId(String installationId, String androidId) throws Exception {
        // "9774d56d682e549c" is the well-known Android ID shared by many devices
        if (installationId == null || installationId.isEmpty() || androidId == null
                || androidId.isEmpty() || "9774d56d682e549c".equalsIgnoreCase(androidId)) {
            throw new IllegalArgumentException("device identifier unavailable");
        }
        // The returned id is "sc_" plus the first 32 hex characters of the digest, 35 characters
        // in all.
        String digest = sha256(("SecureCam-v1|" + installationId + "|" + androidId).getBytes(UTF8));
        return "sc_" + digest.substring(0, 32);
    }
}
