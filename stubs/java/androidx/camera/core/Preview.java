/*
 * Stand-in for CameraX's Preview (androidx.camera.core). The simulated camera shows nothing on
 * screen, so the preview ignores the surface provider it is given.
 */
package androidx.camera.core;

public class Preview extends UseCase {
    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    /** Where the preview would draw (a PreviewView). */
    public interface SurfaceProvider {
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
