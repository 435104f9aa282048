package io.dalvero.biometricfacevalidator.model;

/**
 * Resultado do motor de vivacidade para um quadro: se há rosto e a confiança de que é real (0 a 1)
 */
public class DetectionResult {
    private final boolean hasFace;
    private final float confidence;

    public DetectionResult(boolean hasFace, float confidence) {
        this.hasFace = hasFace;
        this.confidence = confidence;
    }

    public boolean getHasFace() {
        return hasFace;
    }

    public float getConfidence() {
        return confidence;
    }
}
