package io.dalvero.biometricfacevalidator.utils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.google.mlkit.vision.face.Face;

/**
 * Utility class for face detection operations
 */
public class FaceDetectionUtils {
    private static final String TAG = "FaceDetectionUtils";

    /**
     * Checks if a face is within the specified oval frame bounds
     * 
     * @param face                  The detected face
     * @param imageWidth            Width of the camera image
     * @param imageHeight           Height of the camera image
     * @param ovalBounds            Bounds of the oval frame
     * @param rotation              Camera rotation (0, 90, 180, 270)
     * @param isFrontCamera         Whether using front camera
     * @param enableDebugLogging    Whether to enable debug logging
     * @return true if face is within oval bounds, false otherwise
     */
    public static boolean isFaceWithinOval(Face face, int imageWidth, int imageHeight, 
                                         RectF ovalBounds, int rotation, boolean isFrontCamera, 
                                         boolean enableDebugLogging) {
        // A missing face or oval counts as inside, so this check alone never blocks validation.
        if (face == null || ovalBounds == null) {
            return true; // Allow validation if bounds can't be determined
        }

        // Calculate scale factors based on rotation
        Rect bounds = face.getBoundingBox();
        float ovalWidth = ovalBounds.width();
        float ovalHeight = ovalBounds.height();
        float faceCenterX = bounds.centerX();
        float faceCenterY = bounds.centerY();
        float scaleX, scaleY;

        // Adjust scale factors based on rotation
        if (rotation == 90 || rotation == 270) {
            // Sideways rotations swap the axes. The upright image is imageHeight wide and
            // imageWidth tall, and ML Kit reports the face in that upright image.
            scaleX = ovalWidth / imageHeight;
            scaleY = ovalHeight / imageWidth;
        } else {
            // Any rotation other than 90, 180 or 270 is handled as 0.
            scaleX = ovalWidth / imageWidth;
            scaleY = ovalHeight / imageHeight;
        }

        // Mirror the X coordinate for front camera, across the upright image's width
        if (isFrontCamera) {
            faceCenterX = (rotation == 90 || rotation == 270 ? imageHeight : imageWidth) - faceCenterX;
        }

        // Map face center to view coordinates
        float mappedFaceCenterX = faceCenterX * scaleX;
        float mappedFaceCenterY = faceCenterY * scaleY;

        // Apply oval bounds offset
        mappedFaceCenterX += ovalBounds.left;
        mappedFaceCenterY += ovalBounds.top;

        // Calculate normalized face position
        float ovalCenterX = ovalBounds.centerX();
        float ovalCenterY = ovalBounds.centerY();
        float radiusX = ovalBounds.width() / 2;
        float radiusY = ovalBounds.height() / 2;
        // The 0.80 factor shrinks the accepted ellipse to 80% of the oval's radii. With a 300-wide
        // oval, a center 120 px off horizontally on the center line gives exactly 1.
        float normalizedX = (mappedFaceCenterX - ovalCenterX) / (radiusX * 0.80f);
        float normalizedY = (mappedFaceCenterY - ovalCenterY) / (radiusY * 0.80f);

        // Debug logging
        if (enableDebugLogging) {
            Log.d(TAG, "Face center (image): (" + faceCenterX + ", " + faceCenterY + ")");
            Log.d(TAG, "Face center (view): (" + mappedFaceCenterX + ", " + mappedFaceCenterY + ")");
            Log.d(TAG, "Oval center: (" + ovalCenterX + ", " + ovalCenterY + ")");
            Log.d(TAG, "Normalized position: (" + normalizedX + ", " + normalizedY + ")");
            Log.d(TAG, "Image dimensions: " + imageWidth + "x" + imageHeight);
            Log.d(TAG, "View dimensions: " + ovalWidth + "x" + ovalHeight);
            Log.d(TAG, "Camera rotation: " + rotation);
            Log.d(TAG, "Is front camera: " + isFrontCamera);
        }

        // Check if point is inside ellipse
        return (normalizedX * normalizedX + normalizedY * normalizedY) <= 1.0f;
    }
}
