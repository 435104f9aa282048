package io.dalvero.biometricfacevalidator.auth;

import com.google.gson.annotations.SerializedName;

/**
 * Token de acesso devolvido por /api/v1/security/auth
 */
public class AccessToken {
    @SerializedName("accessToken")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
