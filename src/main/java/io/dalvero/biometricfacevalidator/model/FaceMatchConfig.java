package io.dalvero.biometricfacevalidator.model;

import java.io.Serializable;

/**
 * Configuration model for face match.
 * Contains configuration options for face match.
 */
public class FaceMatchConfig implements Serializable {
    private String document = null;
    private boolean requireChallenges = true;

    /**
     * Creates a new configuration with default values.
     */
    public FaceMatchConfig() {
    }

    /**
     * Creates a new configuration with the specified requireChallenges flag.
     *
     * @param requireChallenges Whether challenges are required
     */
    public FaceMatchConfig(boolean requireChallenges) {
        this.requireChallenges = requireChallenges;
    }

    /**
     * Creates a new configuration with the specified document and requireChallenges flag.
     *
     * @param document Document
     * @param requireChallenges Whether challenges are required
     */
    public FaceMatchConfig(String document, boolean requireChallenges) {
        this.document = document;
        this.requireChallenges = requireChallenges;
    }

    /**
     * Sets the document number.
     *
     * @param document Document number
     */
    public void setDocument(String document) {
        this.document = document;
    }

    /**
     * Gets the document number.
     *
     * @return Document number
     */
    public String getDocument() {
        return document;
    }

    /**
     * Sets whether challenges are required for validation.
     *
     * @param requireChallenges Whether challenges are required
     */
    public void setRequireChallenges(boolean requireChallenges) {
        this.requireChallenges = requireChallenges;
    }

    /**
     * Gets whether challenges are required for validation.
     *
     * @return Whether challenges are required
     */
    public boolean isRequireChallenges() {
        return requireChallenges;
    }

    /**
     * Validates the configuration.
     * Document is optional, so this always returns true.
     * 
     * @return Always returns true
     */
    public boolean isValid() {
        return true;
    }
}
