package io.dalvero.biometricfacevalidator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.fragment.app.Fragment;

import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchConfig;
import io.dalvero.biometricfacevalidator.model.FaceMatchResult;
import io.dalvero.biometricfacevalidator.model.ValidationMode;
import io.dalvero.biometricfacevalidator.model.ValidationResult;

/**
 * Launcher class for initiating face validation.
 * <p>
 * Provides a simple API to launch the biometric validation flow and receive results via a callback.
 *
 * Theme mode is derived from app configuration. Create the launcher and call {@link #launch(Context)}.
 */
@OptIn(markerClass = ExperimentalGetImage.class)
public class BiometricValidationLauncher {
    private static String sdkVersion = "1.0.9";

    private final ActivityResultLauncher<Intent> validationLauncher;
    private ValidationResultCallback callback;
    private String localeString;
    private String themeModeString;
    /**
     * This field is static, so it holds the application context from the most recent launch() of
     * any instance, not only this one.
     */
    private static Context appContext;
    /**
     * Every constructor overwrites these defaults with the config's values, nulls included. For
     * example, a config built without setFaceMatchConfig leaves faceMatchConfig null here.
     */
    private ValidationMode validationMode = ValidationMode.LIVENESS_ONLY;
    private DocumentInfo documentInfo = null;
    private String uuid = null;
    private String apiUrl = null;
    private FaceMatchConfig faceMatchConfig = new FaceMatchConfig();

    /**
     * Callback interface for validation results.
     */
    public interface ValidationResultCallback {
        /**
         * Called at most once per launch, and only if a callback is set when the result arrives.
         * androidx delivers activity results on the main thread.
         */
        void onValidationComplete(ValidationResult result);
    }

    /**
     * Constructor for AppCompatActivity.
     *
     * @param activity The AppCompatActivity context.
     * @param callback The callback to handle validation results.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public BiometricValidationLauncher(AppCompatActivity activity, ValidationResultCallback callback, FaceBiometricConfig config) {
        this.callback = callback;
        // config must not be null. Its values are copied now, so later changes reach launch() only
        // through this class's setters.
        localeString = config.getLocaleString();
        themeModeString = config.getThemeMode();
        uuid = config.getUuid();
        apiUrl = config.getApiUrl();
        validationMode = config.getValidationMode();
        documentInfo = config.getDocumentInfo();
        faceMatchConfig = config.getFaceMatchConfig();

        // androidx requires registration before the host activity reaches STARTED, or it throws
        // IllegalStateException. Construct this launcher in a field initializer or in onCreate.
        validationLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult(result.getResultCode(), result.getData())
        );
    }

    /**
     * Constructor for ComponentActivity.
     *
     * @param activity The ComponentActivity context.
     * @param callback The callback to handle validation results.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public BiometricValidationLauncher(ComponentActivity activity, ValidationResultCallback callback, FaceBiometricConfig config) {
        this.callback = callback;
        localeString = config.getLocaleString();
        themeModeString = config.getThemeMode();
        uuid = config.getUuid();
        apiUrl = config.getApiUrl();
        validationMode = config.getValidationMode();
        documentInfo = config.getDocumentInfo();
        faceMatchConfig = config.getFaceMatchConfig();

        // Same rule as above: register before the activity is started, or registration throws
        // IllegalStateException.
        validationLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult(result.getResultCode(), result.getData())
        );
    }

    /**
     * Constructor for Fragment.
     *
     * @param fragment The Fragment context.
     * @param callback The callback to handle validation results.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public BiometricValidationLauncher(Fragment fragment, ValidationResultCallback callback, FaceBiometricConfig config) {
        this.callback = callback;
        localeString = config.getLocaleString();
        themeModeString = config.getThemeMode();
        uuid = config.getUuid();
        apiUrl = config.getApiUrl();
        validationMode = config.getValidationMode();
        documentInfo = config.getDocumentInfo();
        faceMatchConfig = config.getFaceMatchConfig();

        // A fragment must register before it is created. Registering later throws
        // IllegalStateException.
        validationLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleResult(result.getResultCode(), result.getData())
        );
    }

    /**
     * Launches the validation flow with the specified configuration.
     *
     * @param context  The application or activity/context for launching the validation flow.
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public void launch(Context context) {
        // Overwrites the shared static context on every launch. Only the application context is
        // kept, so a launching activity is not held after it is destroyed.
        appContext = context.getApplicationContext();
        Intent intent = new Intent(context, BiometricValidationActivity.class);
        // Null and empty strings are both left out, so the activity sees no extra at all rather
        // than an empty value.
        if (localeString != null && !localeString.isEmpty()) {
            intent.putExtra("locale", localeString);
        }
        if (themeModeString != null && !themeModeString.isEmpty()) {
            intent.putExtra("theme_mode", themeModeString);
        }
        if (uuid != null && !uuid.isEmpty()) {
            intent.putExtra("uuid", uuid);
        }
        if (apiUrl != null && !apiUrl.isEmpty()) {
            intent.putExtra("api_url", apiUrl);
        }
        // The mode travels as its ordinal int. It decodes correctly only while both ends agree on
        // the order of the ValidationMode constants. A null mode throws NullPointerException here.
        intent.putExtra("validation_mode", validationMode.ordinal());

        // Pass document info if available
        if (documentInfo != null && validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
            // Sent only in LIVENESS_WITH_DOCUMENT mode. A DocumentInfo set in any other mode never
            // reaches the activity.
            intent.putExtra("document_cpf", documentInfo.getCpf());
            intent.putExtra("document_birth_date", documentInfo.getFormattedBirthDate());
        }

        // Always pass FaceMatchConfig to the validation activity
        intent.putExtra("face_match_config", faceMatchConfig);

        // The outcome comes back through handleResult and the callback, not as a return value.
        // FaceMatchConfig is attached even when it is null.
        validationLauncher.launch(intent);
    }

    /**
     * Gets the current SDK version.
     *
     * @return The SDK version as a string.
     */
    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Returns the current Android API level of the system.
     * <p>
     * This value corresponds to {@link android.os.Build.VERSION#SDK_INT},
     * which represents the API level of the Android version running the device.
     * <p>
     * Common API levels include:
     * <ul>
     * <li><b>26</b> → Android 8.0 (Oreo)</li>
     * <li><b>28</b> → Android 9.0 (Pie)</li>
     * <li><b>30</b> → Android 11 (R)</li>
     * <li><b>33</b> → Android 13 (Tiramisu)</li>
     * </ul>
     *
     * This is useful for checking whether certain platform features (introduced
     * in later Android versions) are available.
     *
     * @return The integer API level of the current Android system.
     */
    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Sets the callback for validation results.
     *
     * @param callback The callback to handle validation results.
     */
    public void setCallback(ValidationResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the locale (e.g., "en", "pt") for the validation process.
     *
     * @param localeString The locale string.
     */
    public void setLocale(String localeString) {
        this.localeString = localeString;
    }

    /**
     * Gets the locale string.
     *
     * @return The locale string.
     */
    public String getLocale() {
        return localeString;
    }

    /**
     * Sets the theme mode for the validation process.
     *
     * @param themeModeString The theme mode string.
     */
    public void setThemeMode(String themeModeString) {
        this.themeModeString = themeModeString;
    }

    /**
     * Gets the theme mode.
     *
     * @return The theme mode.
     */
    public String getThemeMode() {
        return themeModeString;
    }

    /**
     * Sets the validation mode.
     *
     * @param mode The validation mode to use.
     */
    public void setValidationMode(ValidationMode mode) {
        this.validationMode = mode;
    }

    /**
     * Gets the validation mode.
     *
     * @return The validation mode.
     */
    public ValidationMode getValidationMode() {
        return validationMode;
    }

    /**
     * Sets the document information for document validation.
     *
     * @param documentInfo The document information.
     */
    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
    }

    public void setFaceMatchConfig(FaceMatchConfig faceMatchConfig) {
        this.faceMatchConfig = faceMatchConfig;
    }

    /**
     * Gets the document information.
     *
     * @return The document information.
     */
    public DocumentInfo getDocumentInfo() {
        return documentInfo;
    }

    /**
     * Sets the UUID for the validation process.
     *
     * @param uuid The UUID to set.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Gets the UUID for the validation process.
     *
     * @return The UUID.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets the API URL for the validation process.
     *
     * @param apiUrl The apiUrl to set.
     */
    public void setAPIUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Gets the API URL for the validation process.
     *
     * @return The apiUrl.
     */
    public String getAPIUrl() {
        return apiUrl;
    }

    /**
     * Handles the result from the validation activity.
     *
     * @param resultCode The result code.
     * @param intent     The intent containing result data.
     */
    private void handleResult(int resultCode, Intent intent) {
        // The callback is read when the result arrives, so setCallback() after launch() still
        // takes effect. With no callback, the result is dropped without being built.
        if (callback == null) return;

        ValidationResult result;

        switch (resultCode) {
            // Exactly one branch below builds the result. A set face_match_result flag wins over
            // document mode, and plain liveness is the fallback. The default message is used only
            // when the intent is null; an intent without success_message yields null.
            case Activity.RESULT_OK:
                // Validation was completed; a document check may still have failed
                String successMessage = intent != null
                        ? intent.getStringExtra("success_message")
                        : "Validation successful";

                // Stays null when the extra is missing or the bytes do not decode. BitmapFactory
                // returns null rather than throwing for undecodable data.
                android.graphics.Bitmap faceImage = null;
                if (intent != null && intent.hasExtra("face_image")) {
                    byte[] bytes = intent.getByteArrayExtra("face_image");
                    if (bytes != null) {
                        faceImage = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                }

                // Read with getIntExtra, so the sender must store an int. A missing extra, an
                // extra of another type, or a null intent all give 0.
                float vivacityConfidence = intent != null ?
                        intent.getIntExtra("document_vivacity_confidence", 0) : 0.0F;

                // Check if face match was performed
                if (intent != null && intent.getBooleanExtra("face_match_result", false)) {
                    // Missing extras default to false, null and 0.0f, so a flagged match with
                    // absent fields still produces a FaceMatchResult.
                    boolean matchSuccess = intent.getBooleanExtra("face_match_success", false);
                    String uniqueId = intent.getStringExtra("face_match_unique_id");
                    String document = intent.getStringExtra("face_match_document");
                    String fullName = intent.getStringExtra("face_match_full_name");
                    Float similarity = intent.getFloatExtra("face_match_similarity", 0.0f);

                    FaceMatchResult faceMatchResult = new FaceMatchResult(
                            matchSuccess, uniqueId, fullName, document, similarity);

                    // Reports the configured validationMode. The two branches below each report a
                    // fixed mode instead.
                    result = new ValidationResult(
                            true, successMessage, vivacityConfidence, faceImage,
                            null, faceMatchResult, validationMode);

                    result.setFaceMatchResult(faceMatchResult);
                } else {
                    // Check if document validation results were returned
                    if (intent != null && (validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT)) {
                        // Reached only without a face match flag and when the launcher's mode is
                        // LIVENESS_WITH_DOCUMENT. Missing extras become null, 0.0f or false.
                        String documentName = intent.getStringExtra("document_name");
                        String documentCpf = intent.getStringExtra("document_cpf");
                        String documentBirthDate = intent.getStringExtra("document_birth_date");
                        float documentSimilarity = intent.getFloatExtra("document_similarity", 0.0F);
                        String documentVivacity = intent.getStringExtra("document_vivacity");
                        String documentProbability = intent.getStringExtra("document_probability");
                        boolean documentAvailable = intent.getBooleanExtra("document_available", false);

                        DocumentValidationResult documentResult = new DocumentValidationResult(
                                documentName,
                                documentCpf,
                                documentBirthDate,
                                documentVivacity,
                                documentSimilarity,
                                documentProbability,
                                documentAvailable
                        );

                        // Succeeds only when the document's facial biometrics are available, as
                        // the validator decided.
                        result = new ValidationResult(
                                documentAvailable,
                                successMessage,
                                vivacityConfidence,
                                faceImage,
                                documentResult,
                                null,
                                ValidationMode.LIVENESS_WITH_DOCUMENT
                        );
                    } else {
                        // Any mode reaching this point without a face match flag is reported as
                        // LIVENESS_ONLY.
                        result = new ValidationResult(
                                true, successMessage, vivacityConfidence, faceImage,
                                null, null, ValidationMode.LIVENESS_ONLY);
                    }
                }
                break;

            // Covers both a user backing out and a failure reported by the activity. A null intent
            // uses the default message; an intent without error_message yields null.
            case Activity.RESULT_CANCELED:
                // User canceled or validation failed
                String errorMessage = intent != null
                        ? intent.getStringExtra("error_message")
                        : "Validation failed";

                // Confidence is 0 and there is no image on this path. A failed face match can
                // still be attached below.
                result = new ValidationResult(
                        false, errorMessage, 0.0f, null,
                        null, null, validationMode);

                // Check if face match was performed and failed
                if (intent != null && intent.getBooleanExtra("face_match_result", false)) {
                    boolean matchSuccess = intent.getBooleanExtra("face_match_success", false);
                    String uniqueId = intent.getStringExtra("face_match_unique_id");
                    String document = intent.getStringExtra("face_match_document");
                    String fullName = intent.getStringExtra("face_match_full_name");
                    Float similarity = intent.getFloatExtra("face_match_similarity", 0.0f);

                    FaceMatchResult faceMatchResult = new FaceMatchResult(
                            matchSuccess, uniqueId, fullName, document, similarity);

                    result.setFaceMatchResult(faceMatchResult);
                }
                break;

            // Result code 3, distinct from RESULT_OK (-1), RESULT_CANCELED (0) and
            // RESULT_FIRST_USER (1). This branch runs only if the activity finishes with exactly
            // 3.
            case BiometricValidationActivity.RESULT_VALIDATION_ERROR: // Error code
                String exceptionMessage = intent != null
                        ? intent.getStringExtra("error_message")
                        : "An error occurred during validation";

                result = new ValidationResult(
                        false, exceptionMessage, 0.0f, null,
                        null, null, validationMode);
                break;

            // Any other code, including RESULT_FIRST_USER, lands here. All intent extras are
            // ignored.
            default:
                // Unknown result
                result = new ValidationResult(
                        false, "Validation was cancelled", 0.0f, null,
                        null, null, validationMode);
                break;
        }

        // Invoke callback with result
        callback.onValidationComplete(result);
    }
}
