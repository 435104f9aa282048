package io.dalvero.biometricfacevalidator.model;

/**
 * Configuration class for the FaceMatchManager.
 */
public class FaceMatchManagerConfig {
    private final String apiUrl;
    private final String uuid;
    private final String locale;
    private final String themeMode;
    private final float antiSpoofingThreshold;
    private final int stabilityFrames;

    private FaceMatchManagerConfig(Builder builder) {
        this.apiUrl = builder.apiUrl;
        this.uuid = builder.uuid;
        this.locale = builder.locale;
        this.themeMode = builder.themeMode;
        this.antiSpoofingThreshold = builder.antiSpoofingThreshold;
        this.stabilityFrames = builder.stabilityFrames;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getUuid() {
        return uuid;
    }

    public String getLocale() {
        return locale;
    }

    public String getThemeMode() {
        return themeMode;
    }

    public float getAntiSpoofingThreshold() {
        return antiSpoofingThreshold;
    }

    public int getStabilityFrames() {
        return stabilityFrames;
    }

    public static class Builder {
        private String apiUrl;
        private String uuid;
        private String locale = "pt-BR";
        private String themeMode = "system";
        private float antiSpoofingThreshold = 0.75f;
        private int stabilityFrames = 10;

        /**
         * Sets the API URL for the FaceMatch service.
         *
         * @param apiUrl API URL
         * @return This builder
         */
        public Builder setApiUrl(String apiUrl) {
            this.apiUrl = apiUrl;
            return this;
        }

        /**
         * Sets the UUID for the user.
         *
         * @param uuid UUID
         * @return This builder
         */
        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        /**
         * Sets the language for the UI.
         *
         * @param locale Language code (e.g. pt-BR)
         * @return This builder
         */
        public Builder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        /**
         * Sets the theme mode configuration for the UI.
         *
         * @param themeMode Theme mode (e.g. system)
         * @return This builder
         */
        public Builder setThemeMode(String themeMode) {
            this.themeMode = themeMode;
            return this;
        }

        /**
         * Sets the anti-spoofing threshold for the system.
         *
         * @param threshold Anti-spoofing threshold value
         * @return This builder
         */
        public Builder setAntiSpoofingThreshold(float threshold) {
            this.antiSpoofingThreshold = threshold;
            return this;
        }

        /**
         * Sets the stability frames required for anti-spoofing detection.
         *
         * @param frames Number of consecutive stable frames required
         * @return This builder
         */
        public Builder setStabilityFrames(int frames) {
            this.stabilityFrames = frames;
            return this;
        }

        /**
         * Builds a new FaceMatchManagerConfig instance.
         *
         * @return The FaceMatchManagerConfig instance
         * @throws IllegalArgumentException if API URL or UUID is not set
         */
        public FaceMatchManagerConfig build() {
            if (apiUrl == null || apiUrl.trim().isEmpty()) {
                throw new IllegalArgumentException("API URL is required");
            }
            if (uuid == null || uuid.trim().isEmpty()) {
                throw new IllegalArgumentException("UUID is required");
            }
            return new FaceMatchManagerConfig(this);
        }
    }
}
