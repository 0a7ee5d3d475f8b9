/*
 * Installs a file from a stream only after its length and SHA-256 match the expected values.
 * install first checks the existing destination with matches and returns it unchanged when it
 * already fits. Otherwise it streams into a temp file in the same directory, hashing each chunk as
 * it is written, verifies the result, and then renames the temp file onto the destination.
 */
package ir.dalvenor.nativecamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ModelFiles {
    private ModelFiles() {}

    static File install(InputStream input, File destination, long expectedLength, String expectedSha)
            throws IOException {
        if (matches(destination, expectedLength, expectedSha)) return destination;
        File directory = destination.getParentFile();
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("Model directory unavailable");
        }
        // The temp file sits in the destination's directory so the final step is a rename inside
        // that one directory.
        File temp = File.createTempFile("guard-model-", ".tmp", directory);
        try {
            MessageDigest digest = sha256();
            long written = 0;
            try (FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // A read of zero bytes is skipped.
                    if (read == 0) continue;
                    written += read;
                    // The copy stops as soon as the byte count passes the expected length instead
                    // of reading the rest of the stream.
                    if (written > expectedLength) {
                        throw new IOException("Bundled model has unexpected length");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // The data is synced to the device before verification and rename.
                output.getFD().sync();
            }
            if (written != expectedLength
                    || !hex(digest.digest()).equalsIgnoreCase(expectedSha)) {
                throw new IOException("Bundled model failed size or SHA-256 verification");
            }
            // If the first rename fails, any existing destination is deleted and the rename is
            // tried once more.
            if (!temp.renameTo(destination)) {
                if (destination.exists() && !destination.delete()) {
                    throw new IOException("Cannot replace model cache");
                }
                if (!temp.renameTo(destination)) {
                    throw new IOException("Cannot move verified model cache");
                }
            }
            return destination;
        } finally {
            // After a successful rename the temp path no longer exists; on any failure the partial
            // or unverified copy is removed here.
            if (temp.exists()) temp.delete();
        }
    }

    static boolean matches(File file, long expectedLength, String expectedSha) throws IOException {
        // Checking the length first skips hashing any file whose size is already wrong.
        if (!file.isFile() || file.length() != expectedLength) return false;
        MessageDigest digest = sha256();
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > 0) digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest()).equalsIgnoreCase(expectedSha);
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    /**
     * Produces two lowercase hex digits per byte, so 0xA5 becomes "a5"; callers compare
     * case-insensitively.
     */
    private static String hex(byte[] bytes) {
        char[] symbols = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            out[i * 2] = symbols[value >>> 4];
            out[i * 2 + 1] = symbols[value & 0x0f];
        }
        return new String(out);
    }
}
