package io.dalvero.biometricfacevalidator;

import io.dalvero.biometricfacevalidator.model.Transaction;

/**
 * Callback interface for handling FaceMatch Manager operation results.
 */
public interface FaceMatchManagerCallback {

    /**
     * Called when the manager operation completes successfully.
     *
     * @param result The result of the operation with detailed information.
     */
    void onSuccess(Transaction result);

    /**
     * Called when the manager operation fails.
     *
     * @param error The error message from the operation.
     */
    void onError(String error);

    /**
     * Called when the operation is cancelled by the user.
     */
    void onCancel();
}
