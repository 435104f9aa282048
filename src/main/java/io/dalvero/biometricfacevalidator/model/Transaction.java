/*
 * Carries a transaction's code, message and success flag, filled by Gson from the API's JSON or
 * built with the constructor; being Serializable lets it travel as an Intent extra, as
 * ResultMappingTest sends it under EXTRA_TRANSACTION_RESULT.
 */
package io.dalvero.biometricfacevalidator.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Transação da plataforma DalveRo (objeto "transaction" das respostas da API)
 */
public class Transaction implements Serializable {
    /**
     * Fixed, so serialized instances stay readable while the fields keep their shape.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("success")
    private boolean success;

    public Transaction(int code, String message, boolean success) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
