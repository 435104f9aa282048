/*
 * Maps a server JSON reply to its isSuccess flag through Gson. The field is a Boolean, so a reply
 * without that key reads back as null rather than false.
 */
package io.dalvero.biometricfacevalidator.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class LivenessValidationResult {
    @SerializedName("isSuccess")
    private Boolean isSuccess;

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public static LivenessValidationResult fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, LivenessValidationResult.class);
    }
}
