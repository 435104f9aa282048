/*
 * Stand-in for ML Kit's FaceDetection entry point (com.google.mlkit.vision.face), which no registry
 * here serves. See FaceDetector for the rules the detector follows.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
