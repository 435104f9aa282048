/*
 * Stand-in for CameraX's CameraSelector (androidx.camera.core), which no registry here serves. It only
 * takes the lens the caller asks for; the simulated camera films the same scene through either lens.
 */
package androidx.camera.core;

public class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);

    private CameraSelector(int lensFacing) {
    }

    public static class Builder {
        private int lensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
