/*
 * Holds a session as Gson fills it from the JSON reply: an id, a nonce, the list of challenge
 * names and an anti-spoofing threshold, each returned as parsed with no checks.
 */
package io.dalvero.biometricfacevalidator.auth;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Sessão devolvida por /api/v2/security/session/start
 */
public class DalveRoSession {
    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("nonce")
    private String nonce;

    @SerializedName("challenges")
    private List<String> challenges;

    /**
     * Boxed, so a reply without this key leaves null rather than 0.
     */
    @SerializedName("antiSpoofingThreshold")
    private Double antiSpoofingThreshold;

    public String getSessionId() {
        return sessionId;
    }

    public String getNonce() {
        return nonce;
    }

    public List<String> getChallenges() {
        return challenges;
    }

    public Double getAntiSpoofingThreshold() {
        return antiSpoofingThreshold;
    }
}
