/*
 * Authenticates the device against the API and opens a security session. Callers set the uuid, API
 * URL, validation mode and optional document info through the setters, then call startAuth. A
 * worker thread checks those inputs and gets FingerprintJS visitor and request ids. It then makes
 * sure SessionCrypto has a session key, builds the auth payload in DalveRoNative, encrypts it and
 * posts it. If a non-empty access token comes back, it also opens a session, which stores the
 * returned antispoofing threshold. Most outcomes reach the AuthCallback through the main looper,
 * and isValidated tracks the last success until a setter is called again.
 */
package io.dalvero.biometricfacevalidator.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.OptIn;
import androidx.camera.core.ExperimentalGetImage;

import com.fingerprintjs.android.fpjs_pro.Configuration;
import com.fingerprintjs.android.fpjs_pro.FingerprintJS;
import com.fingerprintjs.android.fpjs_pro.FingerprintJSFactory;
import com.google.gson.Gson;

import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.ValidationMode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@OptIn(markerClass = ExperimentalGetImage.class)
public class AuthProvider {
    private static final String TAG = "AuthProvider";
    private final Context context;
    private String uuid;
    private String apiUrl;
    /**
     * Assigned only when an auth response carries a non-empty access token, so a later run without
     * one leaves the earlier session in place.
     */
    private DalveRoSession session;
    private DocumentInfo documentInfo;
    private ValidationMode validationMode;
    private String access_token;

    /**
     * Set when a successful authentication is reported. Every setter below resets this to false.
     */
    private boolean isValidated = false;

    /**
     * The success callback receives the parsed token object as returned by the API. The error
     * callback receives a readable message, in some cases with the exception text appended.
     */
    public interface AuthCallback {
        void onValidationSuccess(AccessToken accessToken);
        void onValidationError(String errorMessage);
    }

    public AuthProvider(Context context) {
        this.context = context;
    }

    /**
     * Each setter clears isValidated, so a success is only reported again after a new startAuth
     * completes.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
        this.isValidated = false;
    }
    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
        this.isValidated = false;
    }
    public void setDocumentInfo(DocumentInfo documentInfo) {
        this.documentInfo = documentInfo;
        this.isValidated = false;
    }

    public void setValidationMode(ValidationMode validationMode) {
        this.validationMode = validationMode;
        this.isValidated = false;
    }
    /**
     * Returns at once and does all work on a new thread. Errors from the three input checks below
     * call the callback directly on that worker thread, while later outcomes are posted to the
     * main looper.
     */
    public void startAuth(AuthCallback callback) {
        new Thread(() -> {
            // 1) FPJS no background thread (não toca UI)
            FingerprintJSFactory factory = new FingerprintJSFactory(context);
            Configuration configuration = new Configuration("YOUR_FPJS_API_KEY");
            FingerprintJS fpjsClient = factory.createInstance(configuration);

            try {
                // 2) Validação rápida dos parâmetros
                if (uuid == null || uuid.isEmpty()) {
                    callback.onValidationError("uuid não fornecido");
                    return;
                }
                if (apiUrl == null || apiUrl.isEmpty()) {
                    callback.onValidationError("api url não fornecida");
                    return;
                }
                if (validationMode == null) {
                    callback.onValidationError("validation mode não fornecido");
                    return;
                }

                // 3) Preparar dados do documento
                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
                // Without document info, both cpf and dob go to the native payload as empty
                // strings. Otherwise the birth date is formatted as year, month and day joined by
                // dashes.
                String cpf = documentInfo != null ? documentInfo.getCpf() : "";
                String dob = documentInfo != null
                        ? formato.format(documentInfo.getBirthDate())
                        : "";

                // 4) Obter visitorId e requestId (apenas pra auth)
                fpjsClient.getVisitorId(visitorIdResponse -> {
                    String visitorId = visitorIdResponse.getVisitorId();
                    String requestId = visitorIdResponse.getRequestId();

                    try {
                        // 4.1) Garantir que existe uma sessão de criptografia (handshake se necessário).
                        if (!io.dalvero.biometricfacevalidator.crypto.SessionCrypto.getInstance().bootstrap(apiUrl)) {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    callback.onValidationError("Falha ao obter chave de sessão")
                            );
                            return null;
                        }
                        // 4.2) O payload é montado pelo core nativo (DalveRoNative) e, em seguida,
                        // criptografado com a chave da sessão.
                        String authJson = io.dalvero.biometricfacevalidator.crypto.DalveRoNative
                                .buildAuthPayloadJson(context, uuid, validationMode, cpf, dob, visitorId, requestId);
                        String authPayloadData = io.dalvero.biometricfacevalidator.crypto.SessionCrypto
                                .getInstance().encrypt(authJson);
                        if (authPayloadData == null) {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    callback.onValidationError("Falha ao gerar payload de auth")
                            );
                            return null;
                        }

                        // 5) Chamada HTTP (bloqueante, estamos em background)
                        AccessToken authResult = performAuthRequest(authPayloadData);
                        // The session request is skipped when the token is null or empty. A failed
                        // session request leaves session null but does not change the outcome
                        // reported below.
                        if (authResult != null) {
                            if (authResult.getAccessToken() != null && !authResult.getAccessToken().isEmpty()) {
                                // 5.1) Abrir a sessão com o access_token recebido.
                                DalveRoSession sessao = performSessionRequest(authResult.getAccessToken());
                                this.session = sessao;
                            }
                        }

                        // 6) Feedback na UI thread
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (authResult != null) {
                                isValidated = true;
                                callback.onValidationSuccess(authResult);
                            } else {
                                callback.onValidationError("Auth Erro");
                            }
                        });

                    } catch (Exception e) {
                        new Handler(Looper.getMainLooper()).post(() ->
                                callback.onValidationError("Erro no auth: " + e.getMessage())
                        );
                    }
                    return null;
                });
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() ->
                        callback.onValidationError("Erro no auth: " + e.getMessage())
                );
            }
        }).start();
    }
    /**
     * Abre a sessão de forma síncrona com o access token informado. Devolve nulo em caso de falha.
     */
    public DalveRoSession startSessionSync(String accessToken) {
        // Blocks the calling thread on network I/O and needs apiUrl to be set already. The result
        // is returned but not stored in session.
        return performSessionRequest(accessToken);
    }

    /**
     * Posts an empty JSON object with the bearer token, using 30-second connect and read timeouts.
     * A non-2xx status, a missing body or any exception yields null. On success, the threshold is
     * passed to LimiarDeVivacidade, which ignores null values and values outside (0, 1].
     */
    private DalveRoSession performSessionRequest(String accessToken) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            RequestBody body = RequestBody.create(
                    "{}",
                    MediaType.parse("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url(apiUrl + "/api/v2/security/session/start")
                    .post(body)
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + accessToken)
                    .build();

            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }

                String responseSession = response.body().string();
                Gson gson = new Gson();
                DalveRoSession sessao = gson.fromJson(responseSession, DalveRoSession.class);
                // Guarda o limiar de antispoofing recebido junto com a sessão.
                if (sessao != null) {
                    LimiarDeVivacidade.guardar(context, sessao.getAntiSpoofingThreshold());
                }
                return sessao;
            }
        } catch (Exception e) {
            return null;
        }
    }
    public DalveRoSession getSession() {
        return session;
    }
    /**
     * Each call builds its own client with 60-second connect, read, write and whole-call timeouts.
     */
    private AccessToken performAuthRequest(String authPayloadData) throws Exception {
        OkHttpClient client = new OkHttpClient();

        OkHttpClient clientForThisCall = client.newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .build();

        // O payload já criptografado vai como text/plain, com o X-Key-Id da sessão.
        RequestBody body = RequestBody.create(
                authPayloadData,
                MediaType.parse("text/plain; charset=utf-8")
        );

        Request.Builder authBuilder = new Request.Builder()
                .url(apiUrl + "/api/v1/security/auth")
                .post(body)
                .header("Content-Type", "text/plain");
        String keyId = io.dalvero.biometricfacevalidator.crypto.SessionCrypto.getInstance().getKeyId();
        // The header is added only when SessionCrypto reports a key id. Otherwise the encrypted
        // body is sent without it.
        if (keyId != null) authBuilder.header("X-Key-Id", keyId);
        Request request = authBuilder.build();

        try (Response response = clientForThisCall.newCall(request).execute()) {
            // On a non-2xx status, the body is read and discarded and null is returned, which
            // startAuth reports as "Auth Erro".
            if (!response.isSuccessful()) {
                assert response.body() != null;
                response.body().string();
                return null;
            }

            Gson gson = new Gson();
            assert response.body() != null;
            String responseAuth = response.body().string();
            return gson.fromJson(responseAuth, AccessToken.class);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Verifica se o SDK já foi validado com sucesso
     */
    public boolean isValidated() {
        // Stays true after a success until any setter is called.
        return isValidated;
    }
}
