package io.dalvero.biometricfacevalidator;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Size;

import androidx.annotation.OptIn;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import io.dalvero.biometricfacevalidator.api.DocumentValidator;
import io.dalvero.biometricfacevalidator.auth.AccessToken;
import io.dalvero.biometricfacevalidator.auth.AuthProvider;
import io.dalvero.biometricfacevalidator.auth.DalveRoSession;
import io.dalvero.biometricfacevalidator.auth.LimiarDeVivacidade;
import io.dalvero.biometricfacevalidator.engine.EngineWrapper;
import io.dalvero.biometricfacevalidator.model.Challenge;
import io.dalvero.biometricfacevalidator.model.DetectionResult;
import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchConfig;
import io.dalvero.biometricfacevalidator.model.FaceMatchResult;
import io.dalvero.biometricfacevalidator.model.ValidationMode;
import io.dalvero.biometricfacevalidator.model.ValidationResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/***
 * Biometric validation with document verification integration
 */
@OptIn(markerClass = ExperimentalGetImage.class)
public class FaceBiometricValidator {
    private static final String TAG = "FaceBiometricValidator";

    // Validator states
    private static final int STATE_WAITING_FOR_FACE = 0;
    private static final int STATE_POSITIONING_FACE = 1;
    private static final int STATE_CHALLENGES = 2;
    private static final int STATE_FINAL_CAPTURE = 3;
    private int currentState = STATE_WAITING_FOR_FACE;

    // Variables for eye open detection
    private int consecutiveFramesWithFaceInPosition = 0;
    /**
     * Frames needed in the oval before challenges start: this value normally,
     * FRAMES_EM_POSICAO_PORTARIA when modoContinuo is set.
     */
    private static final int REQUIRED_FRAMES_IN_POSITION = 10; // Required frames with face in position
    private static final int FRAMES_EM_POSICAO_PORTARIA = 5;
    private int consecutiveFramesWithOpenEyes = 0;
    private static final int REQUIRED_FRAMES_WITH_OPEN_EYES = 5; // Number of consecutive frames with open eyes

    // Bitmap to store the centralized and positioned face frame
    private Bitmap capturedFaceBitmap = null;

    // Android context
    private Context context;

    // Localized context for i18n support
    private Context localizedContext;

    // Camera components
    private ProcessCameraProvider cameraProvider;

    private Vibrator vibrator;
    private SoundPool soundPool;
    private int challengeCompleteSoundId;

    private FaceDetector faceDetector;
    private ExecutorService cameraExecutor;
    private ChallengeManager challengeManager;
    private ImageCapture imageCapture;

    // Validation control variables
    private boolean isValidating = false;
    private ValidationCallback validationCallback;
    private Integer currentTrackingId = null;
    private boolean isValidatingOnComplete = false;
    private long lastFaceDetectionTime = 0;
    /**
     * Time without a single face before the state falls back to waiting for a face.
     */
    private static final long FACE_LOSS_TIMEOUT_MS = 3000;
    private RectF ovalBounds;

    // Histories for detecting eye open and head movements
    private List<Float> leftEyeOpenness = new ArrayList<>();
    private List<Float> rightEyeOpenness = new ArrayList<>();
    private List<Float> headYaw = new ArrayList<>();
    private List<Float> headPitch = new ArrayList<>();
    private List<Float> faceWidth = new ArrayList<>();
    private static final int MAX_HISTORY = 20;

    // Initial values for comparison
    private float initialHeadYaw = 0;
    private float initialHeadPitch = 0;
    private float initialFaceWidth = 0;
    private float maxFaceWidth = 0;
    private boolean hasRecordedInitialValues = false;

    private int framesWithoutFace = 0;
    private static final int MAX_FRAMES_WITHOUT_FACE = 10;

    // Failure control
    private int failedAttempts = 0;
    private static final int MAX_FAILED_ATTEMPTS = 3;
    private final List<String> errorMessages = new ArrayList<>();

    private Handler timeoutHandler;
    private static final long CHALLENGE_TIMEOUT_MS = 20000; 

    private static final long CAMERA_INIT_DELAY_MS = 500; // Half second delay

    private Handler initHandler = new Handler(Looper.getMainLooper());
    // Performance optimization
    private int frameCounter = 0;
    private static final int LOG_EVERY_N_FRAMES = 30; // Log only every 30 frames
    private static final boolean DEBUG = true;

    // For correct processing with preview
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int cameraRotation = 0;
    private boolean isFrontCamera = true; // Assuming front camera by default

    // Last reported inside/outside oval status
    private boolean lastFaceInsideStatus = false;


    // Custom locale string (like "pt", "en", "es")
    private String localeString = null;

    private AuthProvider authProvider;

    private DocumentValidator documentValidator;

    // Validation mode
    private ValidationMode validationMode = ValidationMode.LIVENESS_ONLY;

    private DocumentInfo documentInfo = null;
    private AccessToken accessToken = null;

    private String uuid = null;

    private String apiUrl = null;

    private Bitmap moveCloserFaceBitmap = null; // bitmap for the move closer challenge

    private EngineWrapper engineWrapper = null;

    private boolean enginePrepared = false;

    private float totalConfidenceSum = 0f;
    private int frameCount = 0;

    private final ExecutorService detectionExecutor = Executors.newFixedThreadPool(2);

    private final int FACE_DETECTION_TIMEOUT_MS;
    private long faceDetectionElapsedTime = 0;
    private long faceDetectionStartTime = 0;
    private boolean isFaceDetectionTimerRunning = false;
    private Runnable faceDetectionPolling;

    private int incorrectChallengeAttempts = 0;
    private final int MAX_INCORRECT_ATTEMPTS;
    // Tracks when a challenge was last completed
    private long lastChallengeCompletionTime = 0;
    private static final long CHALLENGE_TRANSITION_TOLERANCE_MS = 5000; // 5 seconds tolerance for transitions

    private FaceMatchConfig faceMatchConfig = null;

    /** Modo contínuo: reinicia a tentativa após cada callback concluído em vez de encerrar. */
    public boolean modoContinuo = false;

    /**
     * Quando true, os desafios e a captura final não são processados. A câmera continua lendo.
     */
    public boolean analiseSuspensa = false;

    /** Avisa se deu para renovar as credenciais; false encerra a tentativa sem chamar o servidor. */
    public BooleanSupplier renovarCredenciais = null;

    /** Chamado antes de enviar um FaceMatch padrão ao servidor. */
    public Runnable credenciaisUsadas = null;
    // Constructor
    public FaceBiometricValidator(Context context, FaceBiometricConfig config) {
        this.context = context;

        // Engine Face Detection
        AssetManager assets = context.getAssets();
        engineWrapper = new EngineWrapper(assets);
        enginePrepared = engineWrapper.init();

        // Vibrator for haptic feedback
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                
        // Initialize SoundPool for challenge complete sound
        soundPool = new SoundPool.Builder().setMaxStreams(1).build();
        // Load the challenge complete sound
        challengeCompleteSoundId = soundPool.load(context, R.raw.challenge_complete, 1);

        // Initialize custom locale if provided, otherwise use device default
        this.localeString = config.getLocaleString();
        if (localeString != null && !localeString.isEmpty()) {
            this.localizedContext = LocaleHelper.setLocale(context, localeString);
        } else {
            this.localizedContext = context;
        }

        // Initialize executor for camera operations
        cameraExecutor = Executors.newSingleThreadExecutor();
        
        // Initialize challenge manager with localized context
        challengeManager = new ChallengeManager(localizedContext);
        timeoutHandler = new Handler(Looper.getMainLooper());
        // Initialize DocumentValidator with app context
        documentValidator = new DocumentValidator(context);

        // Set validation mode and document info if provided
        this.validationMode = config.getValidationMode();
        this.documentInfo = config.getDocumentInfo();

        // Initialize AuthProvider
        this.authProvider = new AuthProvider(context);

        this.uuid =  config.getUuid();
        this.apiUrl =  config.getApiUrl();

        // Taken from config: incorrect head movements tolerated before validation stops.
        this.MAX_INCORRECT_ATTEMPTS = config.getMaxIncorrectChallengeAttemps();

        // Taken from config: total time without a usable face allowed before validation stops.
        this.FACE_DETECTION_TIMEOUT_MS = config.getFaceDetectionTimeOutMS();


        // Set FaceMatch config if provided
        this.faceMatchConfig = config.getFaceMatchConfig();

        // Configure AuthProvider if uuid and apiUrl are provided
        if (uuid != null && !uuid.isEmpty()) {
            authProvider.setUuid(uuid);
        }
        
        if (apiUrl != null && !apiUrl.isEmpty()) {
            authProvider.setApiUrl(apiUrl);
            documentValidator.setApiUrl(apiUrl);
        }
        
        // Set validation mode in AuthProvider if provided
        if (validationMode != null) {
            authProvider.setValidationMode(validationMode);
        }
        
        // Set document info in AuthProvider if provided
        if (documentInfo != null) {
            authProvider.setDocumentInfo(documentInfo);
        }

        // Apply theme if specified
        String themeModeString = config.getThemeMode();
        if (themeModeString != null && !themeModeString.isEmpty()) {
            ThemeHelper.applyTheme(ThemeHelper.parseThemeMode(themeModeString));
        }
        
        // Classification gives the eye-open probabilities used by blink and move closer. Tracking
        // gives the ids used to detect a face swap. Faces smaller than 0.1 of the image are
        // ignored.
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL) // Para liveness
                .setMinFaceSize(0.1f)
                .enableTracking()
                .build();

        this.faceDetector = FaceDetection.getClient(options);

        logDebug("FaceBiometricValidator initialized with locale: " + 
                (localeString != null ? localeString : "device default"));
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Sets the validation mode
     * 
     * @param mode The validation mode
     */
    public void setValidationMode(ValidationMode mode) {
        this.validationMode = mode;
        if (authProvider != null) {
            authProvider.setValidationMode(mode);
        }
    }
    
    /**
     * Sets the document information
     * 
     * @param documentInfo The document information
     */
    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
        if (authProvider != null) {
            authProvider.setDocumentInfo(documentInfo);
        }
    }
    
    /**
     * Sets the UUID for validation
     * 
     * @param uuid The validation UUID
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
        if (authProvider != null) {
            authProvider.setUuid(uuid);
        }
    }
    
    /**
     * Sets the API URL
     * 
     * @param apiUrl The API URL
     */
    public void setApiUrl(String apiUrl) {
        // Only authProvider gets the new URL. documentValidator keeps the earlier one until
        // usarCredenciais runs.
        this.apiUrl = apiUrl;
        if (authProvider != null) {
            authProvider.setApiUrl(apiUrl);
        }
    }

    /**
     * Gets the current locale string
     * 
     * @return The locale string or null for device default
     */
    public String getLocaleString() {
        return localeString;
    }
    
    /**
     * Sets the locale for the validator
     * 
     * @param localeString The locale string (like "pt", "en", "es") or null for device default
     */
    public void setLocale(String localeString) {
        this.localeString = localeString;
        
        // A null or empty string falls back to the device locale.
        if (localeString != null && !localeString.isEmpty()) {
            this.localizedContext = LocaleHelper.setLocale(context, localeString);
        } else {
            this.localizedContext = context;
        }
        
        // Update challengeManager with the new context
        if (challengeManager != null) {
            challengeManager.updateContext(localizedContext);
        }
        
        logDebug("Locale updated to: " + (localeString != null ? localeString : "device default"));
    }

    // Inicia timer para detecção de rosto

    private void startFaceDetectionTimer() {
        // Só inicia se não está rodando
        if (!isFaceDetectionTimerRunning) {
            // Called on every frame without exactly one face, so this guard keeps a single polling
            // chain alive. Within one validation run, elapsed time accumulates across stop and
            // start, so FACE_DETECTION_TIMEOUT_MS limits the total time without a usable face, not
            // one continuous gap. Polling is once a second, so a 10000 ms limit fires between 10
            // and 11 s of accumulated time. In modoContinuo the limit never fires.
            faceDetectionStartTime = System.currentTimeMillis();
            isFaceDetectionTimerRunning = true;
            timeoutHandler.postDelayed(faceDetectionPolling = new Runnable() {
                @Override
                public void run() {
                    // Para o timer se stopFaceDetectionTimer() foi chamado
                    if (!isFaceDetectionTimerRunning) {
                        // Ends the chain once stopFaceDetectionTimer has run.
                        return;
                    }
                    
                    long now = System.currentTimeMillis();
                    // Atualiza o tempo acumulado
                    faceDetectionElapsedTime += (now - faceDetectionStartTime);
                    faceDetectionStartTime = now;
                    
                    if (!modoContinuo && faceDetectionElapsedTime >= FACE_DETECTION_TIMEOUT_MS) {
                        logDebug("Face detection timeout reached");
                        if (validationCallback != null) {
                            validationCallback.onError(localizedContext.getString(R.string.challenge_timeout));
                        }
                        // Outside modoContinuo, reaching the limit is terminal: stopValidation
                        // unbinds the camera. A continuous terminal keeps watching an empty field.
                        stopValidation();
                    } else {
                        // Continua monitorando
                        timeoutHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
    }
    
    // Para o timer de detecção de rosto
    private void stopFaceDetectionTimer() {
        // Adds the running segment to the total before stopping. timeoutHandler also carries the
        // challenge timeout, so only the polling is removed and a pending challenge timeout stays.
        if (isFaceDetectionTimerRunning) {
            long now = System.currentTimeMillis();
            // Atualiza o tempo acumulado
            faceDetectionElapsedTime += (now - faceDetectionStartTime);
            isFaceDetectionTimerRunning = false;
            // Cancela o polling pendente
            timeoutHandler.removeCallbacks(faceDetectionPolling);
        }
    }

    private void provideHapticFeedback() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Vibração curta para feedback discreto
            vibrator.vibrate(100);
        }
    }

    private void playChallengeCompleteSound() {
        if (soundPool != null) {
            // Play the sound with appropriate volume and priority
            soundPool.play(challengeCompleteSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    public void releaseResources() {
        // Releases the sound pool, the analysis thread and the face detector. After this, the
        // completion sound is skipped and the validator cannot be started again.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }            
        cameraExecutor.shutdown();
        faceDetector.close();
    }

    /**
     * Inicia a autenticação com o servidor
     */
    public void startAuth(AuthCallback callback) {
        // Both uuid and apiUrl are required. Document mode also requires valid documentInfo.
        if (authProvider == null || uuid == null || uuid.isEmpty() || apiUrl == null || apiUrl.isEmpty()) {
            if (callback != null) {
                callback.onError("Parametros obrigatorios uuid e apiUrl");
            }
            return;
        }
        
        // Check if document info is required but missing
        if (validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT && 
                (documentInfo == null || !documentInfo.isValid())) {
            if (callback != null) {
                callback.onError("Informações de documento são obrigatórias para validação com documento");
            }
            return;
        }
        
        // Start authentication using AuthProvider
        authProvider.startAuth(new AuthProvider.AuthCallback() {
            @Override
            public void onValidationSuccess(AccessToken accessToken) {
                // Store the complete access token
                setAccessToken(accessToken);

                // Set token AND session in DocumentValidator so backend sees the same device/session
                if (documentValidator != null) {
                    documentValidator.setAccessToken(accessToken.getAccessToken());
                    documentValidator.setSession(authProvider.getSession());
                }
                
                callback.onValidateAuth(true);
            }
            
            @Override
            public void onValidationError(String errorMessage) {
                // Pass error up to the validator callback
                callback.onError("Auth Error");
            }
        });        
    }

    /**
     * Starts the biometric validation process
     * 
     * @param previewView The camera preview view
     * @param lifecycleOwner The lifecycle owner
     * @param callback Callback to receive validation events and results
     * @param useFrontCamera Whether to use the front camera (true) or back camera (false)
     */
    public void startValidation(
            PreviewView previewView,
            LifecycleOwner lifecycleOwner,
            ValidationCallback callback,
            boolean useFrontCamera,
            RectF ovalBounds) {

        // Clean up any previous state
        stopValidation();

        // Set up new validation
        this.validationCallback = callback;
        // State from any earlier run was already reset by stopValidation. What follows resets the
        // per-run counters and baselines.
        this.isValidating = true;
        this.failedAttempts = 0;
        this.incorrectChallengeAttempts = 0;
        this.faceDetectionElapsedTime = 0;
        resetValidation();
        errorMessages.clear();
        this.currentTrackingId = null;
        this.hasRecordedInitialValues = false;
        this.framesWithoutFace = 0;
        // Starting the loss clock now gives the user FACE_LOSS_TIMEOUT_MS before an absent face
        // resets the state.
        this.lastFaceDetectionTime = System.currentTimeMillis();
        this.ovalBounds = ovalBounds;
        this.maxFaceWidth = 0;

        // Reset face detection state
        this.currentState = STATE_WAITING_FOR_FACE;
        this.consecutiveFramesWithFaceInPosition = 0;
        this.consecutiveFramesWithOpenEyes = 0;
        this.capturedFaceBitmap = null;
        this.moveCloserFaceBitmap = null;
        this.frameCounter = 0;
        
        // Set camera type
        this.isFrontCamera = useFrontCamera;

        // Get preview dimensions for later calculations
        if (previewView != null) {
            // Width and height are 0 if the view has not been laid out yet.
            previewWidth = previewView.getWidth();
            previewHeight = previewView.getHeight();
            logDebug("Preview dimensions: " + previewWidth + "x" + previewHeight);
        }

        // Clear history data
        clearHistories();

        logDebug("Starting validation with " + (useFrontCamera ? "front" : "back") + " camera");

        // Initialize camera with specified camera type
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(context);

        // The provider future completes on the main executor. Binding then waits
        // CAMERA_INIT_DELAY_MS on initHandler, so a stopValidation in that window cancels the
        // bind.
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                
                // Simplified camera initialization
                initHandler.postDelayed(() -> {
                    bindCameraUseCases(previewView, lifecycleOwner, useFrontCamera);
                    if (validationCallback != null) {
                        validationCallback.onWaitingForFace();
                    }
                }, CAMERA_INIT_DELAY_MS);

            } catch (Exception e) {
                logError("Error starting camera: " + e.getMessage());
                if (validationCallback != null) {
                    validationCallback.onError("Failed to start camera: " + e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Each challenge gets CHALLENGE_TIMEOUT_MS (20 s). Rescheduling first clears everything on
     * timeoutHandler, including the face-detection polling.
     */
    private void startChallengeTimeout() {
        // Cancel any existing timeout
        timeoutHandler.removeCallbacksAndMessages(null);
        
        // Schedule new timeout for current challenge
        timeoutHandler.postDelayed(() -> {
            // The timeout acts only while still in challenges. If the state has moved on, it does
            // nothing.
            if (isValidating && currentState == STATE_CHALLENGES) {
                logDebug("Challenge timeout reached");
                String timeoutMessage = localizedContext.getString(R.string.challenge_timeout);
                handleFailure(timeoutMessage);
                
                // handleFailure has already started the next challenge and its timeout. Below the
                // failure limit, the histories and baselines are dropped so the next challenge is
                // judged on fresh samples only.
                if (failedAttempts < MAX_FAILED_ATTEMPTS) {
                    clearHistories();
                    hasRecordedInitialValues = false;
                    maxFaceWidth = 0;
                }
            }
        }, CHALLENGE_TIMEOUT_MS);
    }

    /**
     * Stops the validation process and releases resources
     */
    public void stopValidation() {
        logDebug("Stopping validation");
        // With isValidating false, the analyzer closes frames untouched even before unbindAll
        // takes effect.
        isValidating = false;
        
        // Cancel any pending callbacks
        stopFaceDetectionTimer();
        timeoutHandler.removeCallbacksAndMessages(null);
        initHandler.removeCallbacksAndMessages(null);
        
        // Reset face detection state
        currentState = STATE_WAITING_FOR_FACE;
        consecutiveFramesWithFaceInPosition = 0;
        consecutiveFramesWithOpenEyes = 0;
        currentTrackingId = null;
        hasRecordedInitialValues = false;
        clearHistories();
        
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }        
    }

    /**
     * Packs a YUV_420_888 frame into NV21 layout: the full Y plane, then interleaved V,U pairs at
     * half width and half height. A 640x480 frame gives 307200 Y bytes plus 153600 VU bytes,
     * 460800 in all. Row and pixel strides are honoured, so row padding in the source buffers is
     * skipped.
     */
    public static byte[] imageProxyToNV21(ImageProxy image) {
        int width = image.getWidth();
        int height = image.getHeight();

        ImageProxy.PlaneProxy[] planes = image.getPlanes();

        ByteBuffer yBuffer = planes[0].getBuffer(); // Y
        ByteBuffer uBuffer = planes[1].getBuffer(); // U
        ByteBuffer vBuffer = planes[2].getBuffer(); // V

        int ySize = width * height;
        int uvSize = width * height / 4;

        byte[] nv21 = new byte[ySize + uvSize * 2];

        // Copy Y component
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int pos = 0;

        for (int row = 0; row < height; row++) {
            int yPos = row * yRowStride;
            for (int col = 0; col < width; col++) {
                nv21[pos++] = yBuffer.get(yPos + col * yPixelStride);
            }
        }

        // Copy UV (chrominance) component
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();

        int uvPos = ySize;
        int uvHeight = height / 2;
        int uvWidth = width / 2;

        for (int row = 0; row < uvHeight; row++) {
            // Chroma row and pixel strides are taken from plane 1 and used to index both the U and
            // V buffers.
            int uvOffset = row * uvRowStride;
            for (int col = 0; col < uvWidth; col++) {
                int vuIndex = uvOffset + col * uvPixelStride;
                // NV21 stores V before U in every pair.
                nv21[uvPos++] = vBuffer.get(vuIndex); // V
                nv21[uvPos++] = uBuffer.get(vuIndex); // U
            }
        }

        return nv21;
    }

    /**
     * Running sum and count of engine confidences. Only resetValidation clears them.
     */
    public void addConfidenceScore(float score) {
        totalConfidenceSum += score;
        frameCount++;
    }

    public float getAverageConfidence() {
        if (frameCount == 0) return 0f;
        return totalConfidenceSum / frameCount;
    }

    // ── Modo contínuo ──────────────────────────────────────────

    /** Injeta credenciais já prontas no validador de documentos.
     *  Nada de token salvo aqui. */
    public void usarCredenciais(String accessToken, DalveRoSession session) {
        // Also pushes the current apiUrl, because setApiUrl alone does not pass it to
        // documentValidator.
        this.documentValidator.setApiUrl(this.apiUrl);
        this.documentValidator.setAccessToken(accessToken);
        this.documentValidator.setSession(session);
    }

    /** Modo contínuo precisa de menos frames parado. */
    private int framesNecessariosEmPosicao() {
        return modoContinuo ? FRAMES_EM_POSICAO_PORTARIA : REQUIRED_FRAMES_IN_POSITION;
    }

    /**
     * Encerra a tentativa atual. Modo contínuo: zera e volta a ler.
     */
    public void finalizarTentativa() {
        // Always releases the completion guard. Outside continuous mode it only stops frame
        // processing and the camera stays bound. In continuous mode it also clears the confidence
        // average, the captured frames and all per-attempt state, then waits for a new face.
        isValidatingOnComplete = false;
        if (!modoContinuo) {
            isValidating = false;
            return;
        }
        resetValidation();
        isValidating = true;
        currentState = STATE_WAITING_FOR_FACE;
        consecutiveFramesWithFaceInPosition = 0;
        consecutiveFramesWithOpenEyes = 0;
        framesWithoutFace = 0;
        capturedFaceBitmap = null;
        moveCloserFaceBitmap = null;
        currentTrackingId = null;
        hasRecordedInitialValues = false;
        maxFaceWidth = 0;
        clearHistories();
        // Also cancels a pending challenge timeout and face-detection polling.
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    public void resetValidation() {
        totalConfidenceSum = 0f;
        frameCount = 0;
    }

    /**
     * Configures and binds all required camera use cases
     */
    private void bindCameraUseCases(PreviewView previewView, LifecycleOwner lifecycleOwner, boolean useFrontCamera) {
        logDebug("Binding camera use cases with " + (useFrontCamera ? "front" : "back") + " camera");
        
        // Preview use case
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        imageCapture = new ImageCapture.Builder()
            .setTargetResolution(new Size(640, 480))
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build();

        // Image analysis use case - FINE TUNED for use with preview
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
            .setTargetResolution(new Size(640, 480))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();

        // Runs on cameraExecutor. Every path must close the ImageProxy, because with
        // STRATEGY_KEEP_ONLY_LATEST CameraX delivers no new frame until the current one is closed.
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            if (!isValidating) {
                imageProxy.close();
                return;
            }

            // Frames without a backing media Image cannot be wrapped for ML Kit.
            if (imageProxy.getImage() == null) {
                imageProxy.close();
                return;
            }

            // Save current camera rotation
            cameraRotation = imageProxy.getImageInfo().getRotationDegrees();

            frameCounter++;
            if (frameCounter % LOG_EVERY_N_FRAMES == 0) {
                logDebug("Processing frame " + frameCounter +
                        ", rotation: " + cameraRotation +
                        ", image size: " + imageProxy.getWidth() + "x" + imageProxy.getHeight() +
                        ", state: " + getStateName(currentState));
            }

            InputImage image = InputImage.fromMediaImage(
                    imageProxy.getImage(),
                    cameraRotation
            );

            // The engine gets its own NV21 copy and runs synchronously here. The confidence
            // average therefore includes every frame where the engine sees a face, in any state,
            // including frames ML Kit later rejects.
            byte[] nv21 = imageProxyToNV21(imageProxy);

            DetectionResult engineResult = engineWrapper.detect(
                    nv21,
                    imageProxy.getWidth(),
                    imageProxy.getHeight(),
                    7
            );

            // Analisa a confiança com base nesses dados
            if (engineResult.getHasFace()) {
                addConfidenceScore(engineResult.getConfidence());
                logDebug("Confidence AVG: " + getAverageConfidence());
            }

            // Task listeners registered without an executor run on the main thread, so the state
            // machine below runs there while conversion and engine detection run on
            // cameraExecutor. The frame stays open until the complete listener, which lets
            // imageProxyToBitmap read it inside the success listener.
            faceDetector.process(image)
                    .addOnSuccessListener(faces -> {
                        // Only exactly one face drives the state machine. Zero or several faces
                        // fall to the no-face branch.
                        if (faces.size() == 1) {
                            // Any single-face frame pauses the no-face timer, which keeps the time
                            // already accumulated.
                            stopFaceDetectionTimer();
                            Face face = faces.get(0);

                            // Caixa do rosto pra overlay
                            if (validationCallback != null) {
                                // The box is normalised against the unrotated, unmirrored frame.
                                // For example, left 160 and right 480 in a 640-wide frame give
                                // 0.25 and 0.75.
                                Rect bb = face.getBoundingBox();
                                float imgW = imageProxy.getWidth();
                                float imgH = imageProxy.getHeight();
                                if (imgW > 0 && imgH > 0) {
                                    validationCallback.onFaceBox(
                                            bb.left / imgW, bb.top / imgH,
                                            bb.right / imgW, bb.bottom / imgH);
                                }
                            }

                            lastFaceDetectionTime = System.currentTimeMillis();
                            framesWithoutFace = 0;

                            switch (currentState) {
                                case STATE_WAITING_FOR_FACE:
                                    // The first single face only moves the state to positioning.
                                    // The oval test starts on the next frame.
                                    currentState = STATE_POSITIONING_FACE;
                                    if (validationCallback != null) {
                                        validationCallback.onPositioningFace();
                                    }
                                    break;

                                case STATE_POSITIONING_FACE:
                                    boolean isInOval = isFaceWithinOval(face, imageProxy, ovalBounds);
                                    logDebug("Face in oval: " + isInOval + ", consecutive frames: " + consecutiveFramesWithFaceInPosition);

                                    // Without ovalBounds, isFaceWithinOval returns true but this
                                    // condition still fails, so positioning never completes
                                    // without an oval.
                                    if (ovalBounds != null && isInOval) {
                                        consecutiveFramesWithFaceInPosition++;

                                        // Needs framesNecessariosEmPosicao() consecutive in-oval
                                        // frames: REQUIRED_FRAMES_IN_POSITION, or
                                        // FRAMES_EM_POSICAO_PORTARIA when modoContinuo is set. One
                                        // frame outside resets the count.
                                        if (consecutiveFramesWithFaceInPosition >= framesNecessariosEmPosicao()) {
                                            // FaceMatch com desafios desabilitados pula direto pra captura final
                                            if ((validationMode == ValidationMode.FACE_MATCH
                                                    || validationMode == ValidationMode.FACE_MATCH_EXACT)
                                                    && faceMatchConfig != null
                                                    && !faceMatchConfig.isRequireChallenges()) {
                                                logDebug("FaceMatch mode with challenges disabled, skipping to final capture");
                                                currentState = STATE_FINAL_CAPTURE;
                                                // In this path no move-closer challenge runs, so
                                                // this frame is the only face image available for
                                                // the server call.
                                                if (moveCloserFaceBitmap == null) {
                                                    moveCloserFaceBitmap = imageProxyToBitmap(imageProxy);
                                                }
                                                if (validationCallback != null) {
                                                    validationCallback.onWaitingForFinalCapture();
                                                }
                                            } else {
                                                currentState = STATE_CHALLENGES;
                                                logDebug("Face properly positioned, starting challenges");
                                                // The yaw, pitch and width baselines come from this
                                                // frame. Move closer compares its growth against
                                                // this width.
                                                recordInitialValues(face);
                                                challengeManager.startStandardSequence();

                                                if (validationCallback != null) {
                                                    validationCallback.onChallengeRequested(challengeManager.getCurrentChallenge());
                                                    // The challenge timeout is armed only when a
                                                    // callback is set.
                                                    startChallengeTimeout();
                                                }
                                            }
                                        }
                                    } else {
                                        consecutiveFramesWithFaceInPosition = 0;
                                        if (validationCallback != null && ovalBounds != null) {
                                            validationCallback.onFaceOutsideOval();
                                        }
                                    }
                                    break;

                                case STATE_CHALLENGES:
                                    // Leaving the oval pauses challenge evaluation but not the
                                    // challenge timeout.
                                    if (ovalBounds != null && !isFaceWithinOval(face, imageProxy, ovalBounds)) {
                                        if (validationCallback != null) {
                                            validationCallback.onFaceOutsideOval();
                                        }
                                        imageProxy.close();
                                        return;
                                    }
                                    // Pula os desafios enquanto a análise está suspensa
                                    if(analiseSuspensa){
                                        // While suspended, processFace is skipped and the
                                        // histories stop growing. The oval check and the challenge
                                        // timeout keep running.
                                        break;
                                    } else {
                                        processFace(face, imageProxy);
                                    }
                                    break;
                                case STATE_FINAL_CAPTURE:
                                    // Final capture completes on the first single-face frame
                                    // inside the oval. The guard in completeValidation blocks
                                    // repeats from later frames.
                                    if (analiseSuspensa) break;
                                    if (ovalBounds != null && isFaceWithinOval(face, imageProxy, ovalBounds)) {
                                        completeValidation(true, localizedContext.getString(R.string.validation_successful));
                                    } else {
                                        consecutiveFramesWithOpenEyes = 0;
                                        if (validationCallback != null) {
                                            validationCallback.onFaceOutsideOval();
                                        }
                                        logDebug("Face not within oval during final capture");
                                    }
                                    break;
                            }

                        } else {
                            // Inicia o timer de detecção de rosto
                            startFaceDetectionTimer();
                            // framesWithoutFace counts consecutive frames without exactly one
                            // face. From MAX_FRAMES_WITHOUT_FACE on, the notice repeats on every
                            // such frame.
                            framesWithoutFace++;

                            /**
                             * Nenhum rosto ou vários rostos por vários frames seguidos
                             */
                            if (framesWithoutFace >= MAX_FRAMES_WITHOUT_FACE) {
                                if (faces.isEmpty()) {
                                    if (validationCallback != null) {
                                        logDebug("Face not detected");
                                        validationCallback.onFaceNotDetected();

                                        // If we were in challenges, go back to waiting for face
                                        if (currentState == STATE_CHALLENGES || currentState == STATE_FINAL_CAPTURE) {
                                            // Only zero faces sends challenges or final capture
                                            // back to waiting, and only when a callback is set.
                                            // Several faces are only reported.
                                            currentState = STATE_WAITING_FOR_FACE;
                                            consecutiveFramesWithFaceInPosition = 0;
                                            consecutiveFramesWithOpenEyes = 0;
                                            // The next face may be someone else: drop this one's frame.
                                            moveCloserFaceBitmap = null;
                                        }
                                    }
                                } else if (faces.size() > 1) {
                                    if (validationCallback != null) {
                                        logDebug("Multiple faces detected: " + faces.size());
                                        validationCallback.onMultipleFacesDetected();
                                    }
                                }
                            }

                            // Check for extended face loss
                            long currentTime = System.currentTimeMillis();

                            // Se perdeu de vista por muito tempo, volta a pedir para o usuário enquadrar
                            if (currentTime - lastFaceDetectionTime > FACE_LOSS_TIMEOUT_MS) {
                                    // After FACE_LOSS_TIMEOUT_MS without a single face, the state
                                    // falls back to waiting whatever it was, even while several
                                    // faces are visible.
                                    logDebug("Face lost for too long: " + (currentTime - lastFaceDetectionTime) + "ms");
                                    currentTrackingId = null;
                                    hasRecordedInitialValues = false;
                                    currentState = STATE_WAITING_FOR_FACE;
                                    consecutiveFramesWithFaceInPosition = 0;
                                    consecutiveFramesWithOpenEyes = 0;
                            }

                            }
                    })
                    .addOnFailureListener(e -> {
                        // A detection failure is reported but leaves the state unchanged. The
                        // frame is still closed in the complete listener.
                        logError("Face detection failed: " + e.getMessage());
                        if (validationCallback != null) {
                            validationCallback.onError("Face detection failed: " + e.getMessage());
                        }
                    })
                    .addOnCompleteListener(task -> {
                        // IMPORTANT: Always close imageProxy
                        imageProxy.close();
                    });
        });

        // The requested lens must exist. Otherwise bindToLifecycle throws and the catch below
        // reports it.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(useFrontCamera ?
                    CameraSelector.LENS_FACING_FRONT :
                    CameraSelector.LENS_FACING_BACK)
                .build();

        // unbindAll runs first so repeated starts do not stack duplicate use cases on the
        // provider.
        try {
            // Unbind use cases before rebinding
            cameraProvider.unbindAll();
            
            // Bind use cases to camera lifecycle
            cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageAnalysis,
                    imageCapture);

            logDebug("Camera bound to lifecycle");
        } catch (Exception e) {
            logError("Error binding camera use cases: " + e.getMessage());
            if (validationCallback != null) {
                validationCallback.onError("Failed to bind camera: " + e.getMessage());
            }
        }
    }

    /**
     * Converts ImageProxy to Bitmap using an improved method
     */
    private Bitmap imageProxyToBitmap(ImageProxy imageProxy) {
        // Returns an upright bitmap for YUV_420_888 frames, or null for other formats or on error.
        // Front-camera frames are rotated but not mirrored.
        try {
            // No Android, o formato mais comum da câmera é YUV_420_888
            int format = imageProxy.getFormat();

            if (format == ImageFormat.YUV_420_888) {
                Bitmap bitmap = yuv420ToBitmapSimple(imageProxy);

                if (bitmap != null) {
                    // Aplica rotação se necessário
                    int rotation = imageProxy.getImageInfo().getRotationDegrees();

                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap rotatedBitmap = Bitmap.createBitmap(
                                bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);

                        // The unrotated copy is recycled, so callers only ever hold the rotated
                        // one.
                        bitmap.recycle(); // Libera o bitmap não rotacionado
                        return rotatedBitmap;
                    }

                    return bitmap;
                }
            } else {
                logError("Unsupported image format: " + format);
            }
        } catch (Exception e) {
            logError("Error in imageProxyToBitmap: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Converts pixel by pixel into an ARGB bitmap. The halved indices make each 2x2 block of luma
     * share one U and one V sample. Returns null on any exception.
     */
    private Bitmap yuv420ToBitmapSimple(ImageProxy imageProxy) {
        try {
            ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();

            // Obtém os planos Y, U e V
            ImageProxy.PlaneProxy yPlane = planes[0];
            ImageProxy.PlaneProxy uPlane = planes[1]; // U
            ImageProxy.PlaneProxy vPlane = planes[2]; // V

            int width = imageProxy.getWidth();
            int height = imageProxy.getHeight();

            ByteBuffer yBuffer = yPlane.getBuffer();
            ByteBuffer uBuffer = uPlane.getBuffer(); // U
            ByteBuffer vBuffer = vPlane.getBuffer(); // V

            int yRowStride = yPlane.getRowStride();
            int uvRowStride = uPlane.getRowStride();
            int uvPixelStride = uPlane.getPixelStride();

            // Cria um array para os pixels RGB
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int yIndex = y * yRowStride + x;
                    // For example, pixel (5, 3) reads its chroma from subsampled row 1, column 2.
                    int uvIndex = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;

                    int yValue = yBuffer.get(yIndex) & 0xFF;
                    // Chroma is stored offset by 128. Centring it lets the coefficients below work
                    // on signed values.
                    int uValue = (uBuffer.get(uvIndex) & 0xFF) - 128;
                    int vValue = (vBuffer.get(uvIndex) & 0xFF) - 128;

                    // Converte YUV -> RGB
                    int r = (int)(yValue + 1.402 * vValue);
                    int g = (int)(yValue - 0.344 * uValue - 0.714 * vValue);
                    int b = (int)(yValue + 1.772 * uValue);

                    // The coefficients are the full-range BT.601 (JPEG) YCbCr-to-RGB matrix, and
                    // results can leave 0..255, so each channel is clamped. For example, Y 200
                    // with V +100 gives red 340, which is clamped to 255.
                    r = Math.max(0, Math.min(255, r));
                    g = Math.max(0, Math.min(255, g));
                    b = Math.max(0, Math.min(255, b));

                    pixels[y * width + x] = Color.rgb(r, g, b);
                }
            }

            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            logError("Error in yuv420ToBitmapSimple: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies transformations to bitmap (rotation and mirroring if needed)
     */
    private Bitmap applyTransformations(Bitmap bitmap, int rotation) {
        // Rotates, then mirrors front-camera images horizontally. The input is recycled on
        // success, so callers must not use it afterwards. On failure the untouched input is
        // returned.
        try {
            // Don't process if no transformations are necessary
            if (rotation == 0 && !isFrontCamera) {
                return bitmap;
            }

            Matrix matrix = new Matrix();

            // Apply rotation
            if (rotation != 0) {
                matrix.postRotate(rotation);
            }

            // Apply mirror for front camera
            if (isFrontCamera) {
                matrix.postScale(-1, 1);
            }

            Bitmap transformedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix, true);

            // Clean up original bitmap
            bitmap.recycle();

            return transformedBitmap;
        } catch (Exception e) {
            logError("Error applying transformations: " + e.getMessage());
            return bitmap; // Return original if transformations fail
        }
    }


    /**
     * Records initial values of head position
     */
    private void recordInitialValues(Face face) {
        // A null yaw or pitch keeps the previous baseline. The width is always taken from this
        // frame.
        Float yaw = face.getHeadEulerAngleY();
        Float pitch = face.getHeadEulerAngleX();
        float width = face.getBoundingBox().width();

        if (yaw != null) {
            initialHeadYaw = yaw;
            logDebug("Initial head yaw: " + initialHeadYaw);
        }

        if (pitch != null) {
            initialHeadPitch = pitch;
            logDebug("Initial head pitch: " + initialHeadPitch);
        }

        initialFaceWidth = width;
        logDebug("Initial face width: " + initialFaceWidth);

        hasRecordedInitialValues = true;
    }

    /** Último texto mandado ao diagnóstico: filtro pra não repetir a cada frame. */
    private String ultimoDiagnostico = "";
    private long ultimoDiagnosticoEm = 0L;

    /**
     * Envia uma frase de diagnóstico ao callback, na thread principal.
     *
     * Só republica se o texto mudou OU passou ~1,5s.
     */
    private void diagnosticar(String texto) {
        // Drops the same text within 1500 ms of its last delivery. A different text always goes
        // through, and delivery is posted to the main looper.
        long agora = System.currentTimeMillis();
        if (texto.equals(ultimoDiagnostico)
                && agora - ultimoDiagnosticoEm < 1500L) {
            return;
        }
        ultimoDiagnostico = texto;
        ultimoDiagnosticoEm = agora;
        if (validationCallback != null) {
            new Handler(Looper.getMainLooper())
                    .post(() -> validationCallback.onDiagnostics(texto));
        }
    }

    private static String marca(boolean ok) {
        return ok ? "ok" : "NÃO";
    }

    /**
     * Maps the ML Kit face centre from the unrotated camera frame into view coordinates and tests
     * it against a shrunken ellipse inside ovalBounds. The whole frame is scaled onto the oval's
     * own rectangle, not onto the preview, so ovalBounds must be in the same view coordinates the
     * oval is drawn in. Front-camera mirroring is applied only for rotations 0 and 180; for 90 and
     * 270 the coordinate swap alone sets the horizontal sense. Returns true when face or
     * ovalBounds is null, so callers that need a real oval test check ovalBounds themselves.
     */
    private boolean isFaceWithinOval(Face face, ImageProxy imageProxy, RectF ovalBounds) {
        if (face == null || ovalBounds == null) return true;

        // Get face bounds from ML Kit
        Rect faceBounds = face.getBoundingBox();

        // Get image dimensions
        int imageWidth = imageProxy.getWidth();
        int imageHeight = imageProxy.getHeight();

        // Get oval dimensions
        float viewWidth = ovalBounds.width();
        float viewHeight = ovalBounds.height();

        // Calculate scaling factors
        float scaleX, scaleY;
        float faceCenterX, faceCenterY;

        // Calculate face center point
        faceCenterX = faceBounds.centerX();
        faceCenterY = faceBounds.centerY();

        // Handle camera rotation. ML Kit reports the face in the upright image, so the rotation
        // only decides which image side spans the oval's width.
        if (cameraRotation == 90 || cameraRotation == 270) {
            // When rotated 90° or 270°, width and height are swapped
            scaleX = viewWidth / imageHeight;
            scaleY = viewHeight / imageWidth;
        } else {
            // Other rotations (normally 0, or 180)
            scaleX = viewWidth / imageWidth;
            scaleY = viewHeight / imageHeight;
        }

        // Handle mirror for front camera, across the upright image's width
        if (isFrontCamera) {
            faceCenterX = (cameraRotation == 90 || cameraRotation == 270 ? imageHeight : imageWidth) - faceCenterX;
        }

        // Now scale to view coordinates
        float viewFaceCenterX = faceCenterX * scaleX;
        float viewFaceCenterY = faceCenterY * scaleY;

        // Apply oval offset
        viewFaceCenterX += ovalBounds.left;
        // Shift by the oval's top-left corner, because the scaling maps the frame onto the oval's
        // width and height rather than onto the whole view.
        viewFaceCenterY += ovalBounds.top;

        // Calculate center of oval in view coordinates
        float ovalCenterX = ovalBounds.centerX();
        float ovalCenterY = ovalBounds.centerY();

        // Calculate normalized position (relative to oval radius)
        float ovalRadiusX = ovalBounds.width() / 2;
        float ovalRadiusY = ovalBounds.height() / 2;

        // Apply tolerance factor
        float toleranceFactor = 0.6f;

        // Each axis is divided by 60% of the oval radius, so the centre must fall inside an inner
        // ellipse. For example, a 300 px wide oval has a 150 px radius and a 90 px limit. A centre
        // 60 px right of the oval centre gives 0.67, and with no vertical offset it counts as
        // inside.
        float normalizedX = (viewFaceCenterX - ovalCenterX) / (ovalRadiusX * toleranceFactor);
        float normalizedY = (viewFaceCenterY - ovalCenterY) / (ovalRadiusY * toleranceFactor);

        // Log the calculated positions
        if (frameCounter % LOG_EVERY_N_FRAMES == 0) {
            logDebug("Face center (image): (" + faceCenterX + ", " + faceCenterY + ")");
            logDebug("Face center (view): (" + viewFaceCenterX + ", " + viewFaceCenterY + ")");
            logDebug("Oval center: (" + ovalCenterX + ", " + ovalCenterY + ")");
            logDebug("Normalized position: (" + normalizedX + ", " + normalizedY + ")");
            logDebug("Image dimensions: " + imageWidth + "x" + imageHeight);
            logDebug("View dimensions: " + viewWidth + "x" + viewHeight);
            logDebug("Camera rotation: " + cameraRotation);
            logDebug("Is front camera: " + isFrontCamera);
        }

        // Check if the face center is within the oval
        // For an ellipse: (x-h)²/a² + (y-k)²/b² <= 1
        boolean isInside = ((normalizedX * normalizedX + normalizedY * normalizedY) <= 1.0f);

        // Check face size more strictly for initial positioning
        if (isInside && currentState == STATE_POSITIONING_FACE) {
            // Calculate face width relative to image width
            float faceWidth = faceBounds.width();
            // The too-close check applies only while positioning, so during challenges the face
            // may fill the frame. The ratio uses the unrotated frame width: at 640 px, a box wider
            // than 608 px is rejected.
            float faceWidthRatio = faceWidth / imageWidth;

            // Se o rosto está muito grande nesse momento, afaste um pouco
            float MAX_FACE_WIDTH_FOR_INITIAL_POSITIONING = 0.95f; // Face should be smaller when positioning
            if (faceWidthRatio > MAX_FACE_WIDTH_FOR_INITIAL_POSITIONING) {
                logDebug("Face too close for initial positioning: " + faceWidthRatio +
                        " > " + MAX_FACE_WIDTH_FOR_INITIAL_POSITIONING);

                // Notify user to move back
                if (validationCallback != null) {
                    validationCallback.onFaceOutsideOval(); // Reuse this callback to prompt movement
                }

                // Returning false also resets the caller's consecutive in-position count, so the
                // user must step back and hold again.
                return false;
            }
        }

        // Log only when there's a change in the inside/outside status
        if (isInside != lastFaceInsideStatus) {
            // lastFaceInsideStatus only gates this log line and does not affect the result.
            logDebug("Face inside oval status changed: " + isInside);
            lastFaceInsideStatus = isInside;
        }

        return isInside;
    }

    /**
     * Processes detected face to evaluate challenges
     */
    private void processFace(Face face, ImageProxy imageProxy) {
        // Only process if we're in challenges state
        if (!isValidating || face == null || currentState != STATE_CHALLENGES) return;
        
        // Get tracking ID if available
        Integer trackingId = face.getTrackingId();
        
        // If no tracking ID available, log but continue (better than failing)
        if (trackingId == null) {
            // A null id skips the identity check instead of failing the frame.
            logDebug("Face has null tracking ID");
        } else {
            // Check face identity only if we already have a tracking ID
            if (currentTrackingId == null) {
                // First face detection
                currentTrackingId = trackingId;
                logDebug("New face tracking ID: " + currentTrackingId);
            } else if (!currentTrackingId.equals(trackingId)) {
                // Different face detected - restart validation
                logDebug("Face tracking ID changed: " + currentTrackingId + " -> " + trackingId);
                // A different tracking id is treated as a different person: histories, baselines
                // and the width peak are dropped and positioning starts again. The pending
                // challenge timeout is left in place but does nothing once the state is no longer
                // challenges.
                clearHistories();
                currentTrackingId = trackingId;
                hasRecordedInitialValues = false;
                maxFaceWidth = 0;
                currentState = STATE_POSITIONING_FACE;
                consecutiveFramesWithFaceInPosition = 0;
                if (validationCallback != null) {
                    validationCallback.onPositioningFace();
                }
                return;
            }
        }
        
        // Extract facial features for challenge detection with null checks
        Float leftEyeProb = face.getLeftEyeOpenProbability();
        Float rightEyeProb = face.getRightEyeOpenProbability();
        Float yaw = face.getHeadEulerAngleY();
        Float pitch = face.getHeadEulerAngleX();
        float width = face.getBoundingBox().width();
        
        // Update max face width
        maxFaceWidth = Math.max(maxFaceWidth, width);
        
        // Add values to history (with null checks)
        if (leftEyeProb != null) {
            addToHistory(leftEyeOpenness, leftEyeProb);
            logDebug("Left eye: " + leftEyeProb);
        }
        
        if (rightEyeProb != null) {
            addToHistory(rightEyeOpenness, rightEyeProb);
            logDebug("Right eye: " + rightEyeProb);
        }
        
        if (yaw != null) {
            addToHistory(headYaw, yaw);
            logDebug("Head yaw: " + yaw);
        }
        
        if (pitch != null) {
            addToHistory(headPitch, pitch);
            logDebug("Head pitch: " + pitch);
        }
        
        addToHistory(faceWidth, width);
        logDebug("Face width: " + width + ", Max: " + maxFaceWidth);
        
        // Get current challenge
        Challenge currentChallenge = challengeManager.getCurrentChallenge();
        // Any challenge type not listed below never passes here and only runs into the timeout.
        boolean challengePassed = false;

        // Check challenge based on type
        switch (currentChallenge.getType()) {
            case Challenge.TYPE_BLINK:
                challengePassed = detectSimpleBlink();
                logDebug("Blink challenge result: " + challengePassed);
                break;

            case Challenge.TYPE_TURN_HEAD:
                challengePassed = detectSimpleHeadTurn(currentChallenge.getDirection());
                logDebug("Turn head challenge result: " + challengePassed +
                        ", Direction: " + currentChallenge.getDirection());
                break;

            case Challenge.TYPE_MOVE_CLOSER:
                // Move closer also needs both eyes above 0.8 and the face centre inside the oval.
                // Outside positioning, the oval test has no size limit.
                boolean closerTest = detectMoveCloser(imageProxy.getWidth());

                // Verificar se os olhos estão abertos
                Float leftEye = face.getLeftEyeOpenProbability();
                Float rightEye = face.getRightEyeOpenProbability();
                boolean eyesOpen = leftEye != null && rightEye != null && 
                               leftEye > 0.8f && rightEye > 0.8f;
                
                // Verificar se o rosto está dentro do oval
                boolean faceCentered = isFaceWithinOval(face, imageProxy, ovalBounds);
                
                // Todas as condições devem ser atendidas
                if (closerTest && eyesOpen && faceCentered) {
                    challengePassed = true;

                    // Capture face image for document validation
                    if (moveCloserFaceBitmap == null) {
                        // The first passing frame is kept for the server call and is not replaced
                        // until the attempt resets.
                        moveCloserFaceBitmap = imageProxyToBitmap(imageProxy);
                        logDebug("Captured move closer face bitmap for document validation (eyes open and face centered).");
                    }
                } else {
                    challengePassed = false;
                    if (!eyesOpen) {
                        logDebug("Move closer: olhos não abertos.");
                    }
                    if (!faceCentered) {
                        logDebug("Move closer: rosto não centralizado.");
                    }
                }

                logDebug("Move closer challenge result: " + challengePassed);
                break;

            case Challenge.TYPE_MOVE_BACK:
                challengePassed = detectMoveBack();
                logDebug("Move back challenge result: " + challengePassed);
                break;

            case Challenge.TYPE_TILT_UP:
                challengePassed = detectHeadTiltUp();
                logDebug("Tilt up challenge result: " + challengePassed);
                break;

            case Challenge.TYPE_TILT_DOWN:
                challengePassed = detectHeadTiltDown();
                logDebug("Tilt down challenge result: " + challengePassed);
                break;

            case Challenge.TYPE_RETURN_TO_CENTER:
                challengePassed = detectReturnToCenter();
                logDebug("Return to center challenge result: " + challengePassed);
                break;
        }

        // Only proceed if challenge is clearly passed
        if (challengePassed) {
            logDebug("Challenge passed!");
            
            // Clear the timeout for the current challenge since it was completed
            timeoutHandler.removeCallbacksAndMessages(null);

            // Move back and return to center finish silently. Only the other types vibrate and
            // play the sound.
            switch (currentChallenge.getType()) {
                case Challenge.TYPE_BLINK:
                case Challenge.TYPE_TURN_HEAD:
                case Challenge.TYPE_MOVE_CLOSER:
                case Challenge.TYPE_TILT_UP:
                case Challenge.TYPE_TILT_DOWN:
                    provideHapticFeedback();
                    playChallengeCompleteSound();
                    break;
                case Challenge.TYPE_MOVE_BACK:
                case Challenge.TYPE_RETURN_TO_CENTER:
                    break;
            }

            // Captura frame do rosto para validação de documento
            if (currentChallenge.getType() == Challenge.TYPE_MOVE_CLOSER) {
                // Retries the capture if the earlier conversion returned null.
                if (moveCloserFaceBitmap == null) {
                    moveCloserFaceBitmap = imageProxyToBitmap(imageProxy);
                    logDebug("Captured move closer face bitmap for document validation.");
                }
            }

            // Notify challenge passed
            validationCallback.onChallengePassed(currentChallenge);
            
            // Clear history to start fresh for next challenge
            clearHistories();
            
            // Mark current challenge as complete
            challengeManager.markCurrentChallengeComplete();

            // Check if all challenges are complete
            if (challengeManager.areAllChallengesComplete()) {
                logDebug("All challenges complete!");

                // Se o último desafio foi piscar, vai para a captura final
                if (currentChallenge.getType() == Challenge.TYPE_BLINK) {
                    // When blink is the last challenge, completion waits for a final in-oval
                    // frame. Any other last challenge completes at once.
                    currentState = STATE_FINAL_CAPTURE;
                    if (validationCallback != null) {
                        validationCallback.onWaitingForFinalCapture();
                    }
                } else {
                    // VALIDAÇÃO DE NEGÓCIO
                    completeValidation(true, localizedContext.getString(R.string.validation_successful));
                }

            } else {
                // Start next challenge
                challengeManager.startNextChallenge();
                if (validationCallback != null) {
                    validationCallback.onChallengeRequested(challengeManager.getCurrentChallenge());
                    // Inicia um novo timeout para o próximo challenge
                    startChallengeTimeout();
                }
            }
        }
    }

    /**
     * Detects when the face has returned to center
     */
    private boolean detectReturnToCenter() {
        // Compares against absolute zero yaw and pitch, not the recorded baseline, and looks only
        // at the latest sample. For example, yaw 14.9 passes and 15 fails.
        if (headYaw.isEmpty() || headPitch.isEmpty()) return false;

        float latestYaw = headYaw.get(headYaw.size()-1);
        float latestPitch = headPitch.get(headPitch.size()-1);

        // Use the same tolerance as detectSimpleHeadTurn for consistency
        float YAW_TOLERANCE = 15.0f;
        float PITCH_TOLERANCE = 15.0f;

        // Check if face is close to center (near zero) with tolerance
        boolean isYawCentered = Math.abs(latestYaw) < YAW_TOLERANCE;
        boolean isPitchCentered = Math.abs(latestPitch) < PITCH_TOLERANCE;

        logDebug("DetectReturnToCenter - Yaw: " + latestYaw +
                ", Pitch: " + latestPitch +
                ", Centered: " + (isYawCentered && isPitchCentered));

        return isYawCentered && isPitchCentered;
    }

    /**
     * Completes validation process and notifies callback
     */
    private void completeValidation(boolean success, String message) {
        // Evita processar múltiplas vezes
        if (isValidatingOnComplete) {
            // isValidatingOnComplete blocks re-entry from later frames until finalizarTentativa
            // clears it. This includes the whole time a server call runs on its worker thread.
            return;
        }
        
        try {
            isValidatingOnComplete = true;

            // Se a validação falhou, retorna o resultado imediatamente
            if (!success) {
                // Validation failed - call onValidationComplete directly
                if (validationCallback != null) {
                    validationCallback.onValidationComplete(success, getAverageConfidence(), message, null);
                }
                finalizarTentativa();
                return;
            }

            // Check liveness confidence
            if (getAverageConfidence() < LimiarDeVivacidade.atual(context)) {
                // An average engine confidence below the LimiarDeVivacidade threshold ends the
                // attempt as a failure, with no server call.
                if (validationCallback != null) {
                    String errorMessage = localizedContext.getString(R.string.validation_error_spoofing, getAverageConfidence());
                    validationCallback.onValidationComplete(false, getAverageConfidence(), errorMessage, null);
                }
                finalizarTentativa();
                return;
            }

            // Determina qual bitmap será utilizado (preferência para o frame da face)
            final Bitmap bitmapToUse = moveCloserFaceBitmap != null ? moveCloserFaceBitmap : capturedFaceBitmap;

            // Verifica o modo de validação e executa em um thread separado

            // FaceMatch validation (includes FACE_MATCH_EXACT)
            if (validationMode == ValidationMode.FACE_MATCH || validationMode == ValidationMode.FACE_MATCH_EXACT) {
                // Se o bitmap estiver indisponível, notifica falha
                if (bitmapToUse == null) {
                    if (validationCallback != null) {
                        String errorMessage = localizedContext.getString(R.string.validation_failed, "Falha ao capturar imagem do rosto");
                        validationCallback.onValidationComplete(false, getAverageConfidence(), errorMessage, null);
                    }
                    finalizarTentativa();
                    return;
                }
                // Server work runs on a new thread, so every callback inside arrives off the main
                // thread. The finally block always hands finalizarTentativa to the main thread,
                // including after the early returns below.
                new Thread(() -> {
                    try {
                        if (validationCallback != null) {
                            validationCallback.onFaceMatchValidating();
                        }
                        FaceMatchResult faceMatchResult = null;

                        // Handle FACE_MATCH_EXACT separately
                        if (validationMode == ValidationMode.FACE_MATCH_EXACT) {
                            if (Objects.equals( faceMatchConfig.getDocument(), ""))  {
                                if (validationCallback != null) {
                                    validationCallback.onError(
                                            localizedContext.getString(R.string.validation_failed, "Document info required for FaceMatch Exact")
                                    );
                                }
                                // This return still passes through finally, so the guard is
                                // released.
                                return;
                            }
                            faceMatchResult = documentValidator.validateFaceMatchExact(
                                    faceMatchConfig.getDocument(),
                                    bitmapToUse
                            );
                        } else {
                            // Standard FaceMatch: credenciais novas obrigatórias no modo contínuo
                            if (modoContinuo) {
                                // In continuous mode, a null renovarCredenciais lets the request
                                // go ahead. A false answer ends the attempt without calling the
                                // server.
                                if (renovarCredenciais != null && !renovarCredenciais.getAsBoolean()) {
                                    ValidationResult semRede = new ValidationResult(false,
                                            "Não foi possível falar com o servidor. Tente de novo.",
                                            getAverageConfidence(), bitmapToUse, null, null, validationMode);
                                    if (validationCallback != null) {
                                        validationCallback.onFaceMatchComplete(semRede);
                                    }
                                    return;
                                }
                            }
                            // Runs just before the standard request, and never for the exact mode.
                            if (credenciaisUsadas != null) {
                                credenciaisUsadas.run();
                            }
                            faceMatchResult = documentValidator.validateFaceMatch(bitmapToUse);
                        }

                        // Sem resultado: erro de rede ou de payload
                        if (faceMatchResult == null) {
                            // A null result is reported through onError as a network error, not as
                            // a completed validation.
                            if (validationCallback != null) {
                                validationCallback.onError(
                                        localizedContext.getString(R.string.validation_failed, "NetworkError")
                                );
                            }
                        } else {
                            // FaceMatch respondeu mas recusou a entrada: registra a tentativa
                            // como falha, com a mensagem de erro do servidor.
                            if (!faceMatchResult.getSuccess()) {
                                // A server refusal is still delivered through onFaceMatchComplete,
                                // with success false and the server's error text.
                                ValidationResult recusado = new ValidationResult(
                                        false,
                                        faceMatchResult.getError(),
                                        getAverageConfidence(),
                                        bitmapToUse,
                                        null,
                                        faceMatchResult,
                                        validationMode
                                );
                                recusado.setTransactionCode(faceMatchResult.getTransactionCode());
                                validationCallback.onFaceMatchComplete(recusado);
                            } else {
                                // A successful response and a match are separate: a successful
                                // call that does not match still yields a false result.
                                String resultMsg = faceMatchResult.isMatch() ?
                                        localizedContext.getString(R.string.face_match_successful) :
                                        localizedContext.getString(R.string.face_match_failed);

                                ValidationResult validationResult = new ValidationResult(
                                        faceMatchResult.isMatch(),
                                        resultMsg,
                                        getAverageConfidence(),
                                        bitmapToUse,
                                        null,
                                        faceMatchResult,
                                        validationMode
                                );
                                if (validationCallback != null) {
                                    validationCallback.onFaceMatchComplete(validationResult);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logError("Erro na validação de FaceMatch: " + e.getMessage());
                        if (validationCallback != null) {
                            validationCallback.onError(
                                    localizedContext.getString(R.string.validation_failed, "NetworkError")
                            );
                        }
                    } finally {
                        // Libera o guard na thread principal, dona do estado que ele zera
                        new Handler(Looper.getMainLooper()).post(this::finalizarTentativa);
                    }
                }).start();

                return;
            }

            // Liveness only validation
            if (validationMode == ValidationMode.LIVENESS_ONLY) {
                // Reports the server's verdict together with the local average confidence and the
                // captured frame.
                new Thread(() -> {
                    try{
                        if (validationCallback != null) {
                            validationCallback.onLivenessValidating();
                        }

                        Boolean isValid = documentValidator.validateLiveness(getAverageConfidence(), bitmapToUse);
                        if (validationCallback != null) {
                            validationCallback.onValidationComplete(isValid, getAverageConfidence(),
                                    message, bitmapToUse);
                        }
                    } catch(Exception e){
                        logError("Erro na validação de liveness: " + e.getMessage());
                        if (validationCallback != null) {
                            validationCallback.onError(
                                    localizedContext.getString(R.string.validation_failed, "NetworkError")
                            );
                        }
                    } finally {
                        // Libera o guard na thread principal, dona do estado que ele zera
                        new Handler(Looper.getMainLooper()).post(this::finalizarTentativa);
                    }
                }).start();
            }

            // Liveness + Document
            if (validationMode != ValidationMode.LIVENESS_WITH_DOCUMENT) return;

            // Use the move closer bitmap if available, otherwise use the captured face bitmap
            final Bitmap bitmapForDocumentValidation = moveCloserFaceBitmap != null ?
                    moveCloserFaceBitmap : capturedFaceBitmap;
            // This picks the same frame as bitmapToUse: move-closer first, then the captured face.
            if (bitmapForDocumentValidation == null) {
                if (validationCallback != null) {
                    String errorMessage = localizedContext.getString(R.string.validation_failed,
                            "Falha ao capturar imagem do rosto");
                    validationCallback.onValidationComplete(false, getAverageConfidence(), errorMessage, null);
                }
                finalizarTentativa();
                return;
            }

            // Executa validação remota em um thread separado
            new Thread(() -> {
                try {
                    // Notifica que iniciou o envio para validação
                    if (validationCallback != null) {
                        validationCallback.onDocumentValidating();
                    }
                    
                    // Envia imagem para validação remota
                    DocumentValidationResult result =
                            documentValidator.validateDocument(documentInfo, bitmapForDocumentValidation);
                    
                    // Processa resultado
                    if (result == null) {
                        // Trata como falha crítica
                        if (validationCallback != null) {
                            validationCallback.onError(
                                    localizedContext.getString(R.string.validation_failed, "NetworkError")
                            );
                        }
                    } else {
                        // Mensagem de sucesso ou falha baseada no resultado
                        String resultMsg = result.getFacialBiometrics().isAvailable() ?
                                localizedContext.getString(R.string.validation_successful) :
                                localizedContext.getString(R.string.validation_failed, "Documento não validado");
                        
                        // Success is taken from whether facial biometrics are available in the
                        // document result.
                        ValidationResult facialResult = new ValidationResult(
                                result.getFacialBiometrics().isAvailable(),
                                resultMsg,
                                getAverageConfidence(),
                                bitmapForDocumentValidation, // Use o frame da face, não a foto do documento
                                result,
                                null,
                                validationMode
                        );
                        if (validationCallback != null) {
                            validationCallback.onDocumentValidationComplete(facialResult);
                        }
                    }
                } catch (Exception e) {
                    logError("Erro na validação de documento: " + e.getMessage());
                    if (validationCallback != null) {
                        validationCallback.onError(
                                localizedContext.getString(R.string.validation_failed, "NetworkError")
                        );
                    }
                } finally {
                    // Libera o guard após a validação (com ou sem erro), na thread principal
                    new Handler(Looper.getMainLooper()).post(this::finalizarTentativa);
                }
            }).start();

        } catch (Exception e) {
            // Only exceptions thrown before a worker thread starts reach here.
            logError("Erro geral na validação: " + e.getMessage());
            if (validationCallback != null) {
                validationCallback.onError(
                        localizedContext.getString(R.string.validation_failed, "UnknownError")
                );
            }
        }
    }



    /**
     * Adds value to historical list, maintaining maximum size
     */
    private void addToHistory(List<Float> history, float value) {
        // Sliding window of MAX_HISTORY (20) samples, dropping the oldest first.
        if (history.size() >= MAX_HISTORY) {
            history.remove(0);
        }
        history.add(value);
    }

    /**
     * Detects blink using a simplified algorithm
     */
    private boolean detectSimpleBlink() {
        // Needs at least 5 samples per eye. Passes if either eye dropped below 0.2 in any sample
        // still in the window, up to 20 frames back.
        if (leftEyeOpenness.size() < 5 || rightEyeOpenness.size() < 5) return false;

        // Check if either eye has closed according to threshold (< 0.2)
        for (float leftEye : leftEyeOpenness) {
            if (leftEye < 0.2f) {
                return true;  // Challenge passed
            }
        }

        for (float rightEye : rightEyeOpenness) {
            if (rightEye < 0.2f) {
                return true;  // Challenge passed
            }
        }

        return false;
    }

    /**
     * Detects head turn using a simplified algorithm
     */
    private boolean detectSimpleHeadTurn(int direction) {
        // Direction 9 passes on any yaw above +15 in the window, and 6 on any yaw below -15. Yaw
        // the other way, or pitch beyond ±15, counts as an incorrect attempt on every frame while
        // that sample stays in the 20-frame window, so one stray sample can be counted several
        // times. An incorrect frame still returns challengePassed, so a single frame can both
        // count as incorrect and pass.
        if (headYaw.size() < 3 || headPitch.size() < 3) return false;
        
        // Get min/max values from recent history
        float maxYawLimit = -1000;
        float minYawLimit = 1000;
        float maxPitchLimit = -1000;
        float minPitchLimit = 1000;
        
        // Find extremes in yaw movements
        for (float yaw : headYaw) {
            maxYawLimit = Math.max(maxYawLimit, yaw);
            minYawLimit = Math.min(minYawLimit, yaw);
        }
        
        // Find extremes in pitch movements
        for (float pitch : headPitch) {
            maxPitchLimit = Math.max(maxPitchLimit, pitch);
            minPitchLimit = Math.min(minPitchLimit, pitch);
        }
        
        // DIRECTION 9: turn head left (positive yaw)
        // DIRECTION 6: turn head right (negative yaw)
        boolean challengePassed = false;
        
        if (direction == Challenge.DIRECTION_LEFT) {
            // Challenge is considered passed with any significant left movement
            challengePassed = maxYawLimit > 15.0f;
        } else if (direction == Challenge.DIRECTION_RIGHT) {
            // Challenge is considered passed with any significant right movement
            challengePassed = minYawLimit < -15.0f;
        }
        
        // Opposite movement with significant magnitude counts as an incorrect attempt
        boolean oppositeMovementDetected = false;
        if (direction == Challenge.DIRECTION_LEFT && minYawLimit < -15.0f) { // Looking for left, doing right
            oppositeMovementDetected = true;
        } else if (direction == Challenge.DIRECTION_RIGHT && maxYawLimit > 15.0f) { // Looking for right, doing left
            oppositeMovementDetected = true;
        }
        
        // Also check for unintentional up/down movements
        if (maxPitchLimit > 15.0f || minPitchLimit < -15.0f) { 
            oppositeMovementDetected = true;
        }
        
        // Handle incorrect attempts
        if (oppositeMovementDetected) {
            // Reaching MAX_INCORRECT_ATTEMPTS ends the whole validation, not just this challenge.
            incorrectChallengeAttempts++;
            logDebug("Incorrect challenge attempt (opposite or unexpected movement - head turn): " + incorrectChallengeAttempts);
            
            // If max incorrect challenge attempts reached, fail validation
            if (incorrectChallengeAttempts >= MAX_INCORRECT_ATTEMPTS) {
                logDebug("Max incorrect attempts reached for head turn challenge");
                if (validationCallback != null) {
                    validationCallback.onError(localizedContext.getString(R.string.challenge_failed_attempts));
                }
                stopValidation();
            }
        } else if (challengePassed) {
            // The counter resets only on a clean pass with no incorrect movement in the window.
            incorrectChallengeAttempts = 0;  // Reset counter on successful challenge
            lastChallengeCompletionTime = System.currentTimeMillis(); // Update completion time
        }
        
        return challengePassed;

    }

    /**
     * Detects upward head tilt
     */
    private boolean detectHeadTiltUp() {
        // Same rules as the head turn, on pitch instead: passes above +15. Pitch below -15, or yaw
        // beyond ±15, counts as incorrect, and the incorrect count is shared with the other
        // movement challenges.
        if (headPitch.size() < 3 || headYaw.size() < 3) return false;
        
        float maxPitchLimit = -1000;
        float minPitchLimit = 1000;
        float maxYawLimit = -1000;
        float minYawLimit = 1000;
        
        // Find extremes in pitch movements
        for (float pitch : headPitch) {
            maxPitchLimit = Math.max(maxPitchLimit, pitch);
            minPitchLimit = Math.min(minPitchLimit, pitch);
        }
        
        // Find extremes in yaw movements
        for (float yaw : headYaw) {
            maxYawLimit = Math.max(maxYawLimit, yaw);
            minYawLimit = Math.min(minYawLimit, yaw);
        }
        
        // Challenge is considered passed with any significant upward movement
        boolean challengePassed = maxPitchLimit > 15.0f;
        
        // Opposite movement with significant magnitude counts as an incorrect attempt
        boolean oppositeMovementDetected = minPitchLimit < -15.0f; // Looking for up, doing down
        
        // Also check for unintentional left/right movements
        if (maxYawLimit > 15.0f || minYawLimit < -15.0f) { 
            oppositeMovementDetected = true;
        }
        
        // Handle incorrect attempts
        if (oppositeMovementDetected) {
            incorrectChallengeAttempts++;
            logDebug("Incorrect challenge attempt (opposite or unexpected movement - tilt up): " + incorrectChallengeAttempts);
            
            // If max incorrect challenge attempts reached, fail validation
            if (incorrectChallengeAttempts >= MAX_INCORRECT_ATTEMPTS) {
                logDebug("Max incorrect attempts reached for tilt up challenge");
                if (validationCallback != null) {
                    validationCallback.onError(localizedContext.getString(R.string.challenge_failed_attempts));
                }
                stopValidation();
            }
        } else if (challengePassed) {
            incorrectChallengeAttempts = 0;  // Reset counter on successful challenge
            lastChallengeCompletionTime = System.currentTimeMillis();
        }
        
        return challengePassed;
    }

    /**
     * Detects downward head tilt
     */
    private boolean detectHeadTiltDown() {
        // Passes on pitch below -15. Pitch above +15, or yaw beyond ±15, counts as incorrect
        // against the shared counter.
        if (headPitch.size() < 3 || headYaw.size() < 3) return false;
        
        float maxPitchLimit = -1000;
        float minPitchLimit = 1000;
        float maxYawLimit = -1000;
        float minYawLimit = 1000;
        
        // Find extremes in pitch movements
        for (float pitch : headPitch) {
            maxPitchLimit = Math.max(maxPitchLimit, pitch);
            minPitchLimit = Math.min(minPitchLimit, pitch);
        }
        
        // Find extremes in yaw movements
        for (float yaw : headYaw) {
            maxYawLimit = Math.max(maxYawLimit, yaw);
            minYawLimit = Math.min(minYawLimit, yaw);
        }
        
        // Challenge is considered passed with any significant downward movement
        boolean challengePassed = minPitchLimit < -15.0f;
        
        // Opposite movement with significant magnitude counts as an incorrect attempt
        boolean oppositeMovementDetected = maxPitchLimit > 15.0f; // Looking for down, doing up
        
        // Also check for unintentional left/right movements
        if (maxYawLimit > 15.0f || minYawLimit < -15.0f) { 
            oppositeMovementDetected = true;
        }
        
        // Handle incorrect attempts
        if (oppositeMovementDetected) {
            incorrectChallengeAttempts++;
            logDebug("Incorrect challenge attempt (opposite or unexpected movement - tilt down): " + incorrectChallengeAttempts);
            
            // If max incorrect challenge attempts reached, fail validation
            if (incorrectChallengeAttempts >= MAX_INCORRECT_ATTEMPTS) {
                logDebug("Max incorrect attempts reached for tilt down challenge");
                if (validationCallback != null) {
                    validationCallback.onError(localizedContext.getString(R.string.challenge_failed_attempts));
                }
                stopValidation();
            }
        } else if (challengePassed) {
            incorrectChallengeAttempts = 0;  // Reset counter on successful challenge
            lastChallengeCompletionTime = System.currentTimeMillis();
        }
        
        return challengePassed;
    }

    /**
     * Detects approach to camera using a simplified algorithm
     */
    private boolean detectMoveCloser(int imageWidth) {
        // Passes when the widest face in the window exceeds the baseline by 10%. For example, a
        // 200 px baseline needs more than 220 px. Also needs 5 samples and a recorded baseline.
        if (faceWidth.size() < 5 || initialFaceWidth <= 0) return false;
        
        // Calculate maximum face width
        float currentMaxWidth = Collections.max(faceWidth);
        
        // Check if growth is significant compared to initial width (10% increase)
        boolean challengePassed = currentMaxWidth > initialFaceWidth * 1.1f;
        
        if (challengePassed) {
            // The peak becomes the reference move back shrinks from.
            maxFaceWidth = currentMaxWidth;
            logDebug("Move closer challenge passed: face width ratio=" + (currentMaxWidth/imageWidth) +
                    ", initial=" + initialFaceWidth + ", current=" + currentMaxWidth);
        }
        
        return challengePassed;
    }

    /**
     * Detects move back from camera using a simplified algorithm
     */
    private boolean detectMoveBack() {
        // Passes when the narrowest face in the window is under 80% of maxFaceWidth. For example,
        // a 240 px peak needs a width below 192 px. processFace raises maxFaceWidth every frame,
        // so the peak can come from the current window too.
        if (faceWidth.size() < 5 || maxFaceWidth <= 0) return false;
        
        // Calculate minimum face width after approach
        float minRecentWidth = Collections.min(faceWidth);
        
        // Check if there was significant decrease (20% decrease)
        return minRecentWidth < maxFaceWidth * 0.8f;
    }


    /**
     * Handles validation failure
     */
    private void handleFailure(String reason) {
        // Counts toward MAX_FAILED_ATTEMPTS (3). Below the limit, the user gets the reason with
        // the count and the next challenge starts with a fresh timeout. At the limit, the final
        // result is reported through onValidationComplete.
        failedAttempts++;
        errorMessages.add(reason);
        
        logDebug("Failure: " + reason + " (Attempt " + failedAttempts + "/" + MAX_FAILED_ATTEMPTS + ")");
        
        if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            logDebug("Max failures reached, stopping validation");
            // Joined before continuous mode clears the list below.
            String reasons = String.join(", ", errorMessages);
            // Modo contínuo zera as falhas e continua lendo.
            if (modoContinuo) {
                // In continuous mode the counters are cleared and frame processing continues.
                // Otherwise isValidating is cleared and frames are dropped.
                failedAttempts = 0;
                errorMessages.clear();
            } else {
                isValidating = false;
            }
            timeoutHandler.removeCallbacksAndMessages(null);

            if (validationCallback != null) {
                // Use localized string formatting
                String finalMessage = localizedContext.getString(
                        R.string.validation_failed_attempts,
                        MAX_FAILED_ATTEMPTS,
                        reasons);
                validationCallback.onValidationComplete(false, getAverageConfidence(), finalMessage, null);
            }
        } else {
            // Notify of failed attempt and restart challenges
            if (validationCallback != null) {
                String message = localizedContext.getString(
                        R.string.validation_attempt_failed,
                        reason,
                        failedAttempts,
                        MAX_FAILED_ATTEMPTS
                );
                validationCallback.onError(message);

                // Restart challenges
                clearHistories();
                hasRecordedInitialValues = false;
                maxFaceWidth = 0;
                // The restart happens only when a callback is set.
                challengeManager.startNextChallenge();
                validationCallback.onChallengeRequested(challengeManager.getCurrentChallenge());
                startChallengeTimeout();
            }
        }
    }

    /**
     * Clears all history data
     */
    private void clearHistories() {
        leftEyeOpenness.clear();
        rightEyeOpenness.clear();
        headYaw.clear();
        headPitch.clear();
        faceWidth.clear();
        logDebug("Histories cleared");
    }

    /**
     * Gets a textual description of the current state
     */
    private String getStateName(int state) {
        switch (state) {
            case STATE_WAITING_FOR_FACE:
                return "WAITING_FOR_FACE";
            case STATE_POSITIONING_FACE:
                return "POSITIONING_FACE";
            case STATE_CHALLENGES:
                return "CHALLENGES";
            case STATE_FINAL_CAPTURE:
                return "FINAL_CAPTURE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Debug log hook; messages are discarded
     */
    private void logDebug(String message) {
    }

    /**
     * Error log hook; messages are discarded
     */
    private void logError(String message) {
    }

    /**
     * Callback interface for validation events
     */
    public interface ValidationCallback {
        /**
         * Called when a challenge is passed
         * 
         * @param challenge The challenge that was passed
         */
        void onChallengePassed(Challenge challenge);
        
        /**
         * Called when a new challenge is requested
         * 
         * @param challenge The challenge requested
         */
        void onChallengeRequested(Challenge challenge);
        
        /**
         * Called when the face is not detected in the frame
         */
        void onFaceNotDetected();
        
        /**
         * Called when multiple faces are detected in the frame
         */
        void onMultipleFacesDetected();
        
        /**
         * Called when the face is detected outside the oval area
         */
        void onFaceOutsideOval();

        /**
         * Called when validation is complete
         * 
         * @param isValid Whether the validation was successful
         * @param score Final liveness score
         * @param message Explanatory message
         * @param faceBitmap Bitmap of the captured face
         */
        void onValidationComplete(
                boolean isValid, Float score, String message, Bitmap faceBitmap);
                
        /**
         * Called when validation encounters an error
         * 
         * @param message Error message
         */
        void onError(String message);
        
        /**
         * Called when waiting for face detection
         */
        void onWaitingForFace();
        
        /**
         * Called when positioning face in the ideal area
         */
        void onPositioningFace();


        /**
         * Resultado do detector de liveness, para depuração.
         *
         * @param dr Leitura mais recente do rosto feita pelo detector de liveness
         */
        void debugLiveDetector(DetectionResult dr);

        
        /**
         * Called when waiting for final capture after challenges
         */
        void onWaitingForFinalCapture();
        
        /**
         * Called when waiting for user to open eyes
         */
        void onWaitingForOpenEyes();
        
        /**
         * Called when a face is captured successfully
         * 
         * @param bitmap The captured face bitmap
         */
        void onFaceCaptured(Bitmap bitmap);
        
        /**
         * Called when image is being sent for document validation
         */
        void onDocumentValidating();
        
        /**
         * Called when image is being sent for liveness validation
         */
        void onLivenessValidating();
        
        /**
         * Called when document validation is complete.
         * Defaults to forwarding the result to onValidationComplete.
         *
         * @param validationResult Document validation result
         */
        default void onDocumentValidationComplete(ValidationResult validationResult) {
            // Forwards to onValidationComplete by default, so implementers that only handle that
            // method still receive document results.
            onValidationComplete(validationResult.isSuccess(), validationResult.getVivacityConfidence(),
                    validationResult.getMessage(), validationResult.getFaceBitmap());
        }

        /**
         * Called when face match validation is in progress
         */
        void onFaceMatchValidating();

        /**
         * Called when face match validation is complete
         *
         * @param validationResult Face match validation result
         */
        void onFaceMatchComplete(ValidationResult validationResult);

        /**
         * Chamado a cada frame com exatamente um rosto — caixa detectada.
         *
         * @param left   borda esquerda do FRAME da câmera, de 0 a 1 (fração da largura do frame)
         * @param top    borda superior do FRAME da câmera, de 0 a 1 (fração da altura do frame)
         * @param right  borda direita do FRAME da câmera, de 0 a 1 (fração da largura do frame)
         * @param bottom borda inferior do FRAME da câmera, de 0 a 1 (fração da altura do frame)
         *
         * Normalizado pra você multiplicar pela altura/largura da SUA view.
         * O frame da câmera pode não ter a mesma proporção da view.
         *
         * Default no-op.
         */
        default void onFaceBox(float left, float top, float right, float bottom) {
        }

        /** Uma frase por vez do que o SDK precisa antes de validar. */
        default void onDiagnostics(String texto) {
        }
    }
    
    /**
     * Callback interface for authentication events
     */
    public interface AuthCallback {
        void onValidateAuth(boolean valid);
        void onError(String message);
    }

}
