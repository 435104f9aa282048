/*
 * Holds the tunable parameters of an access-control session, each starting at a default. The
 * nested Builder writes each setter straight into one shared instance, and build() returns that
 * same instance, so setters called after build() still change it.
 */
package io.dalvero.biometricfacevalidator.acesso;

/**
 * Parameters of the access-control session, each with a default you can override.
 */
public class AccessControlConfig {

    private String apiUrl = "";
    private String uuid = "";
    private boolean useFrontCamera = true;
    private boolean revokeOnMismatch = true;
    /**
     * In the session, zero or less opens no release window, so after an authorization nothing
     * re-arms until personPassed is called.
     */
    private int releaseWindowSeconds = 8;
    /**
     * Zero or less skips the pause after an unknown or unpermitted face and opens no cooldown
     * window.
     */
    private int unknownCooldownSeconds = 2;
    /**
     * Zero or less arms no idle notice.
     */
    private int idleSeconds = 30;
    private boolean watchForFace = true;
    /**
     * When true and a server policy has been received, the session takes the revoke, window,
     * cooldown, idle and watch values from that policy instead of these fields.
     */
    private boolean useServerPolicy = true;
    private String terminalLabel = null;

    public String getApiUrl() { return apiUrl; }
    public String getUuid() { return uuid; }
    public boolean isUseFrontCamera() { return useFrontCamera; }
    public boolean isRevokeOnMismatch() { return revokeOnMismatch; }
    public int getReleaseWindowSeconds() { return releaseWindowSeconds; }
    public int getUnknownCooldownSeconds() { return unknownCooldownSeconds; }
    public int getIdleSeconds() { return idleSeconds; }
    public boolean isWatchForFace() { return watchForFace; }
    public String getTerminalLabel() { return terminalLabel; }
    public boolean isUseServerPolicy() { return useServerPolicy; }

    public static class Builder {

        private final AccessControlConfig config = new AccessControlConfig();

        public Builder setApiUrl(String v) { config.apiUrl = v; return this; }
        public Builder setUuid(String v) { config.uuid = v; return this; }
        public Builder setUseFrontCamera(boolean v) { config.useFrontCamera = v; return this; }
        public Builder setRevokeOnMismatch(boolean v) { config.revokeOnMismatch = v; return this; }
        public Builder setReleaseWindowSeconds(int v) { config.releaseWindowSeconds = v; return this; }
        public Builder setUnknownCooldownSeconds(int v) { config.unknownCooldownSeconds = v; return this; }
        public Builder setIdleSeconds(int v) { config.idleSeconds = v; return this; }
        public Builder setWatchForFace(boolean v) { config.watchForFace = v; return this; }
        public Builder setUseServerPolicy(boolean v) { config.useServerPolicy = v; return this; }
        public Builder setTerminalLabel(String v) { config.terminalLabel = v; return this; }

        public AccessControlConfig build() { return config; }
    }
}
