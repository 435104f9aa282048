/*
 * Holds the settings for one validation run, created only through the nested Builder because the
 * constructor is private. The Builder clamps challenge count and timeout as they are set. build()
 * checks the data each mode needs and throws IllegalStateException when it is missing.
 * BiometricValidationLauncher's constructors copy the locale, theme, uuid, apiUrl, mode, document
 * info and face-match config out of the finished object.
 */
package io.dalvero.biometricfacevalidator;

import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.FaceMatchConfig;
import io.dalvero.biometricfacevalidator.model.ValidationMode;

public class FaceBiometricConfig {
    private int challengeCount = 3;
    private boolean requireAllChallenges = true;
    private long timeoutMillis = 30000;
    private String uuid = null;
    private String apiUrl = null;
    private ValidationMode validationMode = ValidationMode.LIVENESS_ONLY;
    private DocumentInfo documentInfo = null;
    private String localeString = null;
    private String themeMode = null;
    private int maxIncorrectChallengeAttemps = 15;
    private int faceDetectionTimeOutMS = 30000;
    private FaceMatchConfig faceMatchConfig = null;

    private FaceBiometricConfig() {}

    // Getters
    public int getFaceDetectionTimeOutMS(){ return faceDetectionTimeOutMS; }
    public int getMaxIncorrectChallengeAttemps(){ return maxIncorrectChallengeAttemps; }
    public int getChallengeCount() { return challengeCount; }
    public boolean isRequireAllChallenges() { return requireAllChallenges; }
    public long getTimeoutMillis() { return timeoutMillis; }
    public String getUuid() { return uuid; }
    public String getApiUrl() { return apiUrl; }
    public ValidationMode getValidationMode() { return validationMode; }
    public DocumentInfo getDocumentInfo() { return documentInfo; }
    public String getLocaleString() { return localeString; }
    public String getThemeMode() { return themeMode; }
    public FaceMatchConfig getFaceMatchConfig() { return faceMatchConfig; }

    public static class Builder {
        /**
         * The Builder holds one instance and build() returns that same object. A setter called
         * after build() therefore changes a config already handed out, and repeated build() calls
         * share one object.
         */
        private FaceBiometricConfig config = new FaceBiometricConfig();

        public Builder setChallengeCount(int count) {
            // Clamped to the range 1 to 5: 0 becomes 1 and 9 becomes 5.
            if (count < 1) count = 1;
            if (count > 5) count = 5;
            config.challengeCount = count;
            return this;
        }

        public Builder setRequireAllChallenges(boolean required) {
            config.requireAllChallenges = required;
            return this;
        }

        public Builder setTimeout(long millis) {
            // Only a lower bound is enforced: 2000 becomes 5000, while any larger value is kept
            // unchanged.
            if (millis < 5000) millis = 5000;
            config.timeoutMillis = millis;
            return this;
        }

        public Builder setUuid(String uuid) {
            config.uuid = uuid;
            return this;
        }

        public Builder setApiUrl(String apiUrl) {
            config.apiUrl = apiUrl;
            return this;
        }

        public Builder setValidationMode(ValidationMode mode) {
            config.validationMode = mode;
            return this;
        }

        /**
         * Stored as given with no range check, unlike the challenge count and timeout.
         */
        public Builder setFaceDetectionTimeOutMS(int faceDetectionTimeOutMS) {
            config.faceDetectionTimeOutMS = faceDetectionTimeOutMS;
            return this;
        }

        public Builder setMaxIncorrectChallengeAttemps(int maxIncorrectChallengeAttemps) {
            config.maxIncorrectChallengeAttemps = maxIncorrectChallengeAttemps;
            return this;
        }

        public Builder setDocumentInfo(DocumentInfo documentInfo) {
            config.documentInfo = documentInfo;
            return this;
        }

        public Builder setFaceMatchConfig(FaceMatchConfig faceMatchConfig) {
            config.faceMatchConfig = faceMatchConfig;
            return this;
        }

        public Builder setLocale(String localeString) {
            config.localeString = localeString;
            return this;
        }

        public Builder setThemeMode(String themeMode) {
            config.themeMode = themeMode;
            return this;
        }

        public FaceBiometricConfig build() {
            // LIVENESS_WITH_DOCUMENT needs a DocumentInfo whose isValid() returns true. The check
            // runs only here, so the mode and the document can be set in either order.
            if (config.validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT &&
                    (config.documentInfo == null || !config.documentInfo.isValid())) {
                throw new IllegalStateException(
                        "DocumentInfo é obrigatório quando o modo de validação é LIVENESS_WITH_DOCUMENT");
            }

            // FACE_MATCH_EXACT needs a face-match config with a non-null document. Other modes
            // skip both checks, so the built config may leave document info or face-match config
            // null.
            if (config.validationMode == ValidationMode.FACE_MATCH_EXACT &&
                (config.faceMatchConfig == null || config.faceMatchConfig.getDocument() == null)) {
                throw new IllegalStateException(
                    "FaceMatchConfig com documento válido é obrigatório para FACE_MATCH_EXACT");
            }


            return config;
        }
    }
}
