/*
 * Part of the CameraX stand-in (androidx.camera.*), with no counterpart in CameraX: what stands in
 * front of the simulated camera. Whoever plays the scene (the example's simulated person, the tests)
 * sets one through ProcessCameraProvider.setFrameSource.
 */
package androidx.camera.core;

import android.graphics.Canvas;

public interface FrameSource {
    /**
     * Draws the scene of the next frame, upright, on a canvas of width x height pixels. Called on
     * the camera's thread, once per frame.
     */
    void drawFrame(Canvas canvas, int width, int height);
}
