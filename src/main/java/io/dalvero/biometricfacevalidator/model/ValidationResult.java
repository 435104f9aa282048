/*
 * Holds the outcome of one validation run: success flag, message, captured face bitmap and
 * liveness confidence, plus optional document and face-match results tagged with the mode that
 * produced them. Two constructors fill the fields, and only the second takes nested results; the
 * transaction code and face-match result can also be set afterwards. Callers should check the has
 * methods, which require both the matching mode and a non-null result, before reading the nested
 * results.
 */
package io.dalvero.biometricfacevalidator.model;

import android.graphics.Bitmap;

/**
 * Result class for face liveness validation and document validation
 */
public class ValidationResult {
    private boolean success;
    private String message;
    private Bitmap faceBitmap;
    /**
     * Boxed Float, so it can be null when no confidence is supplied.
     */
    private Float vivacityConfidence;
    private DocumentValidationResult documentResult;
    private FaceMatchResult faceMatchResult;
    private ValidationMode validationMode;
    /**
     * Neither constructor sets this, so it stays 0 until setTransactionCode is called.
     */
    private int transactionCode;

    /**
     * Constructor for basic validation result (e.g., liveness only)
     */
    public ValidationResult(boolean success, String message, Float vivacityConfidence, Bitmap faceBitmap, ValidationMode validationMode) {
        // Document and face-match results stay null here, so both has methods return false unless
        // setFaceMatchResult is called later.
        this.success = success;
        this.message = message;
        this.faceBitmap = faceBitmap;
        this.vivacityConfidence = vivacityConfidence;
        this.validationMode = validationMode;
    }

    /**
     * Constructor for document validation result (liveness + document)
     */
    public ValidationResult(boolean success, String message, Float vivacityConfidence, Bitmap faceBitmap, DocumentValidationResult documentResult, FaceMatchResult faceMatchResult, ValidationMode validationMode) {
        this.success = success;
        this.message = message;
        this.faceBitmap = faceBitmap;
        this.vivacityConfidence = vivacityConfidence;
        this.documentResult = documentResult;
        this.validationMode = validationMode;
        this.faceMatchResult = faceMatchResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Float getVivacityConfidence() {
        return vivacityConfidence;
    }

    public Bitmap getFaceBitmap() {
        return faceBitmap;
    }

    public DocumentValidationResult getDocumentResult() {
        return documentResult;
    }

        public FaceMatchResult getFaceMatchResult() {
        return faceMatchResult;
    }

    public void setFaceMatchResult(FaceMatchResult faceMatchResult) {
        this.faceMatchResult = faceMatchResult;
    }


    public int getTransactionCode() {
        return transactionCode;
    }

    public void setTransactionCode(int transactionCode) {
        this.transactionCode = transactionCode;
    }


    public ValidationMode getValidationMode() {
        return validationMode;
    }

    public boolean hasDocumentValidation() {
        // The mode alone is not enough: LIVENESS_WITH_DOCUMENT with a null documentResult still
        // returns false.
        return validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT && documentResult != null;
    }

    public boolean hasFaceMatchValidation() {
        // Either face-match mode counts, but a face-match result stored under any other mode is
        // ignored here.
        return (validationMode == ValidationMode.FACE_MATCH || validationMode == ValidationMode.FACE_MATCH_EXACT) && faceMatchResult != null;
    }
}
