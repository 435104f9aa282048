package io.dalvero.biometricfacevalidator.acesso;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import io.dalvero.biometricfacevalidator.BiometricValidationLauncher;
import io.dalvero.biometricfacevalidator.FaceBiometricConfig;
import io.dalvero.biometricfacevalidator.FaceBiometricValidator;
import io.dalvero.biometricfacevalidator.auth.AccessPolicy;
import io.dalvero.biometricfacevalidator.auth.AccessToken;
import io.dalvero.biometricfacevalidator.auth.AuthProvider;
import io.dalvero.biometricfacevalidator.auth.TerminalCredential;
import io.dalvero.biometricfacevalidator.crypto.SessionCrypto;
import io.dalvero.biometricfacevalidator.model.Challenge;
import io.dalvero.biometricfacevalidator.model.DetectionResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchConfig;
import io.dalvero.biometricfacevalidator.model.FaceMatchResult;
import io.dalvero.biometricfacevalidator.model.ValidationMode;
import io.dalvero.biometricfacevalidator.model.ValidationResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Access-control state machine: watches a camera for faces, identifies them
 * against the credentialed data set, decides by policy and reports one outcome
 * at a time.
 *
 * <p>States:
 * {@code PARADA -> VIGILIA (waiting for a face) -> PROCURANDO (analyzing)}
 * {@code -> LIBERADA (closes after the release window) ->}
 * {@code BLOQUEADA (revoked during the window) -> PROCURANDO}.
 *
 * <p>Lifecycle:
 * <pre>{@code
 * AccessControlSession session = new AccessControlSession(context,
 *     new AccessControlConfig.Builder()
 *         .setApiUrl("https://api.example.com")
 *         .setUuid(UUID.randomUUID().toString())
 *         .build(),
 *     new AccessControlSession.Callback() { ... });
 * session.start(previewView, lifecycleOwner);
 * // ...when done:
 * session.stop();
 * }</pre>
 *
 * <p>Credentials come from {@link TerminalCredential} and are renewed in the
 * background after each use, so analyses reuse them.
 */
public class AccessControlSession {

    /** Outcome callback. */
    public interface Callback {

        /** The machine moved to a new state. */
        void onStateChanged(AccessControlState state);

        /** Whether a face is in front of the camera. */
        default void onPresence(boolean present) {}

        /** The person was identified and allowed. */
        void onAuthorize(String uniqueId, String fullName, String document, Double similarity);

        /** Access was revoked during the release window. */
        default void onRevoke() {}

        /** A face was seen but could not be identified. */
        default void onUnknown() {}

        /** An attempt failed or the session could not start. */
        default void onDeny(String reason) {}

        /** The identified person has no permission here; distinct from {@link #onDeny(String)}. */
        default void onDenyPermission(String message) {}

        /** Free-text diagnostics. */
        default void onDiagnostics(String message) {}

        /** No presence for the configured idle time. */
        default void onIdle() {}

        /** The detected face's box. */
        default void onFaceBox(float left, float top, float right, float bottom) {}
    }

    private final Context context;
    private final AccessControlConfig config;
    private final Callback callback;
    /**
     * Timers, and results from background threads, are posted here so they run on the main thread.
     */
    private final Handler principal = new Handler(Looper.getMainLooper());

    private FaceBiometricValidator validador;
    private AccessControlState estado = AccessControlState.PARADA;

    /** Access-point policy from the server, or null while it is unknown. */
    private volatile AccessPolicy politicaDoPonto;

    /** Last presence reported through {@link Callback#onPresence(boolean)}. */
    private boolean presencaAtual = false;

    /** Whether the field emptied since the last release or block. */
    private boolean campoEsvaziouDesdeALiberacao = false;

    /** When the current credentials were obtained ({@code currentTimeMillis}), or 0. */
    private volatile long credenciaisObtidasEm = 0L;

    /** Whether a background renewal is in progress. */
    private volatile boolean renovando = false;

    /** How long obtained credentials count as fresh (ms). */
    private static final long FRESCOR_MS = 40_000;

    /** Whether the current credentials have already been used by an analysis. */
    private volatile boolean sessaoConsumida = false;

    private Runnable fechamentoDaJanela;
    private Runnable avisoDeOcio;

    /**
     * A failed match with this transaction code goes to negarPorPermissao instead of onDeny.
     */
    private static final int SEM_PERMISSAO = 12;

    /** Credentials are usable now: obtained recently and not yet used. */
    private boolean credenciaisFrescas() {
        // All three must hold. Obtained at t, the credentials are fresh up to t+39 999 ms and
        // stale from t+40 000 ms.
        return !sessaoConsumida
            && credenciaisObtidasEm > 0
            && System.currentTimeMillis() - credenciaisObtidasEm < FRESCOR_MS;
    }

    /** Renews credentials on a background thread unless they are fresh or a renewal is running. */
    private void renovarEmSegundoPlano() {
        if (credenciaisFrescas() || renovando) return;
        // Set before the thread starts so presence and match events arriving meanwhile don't start
        // a second renewal. The finally clears it even if garantirCredenciais throws.
        renovando = true;
        new Thread(() -> {
            try {
                garantirCredenciais();
            } finally {
                renovando = false;
            }
        }).start();
    }

    public AccessControlSession(Context context, AccessControlConfig config, Callback callback) {
        this.context = context;
        this.config = config;
        this.callback = callback;
    }

    public AccessControlState getState() {
        return estado;
    }

    // region Lifecycle

    /** Assembles the validator and starts watching for a face on {@code previewView}. */
    public void start(PreviewView previewView, LifecycleOwner lifecycleOwner) {
        // A second start while running does nothing and keeps the current validator.
        if (estado != AccessControlState.PARADA) return;

        // Without camera permission: ask for it and report the denial.
        if (!temPermissaoDeCamera()) {
            pedirPermissaoDeCamera();
            // Only an Activity can show the permission prompt, so the message depends on whether
            // one was shown.
            callback.onDeny(context instanceof Activity
                ? "Autorize o uso da câmera e abra o terminal de novo."
                : "Sem permissão para usar a câmera.");
            return;
        }

        FaceBiometricConfig configuracao = new FaceBiometricConfig.Builder()
            .setUuid(config.getUuid())
            .setApiUrl(config.getApiUrl())
            .setValidationMode(ValidationMode.FACE_MATCH)
            .setFaceMatchConfig(new FaceMatchConfig(false))
            .build();

        validador = new FaceBiometricValidator(context, configuracao);
        validador.modoContinuo = true;
        // Loaded before the first state change because vigiarPorRosto reads it. Until then, or
        // with server policy off, the config values apply.
        politicaDoPonto = config.isUseServerPolicy() ? TerminalCredential.politicaGuardada(context) : null;
        mudarEstado(vigiarPorRosto() ? AccessControlState.VIGILIA : AccessControlState.PROCURANDO);

        // Asked by the validator before an analysis: reuse fresh credentials or
        // obtain new ones; a definitive failure ends the session.
        validador.renovarCredenciais = () -> {
            // Blocks while obtaining credentials. A transient failure only returns false and the
            // session keeps running. A definitive one posts deny and stop to the main thread.
            if (credenciaisFrescas()) return true;
            FalhaDeCredencial falha = garantirCredenciais();
            if (falha == null) return true;
            if (falha.ehDefinitiva()) {
                principal.post(() -> {
                    callback.onDeny(falha.definitiva);
                    stop();
                });
            }
            return false;
        };
        // Once the current credentials are used, renew them in the background.
		validador.credenciaisUsadas = () -> {
			// Marked used first so renovarEmSegundoPlano sees stale credentials and actually
			// renews.
			sessaoConsumida = true;
			renovarEmSegundoPlano();
        };

        // Obtain credentials before starting the camera, retrying transient failures.
        new Thread(() -> {
            // Up to 4 attempts with 1 s, 2 s and 4 s sleeps between them. Each attempt may also
            // block up to 60 s in full authentication.
            FalhaDeCredencial falha = garantirComInsistencia(4);
            if (falha != null) {
                String motivo = falha.ehDefinitiva()
                    ? falha.definitiva
                    : "Sem conexão com o servidor. Verifique a rede e abra o terminal de novo.";
                principal.post(() -> {
                    callback.onDeny(motivo);
                    stop();
                });
                return;
            }
            principal.post(() -> {
                // Stopped while the credentials were being obtained.
                if (validador == null) return;
                RectF area = new RectF(0, 0, previewView.getWidth(), previewView.getHeight());
                validador.startValidation(previewView, lifecycleOwner, new Ouvinte(),
                    config.isUseFrontCamera(), area);
                // Watching for a face, analysis is announced only once someone is present.
                mudarEstado(vigiarPorRosto() ? AccessControlState.VIGILIA : AccessControlState.PROCURANDO);
                // The idle timer starts only once the camera is running.
                armarOcio();
            });
        }).start();
    }

    /** Stops the validator and timers and returns to PARADA. */
    public void stop() {
        // Calling stop repeatedly is harmless: no timers remain to cancel, and mudarEstado ignores
        // PARADA to PARADA.
        cancelar(fechamentoDaJanela);
        cancelar(avisoDeOcio);
        if (validador != null) {
            validador.modoContinuo = false;
            validador.stopValidation();
            // Each start makes a new validator, so this one's thread and detector are released.
            validador.releaseResources();
            // The posted start block and renovar check for null to detect a stop.
            validador = null;
        }
        mudarEstado(AccessControlState.PARADA);
    }

    /** Re-arms after the released or blocked person has passed. */
    public void personPassed() {
        // Ignored in any other state.
        if (estado == AccessControlState.LIBERADA || estado == AccessControlState.BLOQUEADA) {
            rearmar();
        }
    }

    /** Failure to obtain credentials: definitive (with a reason) or transient. */
    private static final class FalhaDeCredencial {
        /**
         * null means transient, which is retried. Non-null is the reason shown to the user, and it
         * ends the session.
         */
        final String definitiva;
        private FalhaDeCredencial(String definitiva) { this.definitiva = definitiva; }
        static FalhaDeCredencial passageira() { return new FalhaDeCredencial(null); }
        static FalhaDeCredencial definitiva(String motivo) { return new FalhaDeCredencial(motivo); }
        boolean ehDefinitiva() { return definitiva != null; }
    }

    /**
     * Renews the stored terminal credential, or authenticates and registers this
     * terminal again. Returns {@code null} on success, otherwise the failure.
     */
    private FalhaDeCredencial garantirCredenciais() {
        // With a stored credential, renewal comes first. Only a refusal falls through to full
        // authentication. A network failure stays transient without registering again.
        if (TerminalCredential.guardada(context) != null) {
            TerminalCredential.ResultadoDoToken r = renovar();
            if (r.ok()) return null;
            if (!r.recusada) return FalhaDeCredencial.passageira(); // transient failure
            // Refused on renewal: register again below.
        }
        String token = autenticarCompleto();
        if (token == null) {
            return FalhaDeCredencial.passageira(); // authentication failed or timed out
        }
        // A registration refusal is definitive and ends the session.
        if (!TerminalCredential.credenciar(context, config.getApiUrl(), token, config.getTerminalLabel())) {
            return FalhaDeCredencial.definitiva("O servidor recusou o credenciamento deste terminal.");
        }
        // Registration alone gives no terminal token, so renew once to hand one to the validator.
        TerminalCredential.ResultadoDoToken r = renovar();
        if (r.ok()) return null;
        return r.recusada
            ? FalhaDeCredencial.definitiva("A credencial foi emitida mas recusada em seguida.")
            : FalhaDeCredencial.passageira();
    }

    /**
     * Obtains credentials, retrying only transient failures with growing delays.
     * Returns {@code null} on success, otherwise the last failure.
     */
    private FalhaDeCredencial garantirComInsistencia(int tentativas) {
        // With tentativas <= 0 the loop never runs and the result is a transient failure.
        for (int tentativa = 0; tentativa < tentativas; tentativa++) {
            FalhaDeCredencial falha = garantirCredenciais();
            if (falha == null) return null;
            if (falha.ehDefinitiva()) return falha;
            // No sleep after the last attempt.
            if (tentativa == tentativas - 1) return falha;
            try {
                // Delay doubles each attempt: 0 gives 1000 ms, 1 gives 2000 ms, 2 gives 4000 ms.
                Thread.sleep(1000L << tentativa); // 1 s, 2 s, 4 s ... between attempts
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up with the last failure.
                Thread.currentThread().interrupt();
                return falha;
            }
        }
        return FalhaDeCredencial.passageira();
    }

    /**
     * Renews the terminal token and hands it, with a new session, to the validator.
     * Blocking.
     */
    private TerminalCredential.ResultadoDoToken renovar() {
        // Read once: stop() may clear the field while the calls below block on the network.
        FaceBiometricValidator atual = validador;
        // Stopped or not yet started: there is no validator to hand credentials to.
        if (atual == null) return TerminalCredential.ResultadoDoToken.semRede();
        // No session key: treated as no network.
        if (!SessionCrypto.getInstance().ensureKey(config.getApiUrl())) {
            return TerminalCredential.ResultadoDoToken.semRede();
        }

        TerminalCredential.ResultadoDoToken resultado = TerminalCredential.renovarToken(
            context, config.getApiUrl(), BiometricValidationLauncher.getSdkVersion());
        if (!resultado.ok()) return resultado;
        String token = resultado.token;

        // Session for the next analyses.
        AuthProvider auth = new AuthProvider(context);
        auth.setUuid(config.getUuid());
        auth.setApiUrl(config.getApiUrl());
        atual.usarCredenciais(token, auth.startSessionSync(token));

        // Refresh the access-point policy after each renewal.
        if (config.isUseServerPolicy()) {
            AccessPolicy recem = TerminalCredential.politicaGuardada(context);
            // A null stored policy keeps the previous one.
            if (recem != null) politicaDoPonto = recem;
        }
        // Credentials renewed and not yet used.
        credenciaisObtidasEm = System.currentTimeMillis();
        sessaoConsumida = false;
        return resultado;
    }

    /** Full authentication; returns the access token, or null. Blocks up to 60 s. */
    private String autenticarCompleto() {
        // Array holder because the anonymous callback can only write to an effectively final
        // variable.
        final String[] resultado = new String[1];
        final CountDownLatch espera = new CountDownLatch(1);
        AuthProvider auth = new AuthProvider(context);
        auth.setUuid(config.getUuid());
        auth.setApiUrl(config.getApiUrl());
        auth.setValidationMode(ValidationMode.FACE_MATCH);
        auth.startAuth(new AuthProvider.AuthCallback() {
            @Override
            public void onValidationSuccess(AccessToken token) {
                resultado[0] = token.getAccessToken();
                espera.countDown();
            }

            @Override
            public void onValidationError(String error) {
                // An error leaves the result null, like a timeout.
                espera.countDown();
            }
        });
        try {
            // The timeout result is ignored; on timeout or interrupt whatever is in resultado[0],
            // usually null, is returned.
            espera.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return resultado[0];
    }

    // endregion

    // region State machine

    /** Re-arm after a release or block: back to analyzing. */
    private void rearmar() {
        // Cancels the pending window so a manual personPassed and the timer don't both rearm.
        cancelar(fechamentoDaJanela);
        campoEsvaziouDesdeALiberacao = false;
        // Lifts the suspension set by a release or block.
        if (validador != null) validador.analiseSuspensa = false;
        mudarEstado(AccessControlState.PROCURANDO);
        armarOcio();
    }

    /** Whether the server policy is enabled and has already been received. */
    private boolean usarDoServidor() {
        // With server policy on but none received yet, the config values still apply.
        return config.isUseServerPolicy() && politicaDoPonto != null;
    }

    /** Access point name from the policy, or {@code null} while it is unknown. */
    public String getAccessPointName() {
        return politicaDoPonto == null ? null : politicaDoPonto.name;
    }

    private boolean revogarPorCarona() {
        return usarDoServidor() ? politicaDoPonto.revokeOnMismatch : config.isRevokeOnMismatch();
    }

    private int janelaDeLiberacao() {
        return usarDoServidor() ? politicaDoPonto.releaseWindowSeconds : config.getReleaseWindowSeconds();
    }

    private int esperaAposDesconhecido() {
        return usarDoServidor() ? politicaDoPonto.unknownCooldownSeconds : config.getUnknownCooldownSeconds();
    }

    private int segundosAteOcio() {
        return usarDoServidor() ? politicaDoPonto.idleSeconds : config.getIdleSeconds();
    }

    private boolean vigiarPorRosto() {
        return usarDoServidor() ? politicaDoPonto.watchForFace : config.isWatchForFace();
    }

    /** Posts diagnostics to the callback on the main thread. */
    private void relatar(String texto) {
        principal.post(() -> callback.onDiagnostics(texto));
    }

    private boolean temPermissaoDeCamera() {
        return ContextCompat.checkSelfPermission(context,
            android.Manifest.permission.CAMERA)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    private void pedirPermissaoDeCamera() {
        if (!(context instanceof Activity)) return;
        ActivityCompat.requestPermissions(
            (Activity) context,
            new String[]{android.Manifest.permission.CAMERA},
            8801);
    }

    /** Re-arms after the given seconds; {@code segundos <= 0} opens no window. */
    private void abrirJanela(int segundos) {
        cancelar(fechamentoDaJanela);
        if (segundos <= 0) return;
        fechamentoDaJanela = this::rearmar;
        // Long multiplication: 8 s gives 8000 ms, and large second counts can't overflow int.
        principal.postDelayed(fechamentoDaJanela, segundos * 1000L);
    }

    private void armarOcio() {
        cancelar(avisoDeOcio);
        if (segundosAteOcio() <= 0) return;
        // Stored so cancelar removes this exact Runnable. A new method reference would not match
        // in removeCallbacks.
        avisoDeOcio = callback::onIdle;
        principal.postDelayed(avisoDeOcio, segundosAteOcio() * 1000L);
    }

    private void cancelar(Runnable tarefa) {
        if (tarefa != null) principal.removeCallbacks(tarefa);
    }

    private void mudarEstado(AccessControlState novo) {
        // No callback when the state doesn't change.
        if (estado == novo) return;
        estado = novo;
        callback.onStateChanged(novo);
    }

    /**
     * Reports presence changes. During a release or block, a face returning
     * after the field emptied resumes analysis.
     */
    private void anunciarPresenca(boolean presente) {
        // A face ends the watch for one, also when its presence was already reported before a stop.
        if (presente && estado == AccessControlState.VIGILIA) mudarEstado(AccessControlState.PROCURANDO);
        // Only changes count, so repeated face events don't restart the idle timer.
        if (presente == presencaAtual) return;
        presencaAtual = presente;
        callback.onPresence(presente);
        if (presente) {
            armarOcio(); // someone came in: restart the idle timer
            // Renew now if the credentials were used.
            renovarEmSegundoPlano();
        }
        if (estado != AccessControlState.LIBERADA && estado != AccessControlState.BLOQUEADA) return;
        // A face counts as new only if the field emptied in between. The released person staying
        // in view keeps analysis suspended.
        if (!presente) { campoEsvaziouDesdeALiberacao = true; return; }
        if (campoEsvaziouDesdeALiberacao) {
            campoEsvaziouDesdeALiberacao = false;
            if (validador != null) validador.analiseSuspensa = false;
        }
    }

    /** Resumes analysis during a release or block. */
    private void retomarAnalise() {
        if (estado != AccessControlState.LIBERADA && estado != AccessControlState.BLOQUEADA) return;
        campoEsvaziouDesdeALiberacao = false;
        if (validador != null) validador.analiseSuspensa = false;
    }

    /** Suspends analysis until the field empties and someone appears again. */
    private void suspenderAteAlguemNovo() {
        // Only an emptying after this point lets analysis resume.
        campoEsvaziouDesdeALiberacao = false;
        if (validador != null) validador.analiseSuspensa = true;
    }

    private void autorizar(ValidationResult resultado) {
        // A second match during the release is ignored and doesn't extend the window.
        if (estado == AccessControlState.LIBERADA) return; // already released
        FaceMatchResult faceMatch = resultado.getFaceMatchResult();
        // A success without a match result changes nothing.
        if (faceMatch == null) return;
        // State and suspension are set before the callback, so onAuthorize sees LIBERADA with
        // analysis already paused.
        mudarEstado(AccessControlState.LIBERADA);
        suspenderAteAlguemNovo();
        abrirJanela(janelaDeLiberacao());
        callback.onAuthorize(faceMatch.getUniqueID(), faceMatch.getFullName(),
            faceMatch.getDocument(),
            faceMatch.getSimilarity() == null ? null : faceMatch.getSimilarity().doubleValue());
    }

    /** Denial for lack of permission; during a release it may revoke access instead. */
    private void negarPorPermissao(String mensagem) {
        // Revoking opens no new window. The release window already scheduled still closes and
        // rearms from BLOQUEADA.
        if (estado == AccessControlState.LIBERADA && revogarPorCarona()) {
            mudarEstado(AccessControlState.BLOQUEADA);
            suspenderAteAlguemNovo();
            callback.onRevoke();
            return;
        }
        // In VIGILIA, BLOQUEADA, or LIBERADA without revocation, the denial is dropped.
        if (estado != AccessControlState.PROCURANDO) return;
        callback.onDenyPermission(mensagem);
        // Wait before analyzing again.
        pausarAteRearmar();
        abrirJanela(esperaAposDesconhecido());
    }

    private void desconhecido() {
        if (estado == AccessControlState.LIBERADA && revogarPorCarona()) {
            mudarEstado(AccessControlState.BLOQUEADA);
            suspenderAteAlguemNovo();
            callback.onRevoke();
            return;
        }
        // Same rules as negarPorPermissao: revoke during a release, otherwise report only while
        // searching.
        if (estado != AccessControlState.PROCURANDO) return;
        callback.onUnknown();
        pausarAteRearmar();
        abrirJanela(esperaAposDesconhecido());
    }

    /** Pauses analysis until the cooldown window rearms it; without a window nothing rearms. */
    private void pausarAteRearmar() {
        if (esperaAposDesconhecido() > 0 && validador != null) validador.analiseSuspensa = true;
    }

    // endregion

    private class Ouvinte implements FaceBiometricValidator.ValidationCallback {

        @Override
        public void onDiagnostics(String texto) {
            callback.onDiagnostics(texto);
        }

        @Override
        public void onFaceMatchComplete(ValidationResult result) {
            // The analysis used the current credentials: renew them.
			sessaoConsumida = true;
			renovarEmSegundoPlano();
            anunciarPresenca(true);
            FaceMatchResult faceMatch = result.getFaceMatchResult();
            // The validator reports a search that answered without a match as a failure too.
            boolean semCorrespondencia = faceMatch != null && Boolean.TRUE.equals(faceMatch.getSuccess());
            if (!result.isSuccess() && !semCorrespondencia) {
                // Permission denials are reported separately; other failures
                // are reported only while searching.
                if (result.getTransactionCode() == SEM_PERMISSAO) {
                    negarPorPermissao(result.getMessage());
                } else if (estado == AccessControlState.PROCURANDO) {
                    callback.onDeny(result.getMessage());
                }
                return;
            }
            if (faceMatch != null && faceMatch.isMatch()) autorizar(result);
            else desconhecido();
        }

        @Override
        public void onValidationComplete(boolean isValid, Float confidence,
                                         String message, Bitmap face) {
            if (!isValid && estado == AccessControlState.PROCURANDO) {
                callback.onDeny(message);
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (estado == AccessControlState.PROCURANDO) callback.onDeny(errorMessage);
        }

        @Override
        public void onWaitingForFace() { anunciarPresenca(false); }

        @Override
        public void onFaceNotDetected() { anunciarPresenca(false); }

        @Override
        public void onPositioningFace() { anunciarPresenca(true); }

        @Override
        public void onFaceCaptured(Bitmap faceBitmap) { anunciarPresenca(true); }

        @Override
        public void onChallengeRequested(Challenge challenge) {}

        @Override
        public void onChallengePassed(Challenge challenge) {}

        @Override
        public void onMultipleFacesDetected() {
            // Several faces: resume analysis during a release or block.
            anunciarPresenca(true);
            // Several faces lift the suspension at once, without waiting for the field to empty,
            // so a second person can be checked during the release.
            retomarAnalise();
        }

        @Override
        public void onFaceBox(float left, float top, float right, float bottom) {
            callback.onFaceBox(left, top, right, bottom);
        }

        @Override
        public void onFaceOutsideOval() {}

        @Override
        public void onWaitingForFinalCapture() {}

        @Override
        public void onWaitingForOpenEyes() {}

        @Override
        public void onDocumentValidating() {}

        @Override
        public void onLivenessValidating() {}

        @Override
        public void onFaceMatchValidating() {}

        @Override
        public void debugLiveDetector(DetectionResult result) {}
    }
}
