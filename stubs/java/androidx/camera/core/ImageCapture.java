/*
 * Stand-in for CameraX's ImageCapture (androidx.camera.core). The project builds and binds it but
 * never takes a picture with it, so it only keeps its settings.
 */
package androidx.camera.core;

import android.util.Size;

public class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private ImageCapture() {
    }

    public static class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setCaptureMode(int captureMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
