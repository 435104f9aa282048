/*
 * Runs one face capture for an add-user or edit-user request and reports the outcome to the caller
 * through the activity result. onCreate reads the configuration extras, applies locale and theme,
 * and builds the preview. It then waits for FaceMatchManagerValidator.startAuth. On success it
 * gets camera permission, reads the oval bounds once the views are measured, and hands those
 * bounds and the request extras to the validator. Validator callbacks update the instruction text
 * on the UI thread, and every ending sets a result code and extras before finish.
 * isOperationInProgress and the wake lock change together in updateButtonState.
 */
package io.dalvero.biometricfacevalidator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.dalvero.biometricfacevalidator.model.FaceMatchManagerConfig;
import io.dalvero.biometricfacevalidator.model.Transaction;

@OptIn(markerClass = ExperimentalGetImage.class)
public class FaceMatchManagerActivity extends AppCompatActivity {
    private static final String TAG = "FaceMatchManager";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    // Result codes for callback
    public static final int RESULT_OPERATION_SUCCESS = RESULT_OK;
    /**
     * FaceMatchManager reports both 4 and 3 through onError, with different fallback messages when
     * no data comes back. RESULT_CANCELED and any other unlisted code reach its onCancel branch.
     */
    public static final int RESULT_OPERATION_FAILED = 4;
    public static final int RESULT_OPERATION_ERROR = 3;

    // Intent extras
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    /**
     * Extras keys form the contract with FaceMatchManager. The launcher writes locale, theme mode,
     * uuid, API URL, operation type, document and document type, and it reads back the transaction
     * result, user id and error message.
     */
    public static final String EXTRA_SUCCESS_MESSAGE = "success_message";
    public static final String EXTRA_LOCALE = "locale";
    public static final String EXTRA_THEME_MODE = "theme_mode";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_API_URL = "api_url";

    public static final String EXTRA_OPERATION_TYPE = "operation_type";
    public static final String EXTRA_DOCUMENT = "document";
    public static final String EXTRA_UNIQUEID = "uniqueid";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_DOCUMENT_TYPE = "document_type";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TRANSACTION_RESULT = "transaction_result";

    // Views
    private FrameLayout loadingContainer;
    private FrameLayout previewContainer;
    private FaceOverlayView faceOverlay;
    private TextView instructionText;
    private TextView debugText;
    private Button actionButton;
    private ProgressBar progressIndicator;
    private PreviewView previewView;

    private FaceMatchManagerConfig config;
    private FaceMatchManagerValidator managerValidator;
    /**
     * Read by the action button to choose between cancel and start, and written only by
     * updateButtonState.
     */
    private boolean isOperationInProgress = false;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extract configuration from Intent
        Intent intent = getIntent();
        // Only non-empty extras are copied into the builder, so missing or empty values stay at
        // the builder's own defaults.
        FaceMatchManagerConfig.Builder configBuilder = new FaceMatchManagerConfig.Builder();

        if (intent != null) {
            // Extract and apply locale if specified
            String localeString = intent.getStringExtra(EXTRA_LOCALE);
            if (localeString != null && !localeString.isEmpty()) {
                configBuilder.setLocale(localeString);
                // The locale is applied to this activity's resources before setContentView, so the
                // layout and the later getString calls pick up the requested language.
                Context localizedContext = LocaleHelper.setLocale(this, localeString);
                getResources().updateConfiguration(
                        localizedContext.getResources().getConfiguration(),
                        localizedContext.getResources().getDisplayMetrics()
                );
            }

            // Extract and apply theme mode if specified
            String themeModeString = intent.getStringExtra(EXTRA_THEME_MODE);
            if (themeModeString != null && !themeModeString.isEmpty()) {
                configBuilder.setThemeMode(themeModeString);
                ThemeHelper.applyTheme(ThemeHelper.parseThemeMode(themeModeString));
            }

            // Extract UUID if specified
            String uuid = intent.getStringExtra(EXTRA_UUID);
            if (uuid != null && !uuid.isEmpty()) {
                configBuilder.setUuid(uuid);
            }

            // Extract API URL if specified
            String apiUrl = intent.getStringExtra(EXTRA_API_URL);
            if (apiUrl != null && !apiUrl.isEmpty()) {
                configBuilder.setApiUrl(apiUrl);
            }
        }
        // Build configuration
        config = configBuilder.build();

        // super.onCreate runs after locale and theme are applied, so the activity is created with
        // them already in place.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The screen flag keeps the display on while the window is visible. The wake lock is
        // acquired only while an operation runs, in updateButtonState.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "FaceMatchManager:WakeLock"
        );


        setContentView(R.layout.activity_biometric_validation);

        // Initialize views
        loadingContainer = findViewById(R.id.loadingOverlay);
        previewContainer = findViewById(R.id.previewContainer);
        instructionText = findViewById(R.id.instructionText);
        debugText = findViewById(R.id.debugText);
        progressIndicator = findViewById(R.id.progressIndicator);
        actionButton = findViewById(R.id.actionButton);
        faceOverlay = findViewById(R.id.faceOverlay);


        // Create PreviewView
        previewView = new PreviewView(this);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // PERFORMANCE mode lets CameraX back the preview with a SurfaceView where the device
        // allows it. The view is built in code and added to the container from the layout.
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        previewContainer.addView(previewView);

        // Initialize manager validator with config
        managerValidator = new FaceMatchManagerValidator(this, config);

        // Start authentication
        startAuth();
    }

    private void startAuth() {
        // Show loading message for initialization
        TextView loadingText = findViewById(R.id.loadingText);
        loadingText.setText(R.string.InitializingMessage);
        loadingContainer.setVisibility(View.VISIBLE);

        // The camera is not started until the validator confirms authentication. An auth error
        // ends the activity with RESULT_OPERATION_ERROR and the validator's message.
        managerValidator.startAuth(new FaceMatchManagerValidator.AuthCallback() {
            @Override
            public void onAuthSuccess() {
                runOnUiThread(() -> {
                    setupUI();
                    if (checkCameraPermission()) {
                        // Posting to previewView delays the start until after the pending layout
                        // pass. When permission is missing, the flow continues in
                        // onRequestPermissionsResult instead.
                        previewView.post(() -> startOperation());
                    } else {
                        requestCameraPermission();
                    }
                });
            }

            @Override
            public void onAuthError(String error) {
                Log.d(TAG, "Auth Error: " + error);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                setResult(RESULT_OPERATION_ERROR, resultIntent);
                finish();
            }
        });
    }

    private void setupUI() {
        loadingContainer.setVisibility(View.GONE);
        // One button both cancels and starts. Cancelling stops the validator and returns
        // RESULT_CANCELED, which the manager turns into onCancel.
        actionButton.setOnClickListener(v -> {
            if (isOperationInProgress) {
                stopOperation();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                if (checkCameraPermission()) {
                    startOperation();
                } else {
                    requestCameraPermission();
                }
            }
        });
        updateButtonState(false);
    }

    private void startOperation() {
        try {
            Log.d(TAG, "Starting FaceMatch Manager operation");

            // Prepare UI
            instructionText.setText(R.string.preparing_camera);
            updateButtonState(true);

            // Stop any operation still running on the validator
            if (managerValidator != null) {
                // Stopping any earlier run first keeps a restart, for example after a permission
                // grant, from overlapping one already in progress.
                managerValidator.stopOperation();
            }

            // Reset overlay to default state
            faceOverlay.resetSize();

            // Wait for layout
            if (previewView.getWidth() == 0 || previewView.getHeight() == 0 ||
                    faceOverlay.getWidth() == 0 || faceOverlay.getHeight() == 0) {

                Log.d(TAG, "Views not measured yet, waiting...");

                // The nested posts defer reading the bounds until both views have been laid out. A
                // zero width or height would give useless oval bounds.
                previewView.post(() -> {
                    faceOverlay.post(() -> {
                        RectF ovalBounds = faceOverlay.getOvalBounds();
                        Log.d(TAG, "Oval bounds obtained after view measurement: " + ovalBounds);
                        startOperationWithBounds(ovalBounds);
                    });
                });
            } else {
                RectF ovalBounds = faceOverlay.getOvalBounds();
                Log.d(TAG, "Oval bounds obtained immediately: " + ovalBounds);
                startOperationWithBounds(ovalBounds);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error starting operation", e);
            updateButtonState(false);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            setResult(RESULT_OPERATION_ERROR, resultIntent);
            finish();
        }
    }

    private void startOperationWithBounds(RectF ovalBounds) {

        Intent intent = getIntent();
        // A missing extra defaults to 0, which is ADD_USER's ordinal as the first enum constant.
        // FaceMatchManager sends EDIT_USER as 1, and 1 or any other value makes isAddOperation
        // false.
        int operationType = intent.getIntExtra(EXTRA_OPERATION_TYPE, 0); // Default to ADD_USER
        String document = intent.getStringExtra(EXTRA_DOCUMENT);
        // FaceMatchManager does not put EXTRA_UNIQUEID or EXTRA_NAME, so these are null unless
        // another launcher supplies them.
        String uniqueID = intent.getStringExtra(EXTRA_UNIQUEID);
        String name = intent.getStringExtra(EXTRA_NAME);
        int document_type = intent.getIntExtra(EXTRA_DOCUMENT_TYPE, 0);
        // Pass to the validator with a single callback
        boolean isAddOperation = (operationType == FaceMatchManager.OperationType.ADD_USER.ordinal());

        Log.d(TAG, "Setting oval bounds: " + ovalBounds);

        // Bounds must be set before startOperation so the validator can judge whether the face is
        // inside the oval.
        managerValidator.setOvalBounds(ovalBounds);

        managerValidator.startOperation(uniqueID, document, name, document_type, isAddOperation, previewView, this, new FaceMatchManagerValidator.OperationCallback() {
            @Override
            public void onWaitingForFace() {
                // runOnUiThread runs the block at once on the UI thread and otherwise posts it, so
                // views are changed only on the UI thread whatever thread the validator calls
                // from.
                runOnUiThread(() -> {
                    Log.d(TAG, "Callback: onWaitingForFace");
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.face_match_manager_waiting_for_face);
                });
            }

            @Override
            public void onPositioningFace() {
                runOnUiThread(() -> {
                    Log.d(TAG, "Callback: onPositioningFace");
                    faceOverlay.resetSegments();
                    instructionText.setText(R.string.face_match_manager_positioning_face);
                });
            }

            @Override
            public void onFaceOutsideOval() {
                runOnUiThread(() -> {
                    Log.d(TAG, "Callback: onFaceOutsideOval");
                    instructionText.setText(R.string.face_match_manager_face_outside_oval);
                });
            }

            @Override
            public void onCapturingFace() {
                runOnUiThread(() -> {
                    Log.d(TAG, "Callback: onCapturingFace");
                    instructionText.setText(R.string.face_match_manager_capturing_face);
                });
            }

            @Override
            public void onProcessingUser() {
                runOnUiThread(() -> {
                    Log.d(TAG, "Callback: onProcessingUser");
                    TextView loadingText = findViewById(R.id.loadingText);
                    loadingText.setText(R.string.face_match_manager_processing_user);
                    loadingContainer.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onUserAdded(Transaction result, String uniqueId) {
                runOnUiThread(() -> {
                    Log.d(TAG, "Callback: onUserAdded - " + result.getMessage());
                    instructionText.setText(R.string.face_match_manager_user_added);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_SUCCESS_MESSAGE, result.getMessage());
                    // Transaction goes in as a Serializable extra, which FaceMatchManager casts
                    // back from getSerializableExtra. EXTRA_USER_ID becomes the uniqueId passed to
                    // onSuccess.
                    resultIntent.putExtra(EXTRA_TRANSACTION_RESULT, result);
                    resultIntent.putExtra(EXTRA_USER_ID, uniqueId);
                    resultIntent.putExtra(EXTRA_DOCUMENT, document);
                    resultIntent.putExtra(EXTRA_OPERATION_TYPE, operationType);
                    // The result is set before the delayed finish, so it is already in place if
                    // the activity closes early. The 1500 ms delay leaves the success text on
                    // screen.
                    setResult(RESULT_OPERATION_SUCCESS, resultIntent);

                    // Fechar após delay
                    instructionText.postDelayed(FaceMatchManagerActivity.this::finish, 1500);
                    // Resetting the button state releases the wake lock and clears
                    // isOperationInProgress while the finish is pending.
                    updateButtonState(false);
                });
            }

            @Override
            public void onUserUpdated(Transaction result) {
                runOnUiThread(() -> {
                    Log.d(TAG, "Callback: onUserUpdated - " + result.getMessage());
                    instructionText.setText(R.string.face_match_manager_user_updated);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_SUCCESS_MESSAGE, result.getMessage());
                    // Unlike the add path, no user id is put, so FaceMatchManager passes a null
                    // uniqueId to onSuccess for edits.
                    resultIntent.putExtra(EXTRA_TRANSACTION_RESULT, result);
                    resultIntent.putExtra(EXTRA_DOCUMENT, document);
                    resultIntent.putExtra(EXTRA_OPERATION_TYPE, operationType);
                    setResult(RESULT_OPERATION_SUCCESS, resultIntent);

                    // Fechar após delay
                    instructionText.postDelayed(FaceMatchManagerActivity.this::finish, 1500);
                    updateButtonState(false);
                });
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    Log.e(TAG, "Callback: onError - " + errorMessage);
                    instructionText.setText(getString(R.string.face_match_manager_error, errorMessage));

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    // Validator errors return RESULT_OPERATION_FAILED, while auth, permission and
                    // startup errors use RESULT_OPERATION_ERROR. The 3000 ms delay keeps the error
                    // text readable before closing.
                    setResult(RESULT_OPERATION_FAILED, resultIntent);

                    // Fechar após delay
                    instructionText.postDelayed(FaceMatchManagerActivity.this::finish, 3000);
                    updateButtonState(false);
                });
            }
        });
    }

    private void updateButtonState(boolean operating) {
        isOperationInProgress = operating;
        actionButton.setText(operating ? R.string.btn_cancel : R.string.btn_start);
        progressIndicator.setVisibility(operating ? View.VISIBLE : View.GONE);

        // Manage WakeLock based on operation state
        if (operating && !wakeLock.isHeld()) {
            // The timeout auto-releases the lock after 10 × 60 × 1000 = 600000 ms if it is never
            // released. The isHeld checks avoid a second acquire or a release of an unheld lock.
            wakeLock.acquire(10 * 60 * 1000L); // 10 minutes timeout
        } else if (!operating && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated like a denial. The activity then ends with RESULT_OPERATION_ERROR and a
            // localized message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOperation();
            } else {
                Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_SHORT).show();
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.camera_permission_denied));
                setResult(RESULT_OPERATION_ERROR, resultIntent);
                finish();
            }
        }
    }

    /**
     * Called only from the cancel button, just before setResult and finish. It leaves the overlay
     * and text at their idle state.
     */
    private void stopOperation() {
        if (managerValidator != null) {
            managerValidator.stopOperation();
        }
        instructionText.setText(R.string.operation_cancelled);
        updateButtonState(false);
        faceOverlay.resetSize();
    }

    @Override
    protected void onDestroy() {
        // Release WakeLock if held
        if (wakeLock != null && wakeLock.isHeld()) {
            // The lock is released here as well, for when the activity is destroyed mid-operation
            // without going through updateButtonState(false).
            wakeLock.release();
        }

        if (managerValidator != null) {
            managerValidator.stopOperation();
        }
        super.onDestroy();
    }
}
