/*
 * Converts YUV 4:2:0 planes into opaque packed ARGB pixels, downsampled by nearest-neighbour
 * sampling. Plane captures its buffer's position and limit at construction and reads by absolute
 * index, so the buffer position is never moved. toArgb samples luma and half-resolution chroma
 * through Plane.get per output pixel.
 */
package ir.dalvenor.nativecamera;

import java.nio.ByteBuffer;

/** Pure-JVM YUV_420 helpers. */
final class Yuv420 {

    private Yuv420() {}

    /** One Image plane with direct-buffer-safe absolute reads. */
    static final class Plane {
        final ByteBuffer data;
        final int base;
        final int limit;
        final int rowStride;
        final int pixelStride;

        Plane(ByteBuffer data, int rowStride, int pixelStride) {
            this.data = data;
            this.base = data.position();
            this.limit = data.limit();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        int get(int row, int column, int fallback) {
            // Long arithmetic avoids int overflow; a negative offset or one at or past limit
            // returns the fallback.
            long index = base + (long) row * rowStride + (long) column * pixelStride;
            if (index < base || index >= limit) return fallback;
            return data.get((int) index) & 0xFF;
        }
    }

    /** Convert YUV_420_888 to ARGB8888 (opaque), nearest-neighbour downsampled by step. */
    static int[] toArgb(Plane y, Plane u, Plane v, int width, int height, int step) {
        if (width < 2 || height < 2 || step < 1) {
            throw new IllegalArgumentException("Bad image dimensions");
        }
        // Example: width 640, step 3 gives 213 columns; max(2) keeps two even for huge steps,
        // clamped below.
        int outWidth = Math.max(2, width / step);
        int outHeight = Math.max(2, height / step);
        int[] out = new int[outWidth * outHeight];
        for (int row = 0; row < outHeight; row++) {
            int yy = Math.min(height - 1, row * step);
            for (int col = 0; col < outWidth; col++) {
                int xx = Math.min(width - 1, col * step);
                // Fallbacks 16 and 128 decode to black with no colour.
                int lum = y.get(yy, xx, 16);
                // Chroma planes are half resolution, so coordinates halve.
                int cb = u.get(yy / 2, xx / 2, 128) - 128;
                int cr = v.get(yy / 2, xx / 2, 128) - 128;
                // Integer formula scaled by 256; adding 128 before shifting rounds.
                int c = Math.max(0, lum - 16) * 298;
                int r = clamp((c + 409 * cr + 128) >> 8);
                int g = clamp((c - 100 * cb - 208 * cr + 128) >> 8);
                int b = clamp((c + 516 * cb + 128) >> 8);
                out[row * outWidth + col] = (0xFF << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return out;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
