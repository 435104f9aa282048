/*
 * Stand-in for CameraX's ImageInfo (androidx.camera.core): what ImageProxy.getImageInfo() tells about
 * a frame.
 */
package androidx.camera.core;

public interface ImageInfo {
    /** Clockwise degrees that make the frame upright. */
    int getRotationDegrees();
}
