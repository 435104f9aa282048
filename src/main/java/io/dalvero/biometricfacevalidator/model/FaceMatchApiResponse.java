package io.dalvero.biometricfacevalidator.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * API-specific response parser for FaceMatch API calls
 */
public class FaceMatchApiResponse {
    
    @SerializedName("faceMatchResult")
    private FaceMatchResult faceMatchResult;
    
    @SerializedName("uniqueID")
    private String uniqueID;
    
    @SerializedName("transaction")
    private Transaction transaction;
    
    public FaceMatchApiResponse() {
    }
    
    public FaceMatchApiResponse(FaceMatchResult faceMatchResult, Transaction transaction) {
        this.faceMatchResult = faceMatchResult;
        this.transaction = transaction;
    }
    
    public FaceMatchResult getFaceMatchResult() {
        return faceMatchResult;
    }
    
    public void setFaceMatchResult(FaceMatchResult faceMatchResult) {
        this.faceMatchResult = faceMatchResult;
    }
    
    public String getUniqueID() {
        return uniqueID;
    }
    
    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }
    
    public Transaction getTransaction() {
        return transaction;
    }
    
    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }
    
    /**
     * Parse JSON string into FaceMatchApiResponse object
     * @param json JSON string to parse
     * @return FaceMatchApiResponse object
     */
    public static FaceMatchApiResponse fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, FaceMatchApiResponse.class);
    }
    
    /**
     * Convert object to JSON string using Gson.
     * @return JSON representation of this object
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
