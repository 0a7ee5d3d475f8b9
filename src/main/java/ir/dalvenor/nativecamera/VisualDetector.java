/*
 * Looks for people, animals and faces in a camera frame. The first detect that needs the object
 * model installs the bundled model into app storage, checked against a fixed length and hash,
 * memory-maps it, and builds a two-thread interpreter that is kept until close. The frame is then
 * letterboxed into a 320 by 320 RGB byte buffer, and up to 25 detections are filtered by class and
 * by the configured confidence. Face checks use the platform face detector on a downscaled RGB_565
 * copy and need no model. Each Result keeps the highest score found for each kind.
 */
package ir.dalvenor.nativecamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.FaceDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

final class VisualDetector implements AutoCloseable {
    /**
     * Scores stay 0 for kinds that were not found. reason lists the found kinds separated by
     * spaces, or is empty when none were found.
     */
    static final class Result {
        boolean person, animal, face;
        float personScore, animalScore, faceScore;
        boolean any() { return person || animal || face; }
        String reason() {
            StringBuilder b = new StringBuilder();
            if (person) b.append("انسان ");
            if (animal) b.append("حیوان ");
            if (face) b.append("چهره ");
            return b.toString().trim();
        }
    }
    private static final int INPUT_SIZE = 320;
    private static final long MODEL_LENGTH = 4_563_519L;
    private static final String MODEL_SHA256 =
        "2e04c53bfeac0ac2a30c057c7e2a777594ce39baaac35a92f74fb1e8c4fc4e0b";
    private final Context context;
    private Interpreter interpreter;

    VisualDetector(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Returns at once when an interpreter already exists. close clears it, so the next detect
     * installs and maps the model again.
     */
    private void ensureModel() throws Exception {
        if (interpreter != null) return;
        File target = new File(context.getFilesDir(), "efficientdet_lite0_v1.tflite");
        try (InputStream input = context.getAssets().open("detect.tflite")) {
            ModelFiles.install(input, target, MODEL_LENGTH, MODEL_SHA256);
        }
        try (FileInputStream input = new FileInputStream(target);
             FileChannel channel = input.getChannel()) {
            MappedByteBuffer model = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            Interpreter.Options options = new Interpreter.Options().setNumThreads(2);
            interpreter = new Interpreter(model, options);
        }
    }

    Result detect(Bitmap source, GuardConfig config) throws Exception {
        Result result = new Result();
        if (config.person || config.animal) {
            ensureModel();
            // Letterbox the frame into a square model input on a black background
            Bitmap boxedBitmap = Bitmap.createBitmap(INPUT_SIZE, INPUT_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(boxedBitmap);
            canvas.drawColor(Color.BLACK);
            // A 1280x720 frame gets a scale of 0.25, becomes 320x180, and is drawn from y 70 to
            // 250 with black bars above and below.
            float scale = Math.min(INPUT_SIZE / (float) source.getWidth(),
                INPUT_SIZE / (float) source.getHeight());
            float width = source.getWidth() * scale;
            float height = source.getHeight() * scale;
            RectF target = new RectF(
                (INPUT_SIZE - width) / 2f, (INPUT_SIZE - height) / 2f,
                (INPUT_SIZE + width) / 2f, (INPUT_SIZE + height) / 2f
            );
            canvas.drawBitmap(source, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
            int[] pixels = new int[INPUT_SIZE * INPUT_SIZE];
            boxedBitmap.getPixels(pixels, 0, INPUT_SIZE, 0, 0, INPUT_SIZE, INPUT_SIZE);
            boxedBitmap.recycle();
            // Holds one byte per channel in R, G, B order, 307200 bytes in total; alpha is
            // dropped.
            ByteBuffer input = ByteBuffer
                .allocateDirect(INPUT_SIZE * INPUT_SIZE * 3)
                .order(ByteOrder.nativeOrder());
            for (int pixel : pixels) {
                input.put((byte) ((pixel >> 16) & 0xff));
                input.put((byte) ((pixel >> 8) & 0xff));
                input.put((byte) (pixel & 0xff));
            }
            // The puts leave the position at the end, so it is reset for the interpreter to read
            // from the start.
            input.rewind();
            // Output indexes 0 to 3 receive boxes, classes, scores and count, each sized for 25
            // detections.
            float[][][] boxes = new float[1][25][4];
            float[][] classes = new float[1][25];
            float[][] scores = new float[1][25];
            float[] count = new float[1];
            Map<Integer, Object> outputs = new HashMap<>();
            outputs.put(0, boxes);
            outputs.put(1, classes);
            outputs.put(2, scores);
            outputs.put(3, count);
            interpreter.runForMultipleInputsOutputs(new Object[]{input}, outputs);
            // The reported count is a float and is clamped to 0..25 so it cannot index past the
            // arrays.
            int detectCount = Math.min(25, Math.max(0, (int) count[0]));
            // A confidence setting of 60 requires a score of at least 0.6.
            float threshold = config.confidence / 100f;
            for (int i = 0; i < detectCount; i++) {
                int labelIndex = Math.round(classes[0][i]);
                float score = scores[0][i];
                // Class 0 is a person; classes 15..24 are animals
                if (config.person && labelIndex == 0 && score >= threshold) {
                    result.person = true;
                    result.personScore = Math.max(result.personScore, score);
                }
                if (config.animal && labelIndex >= 15 && labelIndex <= 24 && score >= threshold) {
                    result.animal = true;
                    result.animalScore = Math.max(result.animalScore, score);
                }
            }
        }
        if (config.face) {
            // FaceDetector needs an even width and an RGB_565 bitmap
            int faceWidth = Math.min(INPUT_SIZE, source.getWidth());
            // For a 1280x720 frame this gives 320x180, and a width of 175 becomes 174.
            faceWidth -= faceWidth % 2;
            int faceHeight = Math.max(1, Math.round((float) source.getHeight() * faceWidth /
                source.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(source, faceWidth, faceHeight, true);
            Bitmap faceBitmap = scaled.copy(Bitmap.Config.RGB_565, false);
            // createScaledBitmap can return the source itself, which belongs to the caller and
            // must not be recycled.
            if (scaled != source) scaled.recycle();
            // At most eight faces are reported, and only those meeting the same threshold count.
            FaceDetector.Face[] faces = new FaceDetector.Face[8];
            FaceDetector detector = new FaceDetector(faceWidth, faceHeight, 8);
            int found = detector.findFaces(faceBitmap, faces);
            faceBitmap.recycle();
            for (int i = 0; i < found; i++) {
                if (faces[i] != null && faces[i].confidence() >= config.confidence / 100f) {
                    result.face = true;
                    result.faceScore = Math.max(result.faceScore, faces[i].confidence());
                }
            }
        }
        return result;
    }

    @Override
    public void close() {
        if (interpreter != null) {
            interpreter.close();
            interpreter = null;
        }
    }
}
