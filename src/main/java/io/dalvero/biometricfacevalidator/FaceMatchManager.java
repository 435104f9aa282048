package io.dalvero.biometricfacevalidator;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.fragment.app.Fragment;

import io.dalvero.biometricfacevalidator.model.FaceMatchManagerConfig;
import io.dalvero.biometricfacevalidator.model.Transaction;

/**
 * Main entry point for FaceMatch Manager operations.
 *
 * @see FaceMatchManagerCallback
 */
@OptIn(markerClass = ExperimentalGetImage.class)
public class FaceMatchManager {

    /**
     * Same tag as FaceMatchManagerActivity, so logs from both classes can be filtered together.
     */
    private static final String TAG = "FaceMatchManager";

    /**
     * Enum representing the type of operation to be performed.
     */
    public enum OperationType {
        /** Add a new user to the system */
        ADD_USER,
        /** Update/edit an existing user */
        EDIT_USER
    }

    /**
     * Callback interface for handling FaceMatch Manager operation results.
     */
    public interface FaceMatchManagerCallback {
        /**
         * Inside this class, the name FaceMatchManagerCallback means this nested interface. It
         * hides the top-level interface of the same name, and the two types are not
         * interchangeable.
         */
        void onSuccess(Transaction result);

        /**
         * Called on success together with the user's unique identifier.
         * Delegates to {@link #onSuccess(Transaction)} by default.
         */
        default void onSuccess(Transaction result, String uniqueId) {
            // handleResult always calls this two-argument form. An implementation that overrides
            // only onSuccess(Transaction) still gets every success, but loses the id.
            onSuccess(result);
        }

        void onError(String error);

        /**
         * Reached for RESULT_CANCELED (the cancel button, or back navigation without a result) and
         * for any result code that handleResult does not recognize.
         */
        void onCancel();
    }

    /**
     * Not final: setCallback may replace it or set it to null. handleResult reads it when the
     * result arrives, not when the operation was launched.
     */
    private FaceMatchManagerCallback callback;
    private String localeString;
    private String themeModeString;
    private String uuid;
    private String apiUrl;
    private final ActivityResultLauncher<Intent> managerLauncher;
    /**
     * In the Fragment constructor this is null if the fragment is not attached yet.
     * getLocaleString then returns keys unchanged.
     */
    private final Context localizedContext;

    /**
     * Constructor for Activity usage (AppCompatActivity).
     *
     * @param activity The AppCompatActivity from which to launch the operation.
     * @param callback The callback to handle operation results.
     * @param config The manager configuration.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public FaceMatchManager(AppCompatActivity activity, FaceMatchManagerCallback callback, FaceMatchManagerConfig config) {
        this.callback = callback;
        this.localeString = config.getLocale();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.localizedContext = activity;
        // registerForActivityResult throws once the activity has reached STARTED, so the manager
        // must be built in onCreate or earlier.
        this.managerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleActivityResult
        );
    }

    /**
     * Constructor for ComponentActivity usage.
     *
     * @param activity The ComponentActivity from which to launch the operation.
     * @param callback The callback to handle operation results.
     * @param config The manager configuration.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public FaceMatchManager(ComponentActivity activity, FaceMatchManagerCallback callback, FaceMatchManagerConfig config) {
        this.callback = callback;
        this.localeString = config.getLocale();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.localizedContext = activity;
        this.managerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleActivityResult
        );
    }

    /**
     * Constructor for Fragment usage.
     *
     * @param fragment The Fragment from which to launch the operation.
     * @param callback The callback to handle operation results.
     * @param config The manager configuration.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public FaceMatchManager(Fragment fragment, FaceMatchManagerCallback callback, FaceMatchManagerConfig config) {
        this.callback = callback;
        this.localeString = config.getLocale();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        this.localizedContext = fragment.getContext();
        // Same rule: build this before the fragment is started.
        this.managerLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleActivityResult
        );
    }

    /**
     * Launches the Add User operation.
     *
     * @param context The context used to start the activity.
     * @param document The document to be associated with the new user.
     * @param documentType The type of the document.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public void addUser(Context context, String document, int documentType) {
        launchOperation(context, OperationType.ADD_USER, document, documentType);
    }

    /**
     * Launches the Edit User operation.
     *
     * @param context The context used to start the activity.
     * @param document The document of the user to be edited.
     * @param documentType The type of the document.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public void editUser(Context context, String document, int documentType) {
        launchOperation(context, OperationType.EDIT_USER, document, documentType);
    }

    /**
     * Launches the Face Match Manager activity with the specified operation type.
     *
     * @param context The context used to start the activity.
     * @param operationType The type of operation to perform (ADD_USER or EDIT_USER).
     * @param document The document to be associated with the operation.
     * @param documentType The type of the document.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    private void launchOperation(Context context, OperationType operationType, String document, int documentType) {
        // Null or empty config strings are left out, so the activity keeps its builder defaults
        // for them.
        Intent intent = new Intent(context, FaceMatchManagerActivity.class);

        // Pass locale if specified in Builder
        if (localeString != null && !localeString.isEmpty()) {
            intent.putExtra(FaceMatchManagerActivity.EXTRA_LOCALE, localeString);
        }

        // Pass theme mode if specified in Builder
        if (themeModeString != null && !themeModeString.isEmpty()) {
            intent.putExtra(FaceMatchManagerActivity.EXTRA_THEME_MODE, themeModeString);
        }

        // Pass UUID if specified in Builder
        if (uuid != null && !uuid.isEmpty()) {
            intent.putExtra(FaceMatchManagerActivity.EXTRA_UUID, uuid);
        }

        // Pass API URL if specified in Builder
        if (apiUrl != null && !apiUrl.isEmpty()) {
            intent.putExtra(FaceMatchManagerActivity.EXTRA_API_URL, apiUrl);
        }

        // Pass operation data
        intent.putExtra(FaceMatchManagerActivity.EXTRA_OPERATION_TYPE, operationType.ordinal());
        // The operation type above travels as its ordinal. The activity compares it with
        // ADD_USER.ordinal() and defaults to 0, so reordering OperationType changes which
        // operation runs. The document is sent even when null.
        intent.putExtra(FaceMatchManagerActivity.EXTRA_DOCUMENT, document);
        intent.putExtra(FaceMatchManagerActivity.EXTRA_DOCUMENT_TYPE, documentType);

        // The result comes back to handleActivityResult on this same instance.
        managerLauncher.launch(intent);
    }

    public void setCallback(FaceMatchManagerCallback callback) {
        // Null is allowed. Results that arrive afterwards are dropped without any callback.
        this.callback = callback;
    }

    /**
     * Returns a localized string for the given key, looked up in the string
     * resources of the context the manager was created with.
     *
     * @param key The string resource key (e.g., "camera_permission_required")
     * @return The localized string, or the key itself if not found
     */
    public String getLocaleString(String key) {
        // Strings come from the host context's current configuration; localeString is not applied
        // here.
        if (localizedContext == null) {
            return key;
        }
        try {
            int resourceId = localizedContext.getResources().getIdentifier(
                    key, "string", localizedContext.getPackageName());
            // getIdentifier returns 0 when no string resource has this name, so
            // getLocaleString("missing_key") returns "missing_key".
            if (resourceId == 0) {
                return key;
            }
            return localizedContext.getString(resourceId);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get localized string for key: " + key, e);
            return key;
        }
    }

    private void handleActivityResult(ActivityResult result) {
        handleResult(result.getResultCode(), result.getData());
    }

    private void handleResult(int resultCode, Intent data) {
        // With no callback the result is discarded; nothing queues it for later.
        if (callback == null) return;

        // RESULT_OPERATION_SUCCESS is -1, the same value as Activity.RESULT_OK.
        switch (resultCode) {
            case FaceMatchManagerActivity.RESULT_OPERATION_SUCCESS:
                // With no data, a default Transaction (200, success) is built. With data but no
                // EXTRA_TRANSACTION_RESULT, the extra reads as null and onSuccess receives null.
                Transaction result = data != null ? (Transaction) data.getSerializableExtra(FaceMatchManagerActivity.EXTRA_TRANSACTION_RESULT) : new Transaction(200,"Operation successful",true);
                // The activity sets EXTRA_USER_ID only when a user is added, so edits deliver null
                // here.
                String uniqueId = data != null ? data.getStringExtra(FaceMatchManagerActivity.EXTRA_USER_ID) : null;
                callback.onSuccess(result, uniqueId);
                break;

            case FaceMatchManagerActivity.RESULT_OPERATION_ERROR:
                // If data exists but carries no message, onError receives null, not the fallback
                // text.
                String errorMessage = data != null ? data.getStringExtra(FaceMatchManagerActivity.EXTRA_ERROR_MESSAGE)
                        : "An error occurred during operation";
                callback.onError(errorMessage);
                break;

            // Goes to the same onError as RESULT_OPERATION_ERROR; callers can tell the two apart
            // only by the message.
            case FaceMatchManagerActivity.RESULT_OPERATION_FAILED:
                String failureMessage = data != null ? data.getStringExtra(FaceMatchManagerActivity.EXTRA_ERROR_MESSAGE)
                        : "Operation failed";
                callback.onError(failureMessage);
                break;

            default:
                callback.onCancel();
                break;
        }
    }

}
