/*
 * Stand-in for CameraX's ImageProxy (androidx.camera.core): one camera frame handed to an
 * ImageAnalysis.Analyzer. The analyzer must close it; the simulated camera sends no further frame
 * until then.
 */
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    /** An android.media.Image over the same planes, or null after close. */
    @ExperimentalGetImage
    Image getImage();

    @Override
    void close();

    interface PlaneProxy {
        int getRowStride();

        int getPixelStride();

        ByteBuffer getBuffer();
    }
}
