/*
 * Holds the result of a document validation: identity fields, a success flag and a nested
 * FacialBiometrics block. fromJson fills it from server JSON through Gson, matching the keys named
 * in @SerializedName. The multi-argument constructor builds the same shape locally, creating the
 * nested block from its loose arguments.
 */
package io.dalvero.biometricfacevalidator.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class DocumentValidationResult {
    @SerializedName("document")
    private String document;

    @SerializedName("fullName")
    private String fullName;

    @SerializedName("dateOfBirth")
    private String dateOfBirth;

    @SerializedName("facialBiometrics")
    private FacialBiometrics facialBiometrics;

    /**
     * When the key is absent, Gson leaves this at false.
     */
    @SerializedName("isSuccess")
    private boolean isSuccess;

    public DocumentValidationResult() {
    }

    /**
     * eventCorrelation is stored as the facial probability and eventCorrelationResult as the
     * available flag. isSuccess is not set here, so it stays false.
     */
    public DocumentValidationResult(String fullName, String document, String dateOfBirth,
                                    String facialLiveness, float facialSimilarity,
                                    String eventCorrelation, boolean eventCorrelationResult) {
        this.setFullName(fullName);
        this.setDocument(document);
        this.setDateOfBirth(dateOfBirth);

        FacialBiometrics facialBiometrics = new FacialBiometrics();
        facialBiometrics.setLiveness(facialLiveness);
        facialBiometrics.setSimilarity(facialSimilarity);
        facialBiometrics.setProbability(eventCorrelation);
        facialBiometrics.setAvailable(eventCorrelationResult);

        this.setFacialBiometrics(facialBiometrics);
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public FacialBiometrics getFacialBiometrics() {
        return facialBiometrics;
    }

    public void setFacialBiometrics(FacialBiometrics facialBiometrics) {
        this.facialBiometrics = facialBiometrics;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    /**
     * Biometric scores nested under the "facialBiometrics" key. When that key is missing after
     * parsing, the outer field stays null.
     */
    public static class FacialBiometrics {
        @SerializedName("liveness")
        private String liveness;

        @SerializedName("available")
        private boolean available;

        @SerializedName("probability")
        private String probability;

        /**
         * When the key is absent, similarity reads as 0.
         */
        @SerializedName("similarity")
        private float similarity;

        public String getLiveness() {
            return liveness;
        }

        public void setLiveness(String liveness) {
            this.liveness = liveness;
        }

        public boolean isAvailable() {
            return available;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public String getProbability() {
            return probability;
        }

        public void setProbability(String probability) {
            this.probability = probability;
        }

        public float getSimilarity() {
            return similarity;
        }

        public void setSimilarity(float similarity) {
            this.similarity = similarity;
        }
    }

    /**
     * Creates a fresh Gson on each call. Null or empty input yields null, and malformed JSON
     * throws JsonSyntaxException.
     */
    public static DocumentValidationResult fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, DocumentValidationResult.class);
    }
}
