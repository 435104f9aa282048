/*
 * Runs a camera-based face validation screen that another component starts for a result. The
 * launching intent's extras become a FaceBiometricConfig, and an auth step runs behind a loading
 * overlay. Only after auth reports valid does the screen wire its buttons, obtain camera
 * permission and hand the preview, oval bounds and camera choice to FaceBiometricValidator. The
 * validator then drives the screen through callbacks: they update the instruction text and
 * FaceOverlayView segments and, at the end, pack outcome data and a JPEG of the face into a result
 * intent before a delayed finish. updateButtonState keeps the isValidationInProgress flag and a
 * timed wake lock in step, and lifecycle methods release the lock and the validator.
 */
package io.dalvero.biometricfacevalidator;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

import io.dalvero.biometricfacevalidator.model.Challenge;
import io.dalvero.biometricfacevalidator.model.DetectionResult;
import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchConfig;
import io.dalvero.biometricfacevalidator.model.ValidationMode;
import io.dalvero.biometricfacevalidator.model.ValidationResult;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Activity for biometric face validation with customizable configuration
 */
@OptIn(markerClass = ExperimentalGetImage.class)
public class BiometricValidationActivity extends AppCompatActivity {

    private static final String TAG = "BiometricValidation";
    /**
     * Matched in onRequestPermissionsResult to tell the camera request apart from any other
     * permission result.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;

    // Result codes
    public static final int RESULT_VALIDATION_SUCCESS = RESULT_OK;
    /**
     * RESULT_CANCELED is also what the caller receives when the activity finishes without calling
     * setResult, as on cancel or an invalid auth, so such a result may arrive with no extras at
     * all.
     */
    public static final int RESULT_VALIDATION_FAILED = RESULT_CANCELED;
    /**
     * 3 differs from RESULT_OK (-1) and RESULT_CANCELED (0); in this class it is set only for a
     * denied camera permission or an exception thrown while starting validation.
     */
    public static final int RESULT_VALIDATION_ERROR = 3;

    // Result extras
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    /**
     * Holds the message of a liveness or face-match success. In onDocumentValidationComplete it
     * holds the validator's message whatever the document outcome.
     */
    public static final String EXTRA_SUCCESS_MESSAGE = "success_message";

    // Face image extras for successful validations
    public static final String EXTRA_FACE_IMAGE = "face_image";

    // Configuration extras
    public static final String EXTRA_LOCALE = "locale";
    public static final String EXTRA_THEME_MODE = "theme_mode";
    public static final String EXTRA_UUID = "uuid";
    public static final String EXTRA_API_URL = "api_url";
    /**
     * Carries the ordinal of a ValidationMode, not its name. onCreate indexes values() with it, so
     * the sender must use the same enum order.
     */
    public static final String EXTRA_VALIDATION_MODE = "validation_mode";
    /**
     * The CPF and birth-date keys are read as input in LIVENESS_WITH_DOCUMENT mode, with the date
     * as dd/MM/yyyy text. onDocumentValidationComplete writes them again as output.
     */
    public static final String EXTRA_DOCUMENT_CPF = "document_cpf";
    public static final String EXTRA_DOCUMENT_BIRTH_DATE = "document_birth_date";

    // Document validation result extras
    public static final String EXTRA_DOCUMENT_RESULT = "document_result";
    /**
     * EXTRA_DOCUMENT_RESULT is set to true only when a result carries document data. A
     * liveness-only success also fills the vivacity, similarity, available and probability keys,
     * but with fixed values.
     */
    public static final String EXTRA_DOCUMENT_SUCCESS = "document_success";
    public static final String EXTRA_DOCUMENT_SIMILARITY = "document_similarity";
    public static final String EXTRA_DOCUMENT_VIVACITY = "document_vivacity";
    /**
     * Written as a whole percentage rounded from the confidence; for example 0.873 becomes 87.
     */
    public static final String EXTRA_DOCUMENT_VIVACITY_CONFIDENCE = "document_vivacity_confidence";
    public static final String EXTRA_DOCUMENT_PROBABILITY = "document_probability";
    public static final String EXTRA_DOCUMENT_NAME = "document_name";
    public static final String EXTRA_DOCUMENT_AVAILABLE = "document_available";

    // FaceMatch validation result extras
    public static final String EXTRA_FACE_MATCH_RESULT = "face_match_result";
    /**
     * EXTRA_FACE_MATCH_RESULT only marks that face-match data is present; whether the faces
     * matched is in EXTRA_FACE_MATCH_SUCCESS.
     */
    public static final String EXTRA_FACE_MATCH_SUCCESS = "face_match_success";
    public static final String EXTRA_FACE_MATCH_UNIQUE_ID = "face_match_unique_id";
    public static final String EXTRA_FACE_MATCH_DOCUMENT = "face_match_document";
    public static final String EXTRA_FACE_MATCH_FULL_NAME = "face_match_full_name";
    public static final String EXTRA_FACE_MATCH_SIMILARITY = "face_match_similarity";

    // FaceMatch configuration extras
    public static final String EXTRA_FACEMATCH_CONFIG = "face_match_config";

    // UI Elements
    private FrameLayout previewContainer;
    /**
     * Shown during auth and during the document, liveness and face-match validating steps. setupUI
     * is the only place that hides it.
     */
    private FrameLayout loadingContainer;
    private PreviewView previewView;
    private TextView instructionText;
    private TextView debugText;
    private ProgressBar progressIndicator;
    private Button actionButton;
    private Button toggleCameraButton;
    /**
     * Supplies the oval bounds passed to the validator and shows per-direction challenge segments
     * and oval size animations.
     */
    private FaceOverlayView faceOverlay;

    // Validators and state
    private FaceBiometricValidator biometricValidator;
    /**
     * Written only by updateButtonState. The action button, the camera toggle and onResume read it
     * to choose between cancel and start, to restart, and to re-acquire the wake lock.
     */
    private boolean isValidationInProgress = false;
    /**
     * Passed to startValidation on each start, so flipping it while idle takes effect only at the
     * next start.
     */
    private boolean useFrontCamera = true;

    // Power management
    private PowerManager.WakeLock wakeLock;

    // Configuration
    private FaceBiometricConfig config;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Locale is applied in onCreate
        super.attachBaseContext(newBase);
    }

    /**
     * Builds the configuration and applies locale and theme before super.onCreate and
     * setContentView, so the inflated layout resolves its strings under the requested locale. It
     * then creates the wake lock, views and validator and starts auth. Camera work waits for the
     * auth callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extract configuration from intent before calling super.onCreate()
        Intent intent = getIntent();

        // Initialize config builder
        FaceBiometricConfig.Builder configBuilder = new FaceBiometricConfig.Builder();

        // A null intent leaves every builder setting at its default.
        if (intent != null) {
            // Apply locale
            String localeString = intent.getStringExtra(EXTRA_LOCALE);
            if (localeString != null && !localeString.isEmpty()) {
                // Empty strings are treated like missing extras here and for the theme, UUID and
                // API URL, leaving the builder default in place.
                configBuilder.setLocale(localeString);
                // Apply locale immediately for better UI experience
                Context localizedContext = LocaleHelper.setLocale(this, localeString);
                // Updating this activity's own resources, not just the returned context, is what
                // makes later getString calls and layout inflation use the requested locale.
                getResources().updateConfiguration(
                        localizedContext.getResources().getConfiguration(),
                        localizedContext.getResources().getDisplayMetrics()
                );
            }

            // Apply theme
            String themeModeString = intent.getStringExtra(EXTRA_THEME_MODE);
            if (themeModeString != null && !themeModeString.isEmpty()) {
                configBuilder.setThemeMode(themeModeString);
                // Apply theme immediately
                ThemeHelper.applyTheme(ThemeHelper.parseThemeMode(themeModeString));
            }

            // Apply UUID
            String uuid = intent.getStringExtra(EXTRA_UUID);
            if (uuid != null && !uuid.isEmpty()) {
                configBuilder.setUuid(uuid);
            }

            // Apply API URL
            String apiUrl = intent.getStringExtra(EXTRA_API_URL);
            if (apiUrl != null && !apiUrl.isEmpty()) {
                configBuilder.setApiUrl(apiUrl);
            }

            // Apply validation mode
            if (intent.hasExtra(EXTRA_VALIDATION_MODE)) {
                // The default 0 is never used because hasExtra was checked first. An ordinal
                // outside values() throws ArrayIndexOutOfBoundsException and ends onCreate.
                int modeOrdinal = intent.getIntExtra(EXTRA_VALIDATION_MODE, 0);
                ValidationMode validationMode = ValidationMode.values()[modeOrdinal];
                configBuilder.setValidationMode(validationMode);

                // Apply document info if mode requires it
                if (validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
                    String cpf = intent.getStringExtra(EXTRA_DOCUMENT_CPF);
                    String birthDateStr = intent.getStringExtra(EXTRA_DOCUMENT_BIRTH_DATE);

                    // Both CPF and birth date must be non-empty. If either is missing, document
                    // info stays unset while the mode is still LIVENESS_WITH_DOCUMENT.
                    if (cpf != null && !cpf.isEmpty() && birthDateStr != null && !birthDateStr.isEmpty()) {
                        try {
                            // Parse birth date from dd/MM/yyyy format
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                            // SimpleDateFormat is lenient by default, so 31/02/2000 parses as 2
                            // March 2000 rather than failing. Only text that does not fit the
                            // pattern reaches the catch.
                            Date birthDate = sdf.parse(birthDateStr);

                            // Create document info with configured CPF and birth date
                            DocumentInfo documentInfo = new DocumentInfo(cpf, birthDate);
                            configBuilder.setDocumentInfo(documentInfo);
                        } catch (ParseException e) {
                            // Leave document info unset if the date can't be parsed
                        }
                    }
                }

                // Apply FaceMatch config if mode requires it
                if (validationMode == ValidationMode.FACE_MATCH || validationMode == ValidationMode.FACE_MATCH_EXACT) {
                    // In both face-match modes the config is passed even when the extra is absent,
                    // so the builder may receive null. A Serializable of another type throws
                    // ClassCastException here.
                    FaceMatchConfig facematchConfig = (FaceMatchConfig) intent.getSerializableExtra(EXTRA_FACEMATCH_CONFIG);
                    configBuilder.setFaceMatchConfig(facematchConfig);
                }
            }
        }

        // Build the configuration
        config = configBuilder.build();

        // Call super.onCreate with the saved instance state
        super.onCreate(savedInstanceState);

        // Configure to keep screen on during validation
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Initialize wake lock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP keeps the screen bright and turns it
        // on when acquired. The lock is only created here; updateButtonState, onResume, onPause
        // and onDestroy acquire and release it.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "BiometricValidator:WakeLock");

        setContentView(R.layout.activity_biometric_validation);

        // Initialize UI elements
        loadingContainer = findViewById(R.id.loadingOverlay);
        previewContainer = findViewById(R.id.previewContainer);
        instructionText = findViewById(R.id.instructionText);
        debugText = findViewById(R.id.debugText);
        progressIndicator = findViewById(R.id.progressIndicator);
        actionButton = findViewById(R.id.actionButton);
        toggleCameraButton = findViewById(R.id.toggleCameraButton);
        faceOverlay = findViewById(R.id.faceOverlay);

        // Create preview view programmatically
        previewView = new PreviewView(this);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // PERFORMANCE mode lets CameraX back the preview with a SurfaceView where the device
        // allows it. The view is built in code and added to previewContainer, not inflated.
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);

        // Add preview view to container
        previewContainer.addView(previewView);

        // Initialize biometric validator with configuration
        biometricValidator = new FaceBiometricValidator(this, config);

        // Auth runs first. setupUI and the camera start follow only a valid result, so until then
        // the buttons have no listeners.
        startAuth();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-acquire wake lock when the activity is resumed
        if (isValidationInProgress && !wakeLock.isHeld()) {
            // 10*60*1000L is 600,000 ms, after which the lock lapses on its own. The flag check
            // keeps a resume during idle time from taking the lock.
            wakeLock.acquire(10*60*1000L); // Acquire for 10 minutes with timeout for safety
            Log.d(TAG, "Wake lock acquired");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep processing but release wake lock when in background
        if (wakeLock.isHeld()) {
            // The lock is released on every pause even if camera processing continues. onResume
            // takes it again only while a validation is in progress.
            wakeLock.release();
            Log.d(TAG, "Wake lock released");
        }
    }

    /**
     * Hides the loading overlay, wires the two buttons and puts the screen into the idle state,
     * which also releases any held wake lock. It runs once, after auth succeeds.
     */
    private void setupUI() {
        loadingContainer.setVisibility(View.GONE);

        // Setup button listeners
        actionButton.setOnClickListener(v -> {
            // While running, the action button cancels and closes the screen. No setResult is
            // called here, so the caller gets RESULT_CANCELED with no extras unless a callback set
            // a result earlier.
            if (isValidationInProgress) {
                stopValidation();
                finish();
            } else {
                // Check camera permission
                if (checkCameraPermission()) {
                    startFacialValidation();
                } else {
                    requestCameraPermission();
                }
            }
        });

        // Setup camera toggle
        toggleCameraButton.setOnClickListener(v -> {
            // A restart is needed because the camera choice is read only when startValidation is
            // called.
            useFrontCamera = !useFrontCamera;
            if (isValidationInProgress) {
                stopValidation();
                startFacialValidation();
            }
        });

        // Initial state for button
        updateButtonState(false);
    }

    /**
     * The single place that sets isValidationInProgress; button text, spinner and wake lock all
     * follow it. Changing the flag any other way would leave the lock out of step.
     */
    private void updateButtonState(boolean isValidating) {
        isValidationInProgress = isValidating;

        // Use the text resources from our strings.xml file
        actionButton.setText(isValidating ? R.string.btn_cancel : R.string.btn_start);
        progressIndicator.setVisibility(isValidating ? View.VISIBLE : View.GONE);

        // Manage wake lock based on validation state
        if (isValidating) {
            // Acquire wake lock for camera processing
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(10*60*1000L); // Acquire for 10 minutes with timeout for safety
                Log.d(TAG, "Wake lock acquired");
            }
        } else {
            // Release wake lock when validation is not in progress
            if (wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "Wake lock released");
            }
        }
    }

    /**
     * Check if camera permission is granted
     */
    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request camera permission
     */
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.CAMERA },
                REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults means the request was interrupted. That case counts as a
            // denial and ends the activity with RESULT_VALIDATION_ERROR.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFacialValidation();
            } else {
                Toast.makeText(this, R.string.camera_permission_required, Toast.LENGTH_SHORT).show();
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.camera_permission_denied));
                setResult(RESULT_VALIDATION_ERROR, resultIntent);
                finish();
            }
        }
    }

    /**
     * Start facial validation process
     */
    private void startFacialValidation() {
        // The running state is set before the validator is stopped and restarted, so the button,
        // spinner and wake lock show validation while the preview may still be waiting for layout.
        try {
            Log.d(TAG, "Starting facial validation");
            instructionText.setText(R.string.preparing_camera);
            updateButtonState(true);

            // Stop any validation already running
            if (biometricValidator != null) {
                // Stopping first lets this method serve both a first start and a restart, as the
                // camera toggle and a permission grant need.
                biometricValidator.stopValidation();
            }

            // Reset overlay animations before starting
            faceOverlay.resetSize();

            // Get face oval bounds before starting validation
            RectF ovalBounds = faceOverlay.getOvalBounds();

            // Make sure preview view is ready
            if (previewView.getWidth() == 0 || previewView.getHeight() == 0) {
                // A zero size means the preview has not been laid out yet, so the start is posted
                // to the view's queue. The oval bounds were read before the post, and the deferred
                // start uses those values.
                Log.d(TAG, "Preview view has zero dimensions, waiting for layout");
                previewView.post(() -> {
                    Log.d(TAG, "Preview view dimensions now: " +
                            previewView.getWidth() + "x" + previewView.getHeight());
                    // Start validation with oval bounds after layout is complete
                    startValidationWithBounds(ovalBounds);
                });
            } else {
                // Start validation with oval bounds if view is already laid out
                startValidationWithBounds(ovalBounds);
            }
        } catch (Exception e) {
            // Only exceptions thrown before this method returns land here. A failure inside the
            // posted start is not caught by this block.
            updateButtonState(false);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            // The exception message can be null, in which case the error extra is null.
            setResult(RESULT_VALIDATION_ERROR, resultIntent);
            finish();
        }
    }

    /**
     * Shows the loading overlay with the initializing text and asks the validator to authenticate;
     * the callback decides whether the screen continues or closes. It is called once from
     * onCreate, after the validator exists.
     */
    private void startAuth(){
        TextView loadingText = findViewById(R.id.loadingText);
        loadingText.setText(R.string.InitializingMessage);
        loadingContainer.setVisibility(View.VISIBLE);
        biometricValidator.startAuth(new FaceBiometricValidator.AuthCallback() {
            @Override
            public void onValidateAuth(boolean isValid) {
                // Every outcome moves its UI work onto the main thread. Invalid auth or an error
                // finishes without setResult, so the caller gets RESULT_CANCELED with no extras.
                if(isValid){
                    runOnUiThread(() -> {
                        setupUI();
                        if (checkCameraPermission()) {
                            // Posting defers the start to the preview's message queue. When
                            // permission is missing, the start comes from
                            // onRequestPermissionsResult after a grant instead.
                            previewView.post(BiometricValidationActivity.this::startFacialValidation);
                        } else {
                            requestCameraPermission();
                        }

                        // Log configuration info
                        Log.d(TAG, "BiometricValidationActivity initialized with config: " +
                                "locale=" + (config.getLocaleString() != null ? config.getLocaleString() : "device default") +
                                ", theme=" + (config.getThemeMode() != null ? config.getThemeMode() : "device default") +
                                ", mode=" + config.getValidationMode());
                    });
                }else{
                    Log.d(TAG, "Auth Erro");
                    runOnUiThread(() -> {
                        // stopValidation also resets the button state, wake lock and overlay
                        // before the activity finishes.
                        stopValidation();
                        finish();
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "Auth Erro " + errorMessage);
                runOnUiThread(() -> {
                    stopValidation();
                    finish();
                });
            }
        });
    }

    /**
     * Hands the preview, this activity as owner, the callback, the camera choice and the oval to
     * the validator. The callback maps each validator event to screen text, overlay state or a
     * final result.
     */
    private void startValidationWithBounds(RectF ovalBounds) {

        biometricValidator.startValidation(previewView, this,
                new FaceBiometricValidator.ValidationCallback() {

                    @Override
                    public void debugLiveDetector(DetectionResult detectionResult){
                        runOnUiThread(() -> {
                            // Debug-only reading of the score: above 0.915 shows Real, so 0.92
                            // reads Real and 0.91 reads Fake. No other code in this class uses
                            // this threshold.
                            boolean isLive = detectionResult.getConfidence() > 0.915F;
                            String resultText = isLive ? "Real" : "Fake";
                            debugText.setText("LiveDetector -  result: " + resultText + ", confidence: "+ detectionResult.getConfidence());
                        });
                    }

                    @Override
                    public void onChallengePassed(Challenge challenge) {

                        runOnUiThread(() -> {
                            // Marks the passed challenge's segment COMPLETE. A turn-head challenge
                            // whose direction is neither left nor right marks nothing, and other
                            // types have no segment.
                            switch (challenge.getType()) {
                                case Challenge.TYPE_TURN_HEAD:
                                    if(challenge.getDirection() == Challenge.DIRECTION_LEFT){
                                        faceOverlay.setSegmentState(FaceOverlayView.Direction.LEFT, FaceOverlayView.ChallengeState.COMPLETE);
                                    }

                                    if(challenge.getDirection() == Challenge.DIRECTION_RIGHT){
                                        faceOverlay.setSegmentState(FaceOverlayView.Direction.RIGHT, FaceOverlayView.ChallengeState.COMPLETE);
                                    }
                                    break;
                                case Challenge.TYPE_TILT_UP:
                                    faceOverlay.setSegmentState(FaceOverlayView.Direction.TOP, FaceOverlayView.ChallengeState.COMPLETE);
                                    break;
                                case Challenge.TYPE_TILT_DOWN:
                                    faceOverlay.setSegmentState(FaceOverlayView.Direction.BOTTOM, FaceOverlayView.ChallengeState.COMPLETE);
                                    break;
                                default:
                                    // Other challenge types have no segment
                                    break;
                            }
                        });
                    }

                    @Override
                    public void onWaitingForFace() {

                        runOnUiThread(() -> {
                            // Each waiting or positioning state clears segment marks, so progress
                            // shown for earlier challenges disappears when the face is lost or
                            // repositioned.
                            faceOverlay.resetSegments();
                            instructionText.setText(R.string.no_face_detected);
                        });
                    }

                    @Override
                    public void onPositioningFace() {

                        runOnUiThread(() -> {
                            faceOverlay.resetSegments();
                            instructionText.setText(R.string.position_face_in_oval);
                        });
                    }

                    @Override
                    public void onChallengeRequested(Challenge challenge) {
                        Log.d(TAG, "Challenge requested: " + challenge.getInstructionText());
                        runOnUiThread(() -> {
                            instructionText.setText(challenge.getInstructionText());

                            // Apply animations based on challenge type
                            switch (challenge.getType()) {
                                case Challenge.TYPE_MOVE_CLOSER:
                                    faceOverlay.resetSegments();
                                    // Get closer - make oval larger
                                    faceOverlay.animateToLargerSize(500);
                                    // Hide segments for other challenges
                                    faceOverlay.animateHideSegments();
                                    break;

                                case Challenge.TYPE_MOVE_BACK:
                                    // Move further - back to original oval size
                                    faceOverlay.resetSegments();
                                    faceOverlay.animateToOriginalSize(500);
                                    // Hide segments for other challenges
                                    faceOverlay.animateHideSegments();
                                    break;

                                default:
                                    // performAnimation marks the requested segment ACTIVE before
                                    // the size reset and the show or hide animation run.
                                    performAnimation(challenge.getType(), challenge.getDirection());
                                    faceOverlay.resetSize();

                                    // Show segments for challenges that have one
                                    if (challenge.getType() == Challenge.TYPE_TURN_HEAD ||
                                            challenge.getType() == Challenge.TYPE_TILT_UP ||
                                            challenge.getType() == Challenge.TYPE_TILT_DOWN) {
                                        faceOverlay.animateShowSegments();
                                    } else {
                                        // Hide segments for other challenges
                                        faceOverlay.animateHideSegments();
                                    }
                                    break;
                            }
                        });
                    }

                    // Not part of the callback interface; only the default branch of
                    // onChallengeRequested calls it. There it already runs on the main thread,
                    // where runOnUiThread runs the body at once. Unlike onChallengePassed, any
                    // turn-head direction other than left lights the RIGHT segment.
                    public void performAnimation(int Type, int Direction){

                        runOnUiThread(() -> {
                                switch (Type) {
                                    case Challenge.TYPE_TURN_HEAD:
                                        if (Direction == Challenge.DIRECTION_LEFT) {
                                            faceOverlay.setSegmentState(FaceOverlayView.Direction.LEFT, FaceOverlayView.ChallengeState.ACTIVE);
                                        } else {
                                            faceOverlay.setSegmentState(FaceOverlayView.Direction.RIGHT, FaceOverlayView.ChallengeState.ACTIVE);
                                        }
                                        break;

                                    case Challenge.TYPE_TILT_UP:
                                        faceOverlay.setSegmentState(FaceOverlayView.Direction.TOP,FaceOverlayView.ChallengeState.ACTIVE);
                                        break;

                                    case Challenge.TYPE_TILT_DOWN:
                                        faceOverlay.setSegmentState(FaceOverlayView.Direction.BOTTOM,FaceOverlayView.ChallengeState.ACTIVE);
                                        break;
                                }
                        });
                    }

                    @Override
                    public void onWaitingForFinalCapture() {

                        runOnUiThread(() -> {
                            faceOverlay.resetSegments();
                            instructionText.setText(R.string.waiting_for_final_capture);
                        });
                    }

                    @Override
                    public void onWaitingForOpenEyes() {

                        runOnUiThread(() -> {
                            faceOverlay.resetSegments();
                            instructionText.setText(R.string.waiting_for_open_eyes);
                        });
                    }

                    @Override
                    public void onFaceCaptured(Bitmap faceBitmap) {
                        // The bitmap is only logged here. The image that reaches the caller comes
                        // from the completion callbacks.
                        Log.d(TAG, "Face captured: " + (faceBitmap != null ? "Bitmap size: " + faceBitmap.getWidth() + "x" + faceBitmap.getHeight() : "Bitmap is null"));

                        runOnUiThread(() -> {
                        });
                    }

                    @Override
                    public void onFaceNotDetected() {

                        runOnUiThread(() -> {
                            faceOverlay.resetSegments();
                            instructionText.setText(R.string.no_face_detected);
                        });
                    }

                    @Override
                    public void onMultipleFacesDetected() {

                        runOnUiThread(() -> {
                            faceOverlay.resetSegments();
                            instructionText.setText(R.string.multiple_faces_detected);
                        });
                    }

                    @Override
                    public void onFaceOutsideOval() {

                        runOnUiThread(() -> {
                            faceOverlay.resetSegments();
                            instructionText.setText(R.string.face_outside_oval);
                        });
                    }

                    @Override
                    public void onDocumentValidating() {
                        // The validating callbacks reuse the overlay shown during auth. None of
                        // the completion callbacks hides it, so the screen finishes with the
                        // overlay still visible.
                        runOnUiThread(() -> {
                            TextView loadingText = findViewById(R.id.loadingText);
                            loadingText.setText(R.string.validating_document);
                            loadingContainer.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onLivenessValidating() {
                        runOnUiThread(() -> {
                            TextView loadingText = findViewById(R.id.loadingText);
                            loadingText.setText(R.string.validating_liveness);
                            loadingContainer.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onFaceMatchValidating() {
                        runOnUiThread(() -> {
                            TextView loadingText = findViewById(R.id.loadingText);
                            loadingText.setText(R.string.validating_liveness); // Same text as liveness validation
                            loadingContainer.setVisibility(View.VISIBLE);
                        });
                    }

                    @Override
                    public void onFaceMatchComplete(ValidationResult result) {
                        Log.d(TAG, "FaceMatch complete: " + result.isSuccess() + ", " + result.getMessage());

                        runOnUiThread(() -> {
                            // Success needs both the success flag and face-match data. A success
                            // flag without data falls through to the failure branch and returns
                            // RESULT_VALIDATION_FAILED.
                            if (result.isSuccess() && result.getFaceMatchResult() != null) {
                                instructionText.setText(R.string.validation_successful);

                                Intent resultIntent = new Intent();

                                // success message
                                resultIntent.putExtra(EXTRA_SUCCESS_MESSAGE, result.getMessage());
                                resultIntent.putExtra(EXTRA_FACE_MATCH_RESULT, true);
                                // Rounded to a whole percentage, for example 0.958 gives 96.
                                resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, Math.round(result.getVivacityConfidence() * 100));

                                // Face match result data
                                resultIntent.putExtra(EXTRA_FACE_MATCH_SUCCESS, result.getFaceMatchResult().isMatch());
                                resultIntent.putExtra(EXTRA_FACE_MATCH_UNIQUE_ID, result.getFaceMatchResult().getUniqueID());
                                resultIntent.putExtra(EXTRA_FACE_MATCH_DOCUMENT, result.getFaceMatchResult().getDocument());
                                resultIntent.putExtra(EXTRA_FACE_MATCH_FULL_NAME, result.getFaceMatchResult().getFullName());
                                resultIntent.putExtra(EXTRA_FACE_MATCH_SIMILARITY, result.getFaceMatchResult().getSimilarity());

                                if (result.getFaceBitmap() != null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // The face travels as JPEG bytes at quality 85 under
                                    // EXTRA_FACE_IMAGE, so callers decode the byte array back into
                                    // a Bitmap.
                                    result.getFaceBitmap().compress(Bitmap.CompressFormat.JPEG, 85, stream);
                                    byte[] byteArray = stream.toByteArray();
                                    resultIntent.putExtra(EXTRA_FACE_IMAGE, byteArray);
                                }

                                // The result is set before the delayed finish, so the caller
                                // receives it even if the screen closes another way during the
                                // wait.
                                setResult(RESULT_VALIDATION_SUCCESS, resultIntent);

                                // Wait a moment to show success state
                                instructionText.postDelayed(() -> finish(), 1500);
                            } else {
                                instructionText.setText(getString(R.string.validation_failed, result.getMessage()));

                                // Set result for cancellation/failure and finish
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(EXTRA_ERROR_MESSAGE, result.getMessage());

                                // Face-match data is still returned on failure when present, so a
                                // caller can read the similarity and match flag of a rejected
                                // match.
                                if (result.getFaceMatchResult() != null) {
                                    resultIntent.putExtra(EXTRA_FACE_MATCH_RESULT, true);
                                    resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, Math.round(result.getVivacityConfidence() * 100));
                                    resultIntent.putExtra(EXTRA_FACE_MATCH_SUCCESS, result.getFaceMatchResult().isMatch());
                                    resultIntent.putExtra(EXTRA_FACE_MATCH_UNIQUE_ID, result.getFaceMatchResult().getUniqueID());
                                    resultIntent.putExtra(EXTRA_FACE_MATCH_DOCUMENT, result.getFaceMatchResult().getDocument());
                                    resultIntent.putExtra(EXTRA_FACE_MATCH_FULL_NAME, result.getFaceMatchResult().getFullName());
                                    resultIntent.putExtra(EXTRA_FACE_MATCH_SIMILARITY, result.getFaceMatchResult().getSimilarity());
                                }

                                setResult(RESULT_VALIDATION_FAILED, resultIntent);

                                // Wait a moment to show failure state
                                instructionText.postDelayed(() -> finish(), 3000);
                            }
                            // Runs right after finish is scheduled, so the flag is cleared and the
                            // wake lock released during the 1500 ms or 3000 ms wait.
                            updateButtonState(false);
                        });
                    }

                    @Override
                    public void onDocumentValidationComplete(ValidationResult result) {
                        Log.d(TAG, "Document validation complete: " + result.isSuccess() + ", " + result.getMessage());

                        runOnUiThread(() -> {
                            // The validator's message says whether the document check succeeded.
                            instructionText.setText(result.getMessage());

                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXTRA_SUCCESS_MESSAGE, result.getMessage());

                            // Document fields are added only when the result carries document
                            // validation. The result code below is RESULT_VALIDATION_SUCCESS
                            // either way, so callers tell outcomes apart through these extras and
                            // the message.
                            if(result.hasDocumentValidation()) {
                                DocumentValidationResult documentResult = result.getDocumentResult();
                                resultIntent.putExtra(EXTRA_DOCUMENT_RESULT, true);
                                // The CPF and birth-date keys used as input are reused here for
                                // the values the document check returned.
                                resultIntent.putExtra(EXTRA_DOCUMENT_BIRTH_DATE, documentResult.getDateOfBirth() );
                                resultIntent.putExtra(EXTRA_DOCUMENT_CPF, documentResult.getDocument());
                                resultIntent.putExtra(EXTRA_DOCUMENT_NAME, documentResult.getFullName());
                                resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY, documentResult.getFacialBiometrics().getLiveness());
                                resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, Math.round(result.getVivacityConfidence() * 100));
                                resultIntent.putExtra(EXTRA_DOCUMENT_SIMILARITY, documentResult.getFacialBiometrics().getSimilarity());
                                resultIntent.putExtra(EXTRA_DOCUMENT_AVAILABLE, documentResult.getFacialBiometrics().isAvailable());
                                resultIntent.putExtra(EXTRA_DOCUMENT_PROBABILITY, documentResult.getFacialBiometrics().getProbability());
                            }

                            Bitmap faceBitmap = result.getFaceBitmap();
                            if (faceBitmap != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                faceBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                                byte[] byteArray = stream.toByteArray();
                                resultIntent.putExtra(EXTRA_FACE_IMAGE, byteArray);
                            }

                            setResult(RESULT_VALIDATION_SUCCESS, resultIntent);

                            // Wait a moment to show the outcome
                            instructionText.postDelayed(() -> finish(), 1500);

                            updateButtonState(false);
                        });
                    }

                    @Override
                    public void onValidationComplete(boolean success, Float confidence, String message, Bitmap faceBitmap) {
                        Log.d(TAG, "Validation complete: " + success + ", " + message +
                                ", bitmap: " + (faceBitmap != null ? "available" : "null"));

                        // A success in any mode other than LIVENESS_ONLY does nothing here: it
                        // sets no result, schedules no finish and leaves the state unchanged. For
                        // those modes this class finishes from the document and face-match
                        // completion callbacks.
                        if (success) {
                            // Apenas usar onValidationComplete para modo LIVENESS_ONLY
                            if(config.getValidationMode() == ValidationMode.LIVENESS_ONLY){
                                runOnUiThread(() -> {
                                    instructionText.setText(R.string.validation_successful);

                                    // Set result for successful validation
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra(EXTRA_SUCCESS_MESSAGE, message);
                                    // A liveness-only success has no document data, so fixed
                                    // values fill the document keys: the liveness text, similarity
                                    // 0, available false, and a probability text saying it does
                                    // not apply.
                                    resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY, "Vivo");
                                    // confidence is unboxed here, so it must be non-null on
                                    // success; 0.96 gives 96.
                                    resultIntent.putExtra(EXTRA_DOCUMENT_VIVACITY_CONFIDENCE, Math.round(confidence * 100));
                                    resultIntent.putExtra(EXTRA_DOCUMENT_SIMILARITY, 0);
                                    resultIntent.putExtra(EXTRA_DOCUMENT_AVAILABLE, false);
                                    resultIntent.putExtra(EXTRA_DOCUMENT_PROBABILITY, "N\u00e3o se aplica (liveness)");

                                    // Add the face image if available
                                    if (faceBitmap != null) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        faceBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                                        byte[] byteArray = stream.toByteArray();
                                        resultIntent.putExtra(EXTRA_FACE_IMAGE, byteArray);
                                        Log.d(TAG, "Face image captured and included in result");
                                    } else {
                                        Log.d(TAG, "No face image available to include in result");
                                    }

                                    setResult(RESULT_VALIDATION_SUCCESS, resultIntent);

                                    // Wait a moment to show success state
                                    instructionText.postDelayed(() -> finish(), 1500);

                                    updateButtonState(false);
                                });
                            }
                        } else {
                            // Failure is handled the same way in every mode, with
                            // RESULT_VALIDATION_FAILED and the message under EXTRA_ERROR_MESSAGE.
                            runOnUiThread(() -> {
                                instructionText.setText(getString(R.string.validation_failed, message));

                                // Set result for cancellation/failure and finish
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                                setResult(RESULT_VALIDATION_FAILED, resultIntent);

                                // Wait a moment to show failure state
                                instructionText.postDelayed(() -> finish(), 3000);

                                updateButtonState(false);
                            });
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Validator errors return RESULT_VALIDATION_FAILED, not
                        // RESULT_VALIDATION_ERROR. The button state is not reset here, so the flag
                        // stays true and the wake lock stays held during the 3000 ms wait until
                        // onPause or onDestroy releases it.
                        runOnUiThread(() -> {
                            instructionText.setText(getString(R.string.error_prefix, errorMessage));

                            // Set result for error and finish
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            setResult(RESULT_VALIDATION_FAILED, resultIntent);

                            // Wait a moment to show error state
                            instructionText.postDelayed(() -> finish(), 3000);
                        });
                    }
                }, useFrontCamera, ovalBounds);
    }

    /**
     * Stop validation process
     */
    private void stopValidation() {
        // Stops the validator, shows the stopped text, returns to idle, which releases the wake
        // lock, and restores the oval size. It sets no result.
        Log.d(TAG, "Stopping validation");
        if (biometricValidator != null) {
            biometricValidator.stopValidation();
        }

        instructionText.setText(R.string.validation_stopped);
        updateButtonState(false);

        // Reset overlay to original state
        faceOverlay.resetSize();
    }

    /**
     * The null check covers a destroy before onCreate created the lock. The validator is stopped
     * before its resources are released, so capture ends before its resources go away.
     */
    @Override
    protected void onDestroy() {
        // Release wake lock when activity is destroyed
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            Log.d(TAG, "Wake lock released on destroy");
        }

        if (biometricValidator != null) {
            biometricValidator.stopValidation();
            biometricValidator.releaseResources();
        }
        super.onDestroy();
    }
}
