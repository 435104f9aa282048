/*
 * Runs a camera-driven face capture for adding or updating a person. CameraX hands frames to an
 * analyzer on a single-thread executor, where EngineWrapper scores each frame and ML Kit finds
 * faces, and processFaces then drives a three-state machine: waiting, positioning, capturing. Once
 * one face stays inside the guide oval for ten consecutive frames and the average engine
 * confidence reaches the LimiarDeVivacidade threshold, the current frame becomes an upright bitmap
 * and is sent through DocumentValidator's add or update call on a background thread. Results
 * return on the main thread to whichever of the two callbacks the start method set. A cumulative
 * 30 s no-face timer or stopValidation ends a run, and startAuth is what gives DocumentValidator
 * its access token.
 */
package io.dalvero.biometricfacevalidator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;

import androidx.annotation.OptIn;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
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
import io.dalvero.biometricfacevalidator.auth.LimiarDeVivacidade;
import io.dalvero.biometricfacevalidator.engine.EngineWrapper;
import io.dalvero.biometricfacevalidator.model.DetectionResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchApiResponse;
import io.dalvero.biometricfacevalidator.model.FaceMatchManagerConfig;
import io.dalvero.biometricfacevalidator.model.Transaction;
import io.dalvero.biometricfacevalidator.model.ValidationMode;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The ExperimentalGetImage opt-in is needed because the analyzer calls imageProxy.getImage() to
 * build the ML Kit InputImage. State is touched from two threads: analyzer code runs on
 * cameraExecutor, while ML Kit listeners, the timer and result delivery run on the main thread.
 */
@OptIn(markerClass = ExperimentalGetImage.class)
class FaceMatchManagerValidator {

    private static final String TAG = "FaceMatchManagerValidator";
    /**
     * DEBUG gates every logDebug call; while it is true, the positioning path logs several lines
     * on every frame.
     */
    private static final boolean DEBUG = true;

    /**
     * Starts true and is not reassigned in this class, so the mirroring in isFaceWithinOval and
     * applyTransformations always applies.
     */
    private boolean isFrontCamera = true;

    // Estados do processo
    private static final int STATE_WAITING_FOR_FACE = 0;
    private static final int STATE_POSITIONING_FACE = 1;
    /**
     * Once CAPTURING is set, only startValidation moves the state back, because resetValidation is
     * called only from the positioning branch and both face-loss paths skip CAPTURING.
     */
    private static final int STATE_CAPTURING = 2;

    private int currentState = STATE_WAITING_FOR_FACE;
    private int consecutiveFramesWithFaceInPosition = 0;
    /**
     * Any out-of-oval frame in POSITIONING resets the counter, so the face must stay put for ten
     * processed frames in a row. Frames with zero or several faces leave it alone unless the state
     * falls back to WAITING_FOR_FACE.
     */
    private static final int REQUIRED_FRAMES_IN_POSITION = 10;

    private Context context;
    private Context localizedContext;
    private FaceMatchManagerConfig config;
    private FaceMatchManager.FaceMatchManagerCallback callback;

    private ExecutorService cameraExecutor;
    private ProcessCameraProvider cameraProvider;
    private FaceDetector faceDetector;
    private ImageCapture imageCapture;
    private RectF ovalBounds;

    private EngineWrapper engineWrapper;
    /**
     * Running sum and count of EngineWrapper confidences, fed only by frames where the engine
     * reports a face. They span every frame since startValidation or resetValidation, not just the
     * ten in-oval frames, and are written on cameraExecutor but read on the main thread.
     */
    private float totalConfidenceSum = 0;
    private int frameCount = 0;

    private String operationName;
    private String operationDocument;
    private int operationDocumentType;
    private String operationUniqueID;
    private boolean isAddOperation;

    /**
     * Upright copy of the frame that triggered capture; the processUser thread reads it, and
     * startValidation clears it.
     */
    private Bitmap capturedFaceBitmap;
    private AuthProvider authProvider;
    private DocumentValidator documentValidator;
    /**
     * Set only when startAuth succeeds.
     */
    private AccessToken accessToken;

    // Dimensões da preview
    private int previewWidth = 0;
    /**
     * Read from the PreviewView when a run starts; a view that has not been laid out yet reports
     * 0.
     */
    private int previewHeight = 0;
    /**
     * Written by the analyzer on every frame and read by isFaceWithinOval to choose how image axes
     * map to the oval.
     */
    private int cameraRotation = 0;

    // Controle de estado
    private boolean isValidating = false;
    /**
     * Time of the last frame with exactly one face; processFaces compares it with
     * FACE_LOSS_TIMEOUT_MS to fall back to WAITING_FOR_FACE.
     */
    private long lastFaceDetectionTime = 0;
    private static final long FACE_LOSS_TIMEOUT_MS = 3000;

    private String uuid = null;
    private String apiUrl = null;

    /**
     * Counts frames that reach processFaces and is used only to sample logs every
     * LOG_EVERY_N_FRAMES frames, here and in isFaceWithinOval.
     */
    private int frameCounter = 0;
    private static final int LOG_EVERY_N_FRAMES = 30;
    private boolean lastFaceInsideStatus = false;
    /**
     * Reset by any single-face frame and raised by both empty and multi-face frames, so
     * handleNoFace runs when an empty frame arrives with the run of non-single frames at five or
     * more.
     */
    private int framesWithoutFace = 0;
    private static final int MAX_FRAMES_WITHOUT_FACE = 5;

    // Interface para operações
    public interface OperationCallback {
        /**
         * Every method of this interface is invoked on the main thread, and onWaitingForFace can
         * arrive several times in the same run.
         */
        void onWaitingForFace();
        void onPositioningFace();
        /**
         * Sent on every POSITIONING frame where the face misses the shrunken ellipse or is too
         * close, not only when the face first leaves.
         */
        void onFaceOutsideOval() ;
        void onCapturingFace();
        void onProcessingUser();
        void onUserAdded(Transaction transaction, String uniqueId);
        void onUserUpdated(Transaction transaction);
        /**
         * Only the detection timeout also stops the run. Multi-face frames raise this on every
         * frame, and an anti-spoofing failure is followed by onWaitingForFace.
         */
        void onError(String error);
    }

    /**
     * startOperation sets it and clears callback, while startAddUser and startEditUser do the
     * reverse, so only one of the two result paths is active per run.
     */
    private OperationCallback operationCallback;
    private Handler timeoutHandler;
    private boolean isFaceDetectionTimerRunning = false;
    private long faceDetectionStartTime = 0;
    /**
     * Holds no-single-face time summed across pauses within one run. Only startValidation resets
     * it, so the 30 s limit counts total time, not one unbroken stretch.
     */
    private long faceDetectionElapsedTime = 0;
    private static final long FACE_DETECTION_TIMEOUT_MS = 30000; // 30 segundos em milissegundos

    /**
     * Builds one ML Kit detector in accurate mode with all landmarks, classification and tracking,
     * and a minimum face size of 10% of the image. The EngineWrapper receives the app's
     * AssetManager and is initialised here, once per instance.
     */
    FaceMatchManagerValidator(Context context, FaceMatchManagerConfig config) {
        this.context = context;
        this.config = config;
        this.cameraExecutor = Executors.newSingleThreadExecutor();
        this.localizedContext = LocaleHelper.setLocale(context, config.getLocale());

        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.10f)
                .enableTracking()
                .build();

        this.faceDetector = FaceDetection.getClient(options);
        this.authProvider = new AuthProvider(context);
        this.documentValidator = new DocumentValidator(context);
        this.timeoutHandler = new Handler(Looper.getMainLooper());

        // Configurar parâmetros
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();

        // A missing or empty uuid or apiUrl leaves the providers unconfigured, and startAuth then
        // refuses to run.
        if (uuid != null && !uuid.isEmpty()) {
            authProvider.setUuid(uuid);
        }

        if (apiUrl != null && !apiUrl.isEmpty()) {
            authProvider.setApiUrl(apiUrl);
            documentValidator.setApiUrl(apiUrl);
        }

        this.engineWrapper = new EngineWrapper(context.getAssets());
        this.engineWrapper.init();
    }

    /**
     * Result-only path: operationCallback is cleared, so no progress events are sent and only the
     * final success or error reaches the given callback.
     */
    void startAddUser(String document, String name, int documentType, PreviewView previewView,
                      LifecycleOwner lifecycleOwner, FaceMatchManager.FaceMatchManagerCallback callback) {
        this.operationDocument = document;
        this.operationName = name;
        this.operationDocumentType = documentType;
        this.isAddOperation = true;
        this.callback = callback;
        this.operationCallback = null;
        startValidation(previewView, lifecycleOwner);
    }

    /**
     * Same as startAddUser but runs the update call. operationUniqueID is not set here, so it
     * keeps whatever an earlier startOperation stored.
     */
    void startEditUser(String document, String name, int documentType, PreviewView previewView,
                       LifecycleOwner lifecycleOwner, FaceMatchManager.FaceMatchManagerCallback callback) {
        this.operationDocument = document;
        this.operationName = name;
        this.operationDocumentType = documentType;
        this.isAddOperation = false;
        this.callback = callback;
        this.operationCallback = null;
        startValidation(previewView, lifecycleOwner);
    }

    /**
     * Fails at once through onAuthError when uuid or apiUrl was not configured; otherwise runs
     * AuthProvider in FACE_MATCH mode.
     */
    void startAuth(final AuthCallback authCallback) {
        if (authProvider == null || uuid == null || uuid.isEmpty() || apiUrl == null || apiUrl.isEmpty()) {
            authCallback.onAuthError("Parametros obrigatorios uuid e apiUrl");
            return;
        }

        authProvider.setValidationMode(ValidationMode.FACE_MATCH);
        authProvider.startAuth(new AuthProvider.AuthCallback() {
            @Override
            public void onValidationSuccess(AccessToken token) {
                accessToken = token;
                // On success the API URL is applied again from config together with the token, on
                // the same documentValidator that processUser later uses for add and update.
                documentValidator.setApiUrl(config.getApiUrl());
                documentValidator.setAccessToken(accessToken.getAccessToken());
                authCallback.onAuthSuccess();
            }

            @Override
            public void onValidationError(String error) {
                authCallback.onAuthError("Authentication failed: " + error);
            }
        });
    }

    /**
     * Progress-event path: the caller's OperationCallback receives every state change, and
     * callback is cleared so processUser reports only through it. uniqueID is used only by the
     * update call.
     */
    void startOperation(String uniqueID, String document, String name, int documentType, boolean isAddOperation,
                        PreviewView previewView, LifecycleOwner lifecycleOwner, OperationCallback callback) {
        this.operationDocument = document;
        this.operationDocumentType = documentType;
        this.operationName = name;
        this.operationUniqueID = uniqueID;
        this.isAddOperation = isAddOperation;
        this.operationCallback = callback;
        this.callback = null;
        startValidation(previewView, lifecycleOwner);
    }

    /**
     * Clearing operationCallback after stopping makes a processUser thread that is still running
     * drop its result, since its main-thread post returns when the callback is null.
     */
    void stopOperation() {
        stopValidation();
        this.operationCallback = null;
    }

    /**
     * Can be called at any time, since isFaceWithinOval reads the field on each frame; while it is
     * null, every face counts as inside.
     */
    void setOvalBounds(RectF bounds) {
        this.ovalBounds = bounds;
        logDebug("Oval bounds set: " + bounds);
    }

    /**
     * Stopping first unbinds any earlier use cases and cancels the timer, so a start during
     * another run begins again from WAITING_FOR_FACE with every counter zeroed.
     */
    private void startValidation(PreviewView previewView, final LifecycleOwner lifecycleOwner) {
        stopValidation();

        // stop() shuts the executor down, so this recreates it and lets the same instance be
        // started again.
        if (cameraExecutor == null || cameraExecutor.isShutdown()) {
            cameraExecutor = Executors.newSingleThreadExecutor();
        }

        isValidating = true;
        currentState = STATE_WAITING_FOR_FACE;
        consecutiveFramesWithFaceInPosition = 0;
        capturedFaceBitmap = null;
        totalConfidenceSum = 0;
        frameCount = 0;
        framesWithoutFace = 0;
        frameCounter = 0;
        lastFaceDetectionTime = System.currentTimeMillis();

        // The no-face total restarts at zero for each run.
        faceDetectionElapsedTime = 0;
        isFaceDetectionTimerRunning = false;

        if (previewView != null) {
            previewWidth = previewView.getWidth();
            previewHeight = previewView.getHeight();
            logDebug("Preview dimensions: " + previewWidth + "x" + previewHeight);
        }

        startCamera(previewView, lifecycleOwner);
    }

    /**
     * Gets the process-wide camera provider asynchronously; the listener runs on the main
     * executor.
     */
    private void startCamera(PreviewView previewView, final LifecycleOwner lifecycleOwner) {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(context);

        cameraProviderFuture.addListener(() -> {
            try {
                // The listener runs only after the future completes, so get() returns at once or
                // throws the failure caught below.
                cameraProvider = cameraProviderFuture.get();

                // Binding and the first onWaitingForFace run on the main thread 500 ms after the
                // provider is ready, unless stopValidation ran in between. onWaitingForFace is sent
                // even if binding reported an error.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!isValidating) {
                        return;
                    }
                    bindCameraUseCases(previewView, lifecycleOwner);

                    if (operationCallback != null) {
                        operationCallback.onWaitingForFace();
                    }
                }, 500L);

            } catch (Exception e) {
                Log.e(TAG, "Camera initialization failed", e);
                if (operationCallback != null) {
                    operationCallback.onError("Failed to initialize camera: " + e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Runs on the main thread from the delayed post in startCamera. Preview, still capture and
     * analysis all target 640x480 on the default front camera; the captured face comes from the
     * analysis frame through captureFace.
     */
    private void bindCameraUseCases(PreviewView previewView, LifecycleOwner lifecycleOwner) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        imageCapture = new ImageCapture.Builder()
                .setTargetResolution(new Size(640, 480))
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        // KEEP_ONLY_LATEST drops frames that arrive while one is still open. Because each proxy is
        // closed only when ML Kit finishes, at most one frame is in flight and stale frames are
        // skipped.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(640, 480))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Runs on cameraExecutor. Each early return closes the proxy itself, because CameraX
        // delivers no further frames until the current one is closed.
        imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
            if (!isValidating) {
                imageProxy.close();
                return;
            }

            if (imageProxy.getImage() == null) {
                imageProxy.close();
                return;
            }

            // Stored for isFaceWithinOval, which runs later on the main thread for this same
            // frame.
            cameraRotation = imageProxy.getImageInfo().getRotationDegrees();
            InputImage image = InputImage.fromMediaImage(imageProxy.getImage(), cameraRotation);

            // EngineWrapper scores the frame synchronously on the executor thread before ML Kit is
            // asked, and its confidence counts toward the average only when it reports a face.
            byte[] nv21 = FaceBiometricValidator.imageProxyToNV21(imageProxy);
            DetectionResult result = engineWrapper.detect(nv21, imageProxy.getWidth(), imageProxy.getHeight(), 7);

            if (result.getHasFace()) {
                addConfidenceScore(result.getConfidence());
            }

            // ML Kit task listeners registered without an executor run on the main thread. The
            // complete listener, registered last, releases the proxy on both success and failure
            // after processFaces and captureFace have read its planes.
            faceDetector.process(image)
                    .addOnSuccessListener(faces -> processFaces(faces, imageProxy))
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Face detection failed", e);
                        if (operationCallback != null) {
                            operationCallback.onError("Face detection failed: " + e.getMessage());
                        }
                    })
                    .addOnCompleteListener(task -> imageProxy.close());
        });

        // Only the front camera is selected, which matches isFrontCamera.
        CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

        try {
            // unbindAll removes use cases left from an earlier run before the new three are bound
            // to the lifecycle.
            cameraProvider.unbindAll();
            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis, imageCapture);
            logDebug("Camera bound to lifecycle successfully");
        } catch (Exception e) {
            Log.e(TAG, "Use case binding failed", e);
            if (operationCallback != null) {
                operationCallback.onError("Camera binding failed: " + e.getMessage());
            }
        }
    }

    /**
     * Called on the main thread once per analysed frame. A frame with exactly one face advances
     * the state machine; zero or several faces pause progress, run the cumulative timer and may
     * drop the state back to WAITING_FOR_FACE.
     */
    private void processFaces(List<Face> faces, ImageProxy imageProxy) {
        frameCounter++;

        if (frameCounter % LOG_EVERY_N_FRAMES == 0) {
            logDebug("Processing frame " + frameCounter + ", faces detected: " + faces.size() +
                    ", state: " + getStateName(currentState));
        }

        if (faces.size() == 1) {
            Face face = faces.get(0);

            // A single face pauses the cumulative no-face timer and adds the time since its last
            // tick to the total.
            stopFaceDetectionTimer();

            lastFaceDetectionTime = System.currentTimeMillis();
            framesWithoutFace = 0;

            logDebug("Face detected in state: " + getStateName(currentState));

            switch (currentState) {
                // The first single-face frame only switches state and the oval test starts on the
                // next frame, so capture needs at least eleven single-face frames.
                case STATE_WAITING_FOR_FACE:
                    logDebug("Transitioning from WAITING_FOR_FACE to POSITIONING_FACE");
                    currentState = STATE_POSITIONING_FACE;
                    if (operationCallback != null) {
                        operationCallback.onPositioningFace();
                    }
                    break;

                case STATE_POSITIONING_FACE:
                    boolean isInOval = isFaceWithinOval(face, imageProxy, ovalBounds);

                    logDebug("Face in oval: " + isInOval + ", consecutive frames: " + consecutiveFramesWithFaceInPosition);

                    if (isInOval) {
                        consecutiveFramesWithFaceInPosition++;
                        logDebug("Face in oval, consecutive frames: " + consecutiveFramesWithFaceInPosition +
                                "/" + REQUIRED_FRAMES_IN_POSITION);

                        // Example: ten in-oval frames in a row reach 10/10 on the tenth, while an
                        // out-of-oval frame at 7/10 sends the count back to 0.
                        if (consecutiveFramesWithFaceInPosition >= REQUIRED_FRAMES_IN_POSITION) {
                            // Example: twelve engine-positive frames summing 10.2 give 0.85, which
                            // passes a threshold of 0.8 and fails one of 0.9.
                            float avgConfidence = getAverageConfidence();
                            // The threshold is read again on each check, using the base context.
                            float threshold = LimiarDeVivacidade.atual(context);

                            logDebug("Checking anti-spoofing: confidence=" + avgConfidence +
                                    ", threshold=" + threshold);

                            if (avgConfidence >= threshold) {
                                logDebug("Anti-spoofing passed, capturing face");
                                // captureFace converts this same proxy, which is still open at
                                // this point.
                                captureFace(imageProxy);
                            } else {
                                logDebug("Anti-spoofing failed: " + avgConfidence + " < " + threshold);
                                if (operationCallback != null) {
                                    operationCallback.onError("Anti-spoofing validation failed. Please try again.");
                                }
                                // Resetting clears the confidence sum, so the next attempt is
                                // scored only on new frames.
                                resetValidation();
                            }
                        }
                    } else {
                        consecutiveFramesWithFaceInPosition = 0;
                        if (operationCallback != null) {
                            operationCallback.onFaceOutsideOval();
                        }

                        logDebug("Face outside oval, resetting counter");
                    }
                    break;

                default:
                    break;
            }

        } else {

            // Does nothing while the timer already runs; after a single-face frame has paused it,
            // this resumes the cumulative count.
            startFaceDetectionTimer();

            framesWithoutFace++;

            // Nenhum rosto ou múltiplos rostos
            if (faces.isEmpty()) {

                // Example: three multi-face frames followed by two empty ones reach 5 and call
                // handleNoFace.
                if (framesWithoutFace >= MAX_FRAMES_WITHOUT_FACE) {
                    logDebug("No faces detected for " + framesWithoutFace + " consecutive frames");
                    handleNoFace();
                }
            } else {
                // Each multi-face frame sends onError again. The state and the in-oval counter are
                // kept, and only the 3 s loss check below may reset them.
                logDebug("Multiple faces detected: " + faces.size());
                if (operationCallback != null) {
                    operationCallback.onError("Multiple faces detected. Please ensure only one person is in frame.");
                }

                // Não resetar imediatamente - aguardar um pouco para o usuário ajustar
            }

            // Voltar a aguardar rosto se ele sumiu por tempo demais
            long currentTime = System.currentTimeMillis();
            // lastFaceDetectionTime is seeded in startValidation, which gives a 3 s grace before
            // the first face. This check can fire on every frame once the limit passes, repeating
            // onWaitingForFace. It leaves CAPTURING alone, so a face lost while the add or update
            // request runs does not lead to a second capture.
            if (currentState != STATE_CAPTURING && currentTime - lastFaceDetectionTime > FACE_LOSS_TIMEOUT_MS) {
                logDebug("Face lost for too long: " + (currentTime - lastFaceDetectionTime) + "ms");
                currentState = STATE_WAITING_FOR_FACE;
                consecutiveFramesWithFaceInPosition = 0;
                if (operationCallback != null) {
                    operationCallback.onWaitingForFace();
                }
            }
        }
    }

    /**
     * Called from processFaces once the run of non-single frames reaches MAX_FRAMES_WITHOUT_FACE
     * on an empty frame, and again on each empty frame after that.
     */
    private void handleNoFace() {
        logDebug("No face detected, current state: " + getStateName(currentState));

        // The callback fires only on an actual transition, so staying in WAITING_FOR_FACE makes no
        // repeated calls. CAPTURING is kept: its request is already running.
        if (currentState != STATE_WAITING_FOR_FACE && currentState != STATE_CAPTURING) {
            currentState = STATE_WAITING_FOR_FACE;
            consecutiveFramesWithFaceInPosition = 0;
            if (operationCallback != null) {
                operationCallback.onWaitingForFace();
            }
        }
    }

    /**
     * Verifica se o rosto está posicionado dentro do oval guia.
     * Considera orientação da câmera e espelhamento.
     */
    private boolean isFaceWithinOval(Face face, ImageProxy imageProxy, RectF ovalBounds) {
        // A missing oval turns the position check off, so positioning passes on the frame count
        // alone.
        if (ovalBounds == null) {
            logDebug("No oval bounds set, considering face within bounds");
            return true;
        }

        // A null face also counts as inside.
        if (face == null || ovalBounds == null) return true;

        // Obter bounding box do rosto (coordenadas da imagem original)
        Rect box = face.getBoundingBox();
        // Raw buffer size, before rotation.
        int imageWidth = imageProxy.getWidth();
        int imageHeight = imageProxy.getHeight();
        float viewWidth = ovalBounds.width();
        float viewHeight = ovalBounds.height();

        // Calcular centro do rosto na imagem original (antes de transformações)
        float faceCenterX = box.centerX();
        float faceCenterY = box.centerY();

        // Aplicar transformações de rotação baseadas na orientação
        float scaleX, scaleY;
        // The view size used for scaling is the oval's own size, not the preview's, and the result
        // is offset by the oval's top-left corner. The face centre is mapped into the oval's box
        // as if the whole image filled it. ML Kit reports the face in the upright image, so at 90
        // or 270 degrees only the axes' lengths are swapped.
        // Example: a 640x480 image at 270 with a 400x600 oval gives scaleX = 400/480 ≈ 0.833 and
        // scaleY = 600/640 = 0.9375.
        if (cameraRotation == 90 || cameraRotation == 270) {
            // Em orientação portrait, a imagem está rotacionada
            scaleX = viewWidth / imageHeight;
            scaleY = viewHeight / imageWidth;
        } else {
            // Orientação landscape
            scaleX = viewWidth / imageWidth;
            scaleY = viewHeight / imageHeight;
        }

        // Aplicar espelhamento horizontal se for câmera frontal
        // Câmeras frontais geralmente espelham a imagem
        if (isFrontCamera) {
            // The upright image is imageHeight wide at 90 and 270 degrees.
            faceCenterX = (cameraRotation == 90 || cameraRotation == 270 ? imageHeight : imageWidth) - faceCenterX;
        }

        // Converter coordenadas da imagem para coordenadas da view
        float viewFaceCenterX = faceCenterX * scaleX;
        float viewFaceCenterY = faceCenterY * scaleY;

        // Adicionar offset do oval na view
        viewFaceCenterX += ovalBounds.left;
        viewFaceCenterY += ovalBounds.top;

        // Calcular centro e raios do oval
        float ovalCenterX = ovalBounds.centerX();
        float ovalCenterY = ovalBounds.centerY();
        float ovalRadiusX = ovalBounds.width() / 2f;
        float ovalRadiusY = ovalBounds.height() / 2f;

        // Verificar se o rosto está dentro do oval usando equação da elipse
        // (x - cx)²/a² + (y - cy)²/b² <= 1
        float normalizedX = (viewFaceCenterX - ovalCenterX) / (ovalRadiusX * 0.8f);
        float normalizedY = (viewFaceCenterY - ovalCenterY) / (ovalRadiusY * 0.8f);

        // Logs are sampled with the shared frame counter, so the details appear once every 30
        // frames.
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

        boolean isInside = (normalizedX * normalizedX + normalizedY * normalizedY) <= 1.0f;

        // Verificação adicional para distância segura
        if (isInside && currentState == STATE_POSITIONING_FACE) {
            float faceWidth = box.width();
            // The ratio uses the raw buffer width even when the frame is rotated. Example: a 420
            // px wide box in a 640-wide buffer gives 0.656, over the 0.65 limit, so the frame
            // counts as outside and resets the consecutive counter.
            float faceWidthRatio = faceWidth / imageWidth;

            // Se o rosto está muito perto (passando para captura), ser mais restritivo
            if (faceWidthRatio > MAX_FACE_WIDTH_FOR_INITIAL_POSITIONING) {
                logDebug("Face too close for initial positioning: " + faceWidthRatio + " > " + MAX_FACE_WIDTH_FOR_INITIAL_POSITIONING);
                // This early return skips the status-change log below.
                return false;
            }
        }


        // Log de mudança de status do oval
        if (isInside != lastFaceInsideStatus) {
            logDebug("Face inside oval status changed: " + isInside);
            lastFaceInsideStatus = isInside;
        }

        return isInside;
    }

    /**
     * Called on the analyzer thread for each frame where the engine reports a face.
     */
    private void addConfidenceScore(float score) {
        totalConfidenceSum += score;
        frameCount++;
    }

    /**
     * With no engine-positive frames the average is 0, which fails any positive threshold.
     */
    private float getAverageConfidence() {
        return frameCount == 0 ? 0f : totalConfidenceSum / frameCount;
    }

    /**
     * Used only after anti-spoofing fails. Zeroes every per-attempt counter, including the log
     * sampler, returns to WAITING_FOR_FACE and notifies the operation callback; the cumulative
     * no-face time is kept.
     */
    private void resetValidation() {
        totalConfidenceSum = 0;
        frameCount = 0;
        frameCounter = 0;
        framesWithoutFace = 0;
        consecutiveFramesWithFaceInPosition = 0;
        currentState = STATE_WAITING_FOR_FACE;
        if (operationCallback != null) {
            operationCallback.onWaitingForFace();
        }
    }

    /**
     * Enters CAPTURING first, so frames processed later take the default branch and cannot start a
     * second capture. When the bitmap is null it reports an error, and the state stays CAPTURING.
     */
    private void captureFace(ImageProxy imageProxy) {
        currentState = STATE_CAPTURING;

        if (operationCallback != null) {
            operationCallback.onCapturingFace();
        }

        // Runs synchronously on the main thread, converting pixel by pixel while the proxy is
        // still open.
        capturedFaceBitmap = imageProxyToBitmap(imageProxy);

        if (capturedFaceBitmap != null) {
            processUser();
        } else if (operationCallback != null) {
            operationCallback.onError("Failed to capture face image");
        }
    }

    /**
     * Returns the input unchanged when there is neither rotation nor mirroring; otherwise it
     * rotates, then flips horizontally in the rotated frame, building one new bitmap.
     */
    private Bitmap applyTransformations(Bitmap bitmap, int rotationDegrees) {
        try {
            if (rotationDegrees == 0 && !isFrontCamera) {
                return bitmap;
            }

            Matrix matrix = new Matrix();

            if (rotationDegrees != 0) {
                matrix.postRotate(rotationDegrees);
            }

            if (isFrontCamera) {
                matrix.postScale(-1f, 1f);
            }

            // Filtering smooths the resampled result. On success the input bitmap is recycled, so
            // callers must use only the returned one.
            Bitmap transformedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            bitmap.recycle();

            return transformedBitmap;

        } catch (Exception e) {
            logError("Error applying transformations: " + e.getMessage());
            // On failure the input is returned as it was, not recycled.
            return bitmap;
        }
    }

    /**
     * Sends onProcessingUser and then makes the add or update call on a new plain thread, because
     * the call returns its response directly. The outcome is posted back to the main looper.
     */
    private void processUser() {
        if (operationCallback != null) {
            operationCallback.onProcessingUser();
        }

        new Thread(() -> {
            try {
                final Transaction finalTransaction;
                String uniqueId = null;

                if (isAddOperation) {
                    FaceMatchApiResponse response = documentValidator.addUser(
                            operationDocument, operationName, operationDocumentType, capturedFaceBitmap);

                    // The API's own status is replaced: success becomes 200 with a fixed message,
                    // and anything else becomes 400 with the API message, or with a fixed fallback
                    // when the response or its transaction is null.
                    Transaction transaction = response != null ? response.getTransaction() : null;
                    if (transaction != null && transaction.isSuccess()) {
                        finalTransaction = new Transaction(200, "Person added successfully", true);
                        // Only a successful add yields a unique ID; updates report null.
                        uniqueId = response.getUniqueID();
                    } else {
                        String errorMsg = transaction != null ? transaction.getMessage() : "Add person failed";
                        finalTransaction = new Transaction(400, errorMsg, false);
                    }
                } else {
                    FaceMatchApiResponse response = documentValidator.updateUser(
                            operationUniqueID, operationDocument, operationName, operationDocumentType, capturedFaceBitmap);

                    Transaction transaction = response != null ? response.getTransaction() : null;
                    if (transaction != null && transaction.isSuccess()) {
                        finalTransaction = new Transaction(200, "Person updated successfully", true);
                    } else {
                        String errorMsg = transaction != null ? transaction.getMessage() : "Update person failed";
                        finalTransaction = new Transaction(400, errorMsg, false);
                    }
                }

                // uniqueId is reassigned in the branches above, so the lambda needs a final copy.
                final String idCriado = uniqueId;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // startAddUser and startEditUser hand the result to the callback given there.
                    if (callback != null) {
                        if (finalTransaction.isSuccess()) {
                            callback.onSuccess(finalTransaction, idCriado);
                        } else {
                            callback.onError(finalTransaction.getMessage());
                        }
                    }
                    // A operação pode ter sido encerrada enquanto o processamento ocorria
                    if (operationCallback == null) {
                        return;
                    }
                    if (finalTransaction != null && finalTransaction.isSuccess()) {
                        // isAddOperation is read when the post runs, so it reflects whichever
                        // operation is set at that moment.
                        if (isAddOperation) {
                            operationCallback.onUserAdded(finalTransaction, idCriado);
                        } else {
                            operationCallback.onUserUpdated(finalTransaction);
                        }
                    } else {
                        String error = finalTransaction != null ? finalTransaction.getMessage() : "Operation failed";
                        operationCallback.onError(error);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "User processing failed", e);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (callback != null) {
                        callback.onError("Processing failed: " + e.getMessage());
                    }
                    if (operationCallback != null) {
                        operationCallback.onError("Processing failed: " + e.getMessage());
                    }
                });
            }
        }).start();
    }

    /**
     * Marks the run inactive so the analyzer and the delayed bind return early, pauses the no-face
     * timer and unbinds the camera. It keeps cameraExecutor and does not interrupt a processUser
     * thread that is already running.
     */
    void stopValidation() {

        isValidating = false;

        stopFaceDetectionTimer();

        // Clears every message on timeoutHandler, including a pending timer tick. The delayed bind
        // in startCamera uses its own Handler and is stopped only by the isValidating check.
        timeoutHandler.removeCallbacksAndMessages(null);

        try {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping validation", e);
        }
    }

    private void logError(String message) {
        Log.e(TAG, message);
    }

    private void logDebug(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    private String getStateName(int state) {
        switch (state) {
            case STATE_WAITING_FOR_FACE: return "WAITING_FOR_FACE";
            case STATE_POSITIONING_FACE: return "POSITIONING_FACE";
            case STATE_CAPTURING: return "CAPTURING";
            default: return "UNKNOWN";
        }
    }

    /**
     * Full shutdown: also shuts down the executor, which startValidation recreates if the instance
     * is started again.
     */
    void stop() {
        stopValidation();
        if (cameraExecutor != null && !cameraExecutor.isShutdown()) {
            cameraExecutor.shutdown();
        }
    }

    public interface AuthCallback {
        void onAuthSuccess();
        void onAuthError(String error);
    }



    /**
     * Largest face-box width allowed while positioning, as a fraction of the raw image width; a
     * wider face counts as outside the oval.
     */
    private static final float MAX_FACE_WIDTH_FOR_INITIAL_POSITIONING = 0.65f;  // Rosto não pode estar muito grande



    /**
     * Converte ImageProxy para Bitmap
     */
    private Bitmap imageProxyToBitmap(ImageProxy imageProxy) {
        // Only YUV_420_888 frames are converted, and other formats give null, which captureFace
        // reports as an error. The result is rotated upright but not mirrored.
        try {
            // Primeiro, converter para Bitmap sem rotação
            Bitmap rawBitmap = null;

            if (imageProxy.getFormat() == ImageFormat.YUV_420_888) {
                rawBitmap = yuv420ToBitmapSimple(imageProxy);
            } else {
                logError("Unsupported image format: " + imageProxy.getFormat());
                return null;
            }

            if (rawBitmap == null) {
                return null;
            }

            // Aplicar rotação se necessário
            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
            // Uses the frame's own rotation and recycles the raw bitmap once the rotated copy
            // exists. Example: a 640x480 frame at 270 degrees becomes 480x640.
            if (rotationDegrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationDegrees);

                Bitmap rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0,
                        rawBitmap.getWidth(), rawBitmap.getHeight(),
                        matrix, true);
                rawBitmap.recycle();
                return rotatedBitmap;
            }
            return rawBitmap;

        } catch (Exception e) {
            logError("Error in imageProxyToBitmap: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converte YUV420 para Bitmap - Método simples sem RenderScript
     */
    private Bitmap yuv420ToBitmapSimple(ImageProxy imageProxy) {
        // Reads each pixel's luma and one chroma sample shared by a 2x2 block, then converts with
        // the JFIF full-range YCbCr coefficients into one ARGB_8888 bitmap of the frame's width
        // and height.
        try {
            ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
            ImageProxy.PlaneProxy planeY = planes[0];
            ImageProxy.PlaneProxy planeU = planes[1];
            ImageProxy.PlaneProxy planeV = planes[2];

            int width = imageProxy.getWidth();
            int height = imageProxy.getHeight();

            ByteBuffer bufferY = planeY.getBuffer();
            ByteBuffer bufferU = planeU.getBuffer();
            ByteBuffer bufferV = planeV.getBuffer();

            int rowStrideY = planeY.getRowStride();
            int rowStrideU = planeU.getRowStride();
            int pixelStrideU = planeU.getPixelStride();

            // Criar array RGB
            int[] rgbArray = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The luma index assumes one byte per pixel and uses only the row stride to
                    // skip padding.
                    int yIndex = y * rowStrideY + x;
                    // U and V share one index built from the U plane's strides. Example: pixel (5,
                    // 3) with row stride 320 and pixel stride 2 reads index 1 × 320 + 2 × 2 = 324.
                    int uvIndex = (y / 2) * rowStrideU + (x / 2) * pixelStrideU;

                    int yValue = bufferY.get(yIndex) & 0xFF;
                    int uValue = (bufferU.get(uvIndex) & 0xFF) - 128;
                    int vValue = (bufferV.get(uvIndex) & 0xFF) - 128;

                    // Conversão YUV para RGB
                    int r = (int)(yValue + 1.402 * vValue);
                    int g = (int)(yValue - 0.344 * uValue - 0.714 * vValue);
                    int b = (int)(yValue + 1.772 * uValue);

                    // Clamp values
                    r = Math.max(0, Math.min(255, r));
                    g = Math.max(0, Math.min(255, g));
                    b = Math.max(0, Math.min(255, b));

                    rgbArray[y * width + x] = Color.rgb(r, g, b);
                }
            }

            return Bitmap.createBitmap(rgbArray, width, height, Bitmap.Config.ARGB_8888);

        } catch (Exception e) {
            logError("Error in yuv420ToBitmapSimple: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Arms a check on timeoutHandler that repeats once a second; the flag stops repeated calls
     * from stacking extra chains.
     */
    private void startFaceDetectionTimer() {
        if (!isFaceDetectionTimerRunning) {
            faceDetectionStartTime = System.currentTimeMillis();
            isFaceDetectionTimerRunning = true;

            // Iniciar o timer com checagens a cada 1 segundo
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again because a tick can run after the timer was paused
                    // in the same main-thread turn.
                    if (!isFaceDetectionTimerRunning) {
                        return; // Timer foi parado, não reagendar
                    }

                    // Calcular tempo decorrido
                    long currentTime = System.currentTimeMillis();
                    // Each tick adds the time since the last tick or resume. Example: 12 s without
                    // a face, then a face, then 18 s more without one reaches 30 s and ends the
                    // run.
                    faceDetectionElapsedTime += (currentTime - faceDetectionStartTime);
                    faceDetectionStartTime = currentTime;

                    // Verificar se atingiu o timeout
                    if (faceDetectionElapsedTime >= FACE_DETECTION_TIMEOUT_MS) {
                        // Timeout atingido, encerrar a validação
                        logDebug("Face detection timeout reached");
                        if (operationCallback != null) {
                            operationCallback.onError("Timeout na detecção de rosto");
                        }
                        // stopValidation also cancels this chain, so nothing is rescheduled after
                        // the timeout.
                        stopValidation();

                    } else {
                        // Reagendar para continuar a contagem
                        timeoutHandler.postDelayed(this, 1000); // Verificar a cada 1 segundo
                    }
                }
            }, 1000); // Primeira checagem após 1 segundo
        }
    }

    /**
     * Pausing adds the partial interval since the last tick, so no time is lost: a face 0.4 s
     * after a tick that left the total at 5.0 s brings it to 5.4 s.
     */
    private void stopFaceDetectionTimer() {
        if (isFaceDetectionTimerRunning) {
            // Calcular tempo decorrido até agora
            long currentTime = System.currentTimeMillis();
            faceDetectionElapsedTime += (currentTime - faceDetectionStartTime);

            // Parar o timer
            isFaceDetectionTimerRunning = false;
            // Removing all callbacks cancels the pending tick; nothing else in this class posts to
            // timeoutHandler.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

}
