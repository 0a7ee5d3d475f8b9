package ir.dalvenor.nativecamera;

import android.media.Image;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Test helper: Robolectric's reader images have no planes, so this shadow gives each image a
 * YUV_420_888 frame whose luma is the value the test sets, with neutral chroma.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class CameraFrames extends ShadowImageReader.ShadowSurfaceImage {
    static volatile int luma = 16;

    @RealObject private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() throws Exception {
        Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] y = new byte[width * height];
        Arrays.fill(y, (byte) luma);
        byte[] chroma = new byte[width * height / 4];
        Arrays.fill(chroma, (byte) 128);
        return new Image.Plane[]{
                (Image.Plane) plane.newInstance(image, width, 1, ByteBuffer.wrap(y)),
                (Image.Plane) plane.newInstance(image, width / 2, 1, ByteBuffer.wrap(chroma.clone())),
                (Image.Plane) plane.newInstance(image, width / 2, 1, ByteBuffer.wrap(chroma))};
    }
}
