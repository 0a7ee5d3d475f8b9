/*
 * Checks that ModelFiles.install writes a model file only when the streamed bytes have exactly the
 * declared length and SHA-256 hex digest. Every refusal must throw IOException and leave neither
 * the target nor a .tmp file in its folder. A target that already holds matching bytes stays as it
 * is.
 */
package ir.dalvenor.nativecamera;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class ModelFilesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] MODEL = "made model bytes".getBytes();

    private static String sha(byte[] bytes) throws Exception {
        return SubscriptionProtocol.sha256(bytes);
    }

    /**
     * Expects install to throw IOException. Afterwards the target must be absent and its folder
     * must hold no name ending in .tmp, so a failed install leaves no partial file behind.
     */
    private void refused(byte[] stream, long length, String hash, File target) throws Exception {
        try {
            ModelFiles.install(new ByteArrayInputStream(stream), target, length, hash);
            fail("installed");
        } catch (IOException expected) {
            assertFalse(target.exists());
            assertEquals(0, target.getParentFile().list((dir, name) -> name.endsWith(".tmp")).length);
        }
    }

    @Test
    public void installsOnlyWhenLengthAndHashMatch() throws Exception {
        File target = new File(folder.getRoot(), "models/detect.tflite");
        String hash = sha(MODEL);
        // Three refusals: a 10-byte prefix whose own hash matches but whose length is short, a
        // full-length stream with one flipped bit, and a stream 5 bytes longer than declared.
        refused(Arrays.copyOf(MODEL, 10), MODEL.length, sha(Arrays.copyOf(MODEL, 10)), target);
        byte[] altered = MODEL.clone();
        altered[0] ^= 1;
        refused(altered, MODEL.length, hash, target);
        refused(Arrays.copyOf(MODEL, MODEL.length + 5), MODEL.length, hash, target);

        // The digest is passed in upper case, so the hash comparison must ignore hex case.
        assertSame(target, ModelFiles.install(new ByteArrayInputStream(MODEL), target, MODEL.length, hash.toUpperCase()));
        assertArrayEquals(MODEL, Files.readAllBytes(target.toPath()));
        // An existing good file is kept: the stream is not read.
        ModelFiles.install(new ByteArrayInputStream(altered), target, MODEL.length, hash);
        assertArrayEquals(MODEL, Files.readAllBytes(target.toPath()));
    }
}
