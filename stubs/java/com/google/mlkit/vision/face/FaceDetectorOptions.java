/*
 * Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit.vision.face). The detector stand-in uses
 * the minimum face size, whether classification (eye openness) is on and whether tracking is on; the
 * performance and landmark modes change nothing in it.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    final float minFaceSize;
    final boolean classification;
    final boolean tracking;

    private FaceDetectorOptions(Builder builder) {
        minFaceSize = builder.minFaceSize;
        classification = builder.classificationMode == CLASSIFICATION_MODE_ALL;
        tracking = builder.tracking;
    }

    public static class Builder {
        private float minFaceSize = 0.1f;
        private int classificationMode;
        private boolean tracking;

        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public Builder enableTracking() {
            tracking = true;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
