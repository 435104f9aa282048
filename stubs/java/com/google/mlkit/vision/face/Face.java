/*
 * Stand-in for ML Kit's Face (com.google.mlkit.vision.face): one face found by the detector stand-in,
 * with the measures described at the top of FaceDetector.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;
    private final Integer trackingId;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;
    private final float headEulerAngleX;
    private final float headEulerAngleY;

    Face(Rect boundingBox, Integer trackingId, Float leftEyeOpenProbability,
         Float rightEyeOpenProbability, float headEulerAngleX, float headEulerAngleY) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
    }

    /** In frame pixels. */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Null unless the detector tracks faces. */
    public Integer getTrackingId() {
        return trackingId;
    }

    /** Null unless the detector classifies. */
    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }

    /** Pitch in degrees: positive looking up. */
    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    /** Yaw in degrees: positive turned to the person's left. */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }
}
