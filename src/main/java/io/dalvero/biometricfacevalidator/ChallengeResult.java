/*
 * Holds the outcome of one liveness challenge. The constructor chosen fixes whether it succeeded,
 * and nothing changes the fields afterwards, so the getters and toString only read back what was
 * set at construction.
 */
package io.dalvero.biometricfacevalidator;

import io.dalvero.biometricfacevalidator.model.Challenge;

/**
 * Represents the result of a challenge in the validation process.
 */
public class ChallengeResult {
    private int challengeType;
    private boolean success;
    private float confidence;
    private long durationMs;
    private String failureReason;

    /**
     * Success constructor: success is true and failureReason stays null, so toString takes its
     * success branch and never prints a reason.
     */
    public ChallengeResult(int challengeType, float confidence, long durationMs) {
        this.challengeType = challengeType;
        this.success = true;
        this.confidence = confidence;
        this.durationMs = durationMs;
    }

    /**
     * Failure constructor: confidence is forced to 0 whatever was measured, so a failed result
     * never carries a score, while durationMs is still recorded.
     */
    public ChallengeResult(int challengeType, String failureReason, long durationMs) {
        this.challengeType = challengeType;
        this.success = false;
        this.confidence = 0.0f;
        this.durationMs = durationMs;
        this.failureReason = failureReason;
    }

    public int getChallengeType() {
        return challengeType;
    }

    public boolean isSuccess() {
        return success;
    }

    public float getConfidence() {
        return confidence;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Maps the stored type code to a readable label; any code not matched by these cases yields
     * "Unknown".
     */
    public String getTypeName() {
        switch (challengeType) {
            case Challenge.TYPE_BLINK:
                return "Blink";
            case Challenge.TYPE_TURN_HEAD:
                return "Turn Head";
            case Challenge.TYPE_MOVE_CLOSER:
                return "Move Closer";
            case Challenge.TYPE_MOVE_BACK:
                return "Move Back";
            case Challenge.TYPE_TILT_UP:
                return "Tilt Up";
            case Challenge.TYPE_TILT_DOWN:
                return "Tilt Down";
            case Challenge.TYPE_FROWN:
                return "Frown";
            case Challenge.TYPE_OPEN_MOUTH:
                return "Open Mouth";
            default:
                return "Unknown";
        }
    }

    @Override
    public String toString() {
        if (success) {
            // Confidence is multiplied by 100 and shown with two decimals, so 0.8765 prints as
            // "87.65% confidence"; String.format uses the default locale, so the decimal separator
            // may be a comma.
            return "Challenge " + getTypeName() + " completed successfully with " +
                    String.format("%.2f", confidence * 100) + "% confidence in " + durationMs + "ms";
        } else {
            return "Challenge " + getTypeName() + " failed: " + failureReason +
                    " (duration: " + durationMs + "ms)";
        }
    }
}
