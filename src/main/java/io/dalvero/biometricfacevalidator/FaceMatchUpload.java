/*
 * Registers a new person from a bitmap in three steps: local image analysis, authentication, then
 * an upload of the image with document and name. addPerson runs the analysis on a background
 * thread and, if it is approved, starts AuthProvider in face-match mode. When a token arrives,
 * gravar calls DocumentValidator.addUser on another background thread. Except for the null-image
 * check, each outcome reaches the callback through a Handler on the main looper. A null callback
 * makes addPerson return without doing anything.
 */
package io.dalvero.biometricfacevalidator;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import io.dalvero.biometricfacevalidator.analise.AnaliseDeImagem;
import io.dalvero.biometricfacevalidator.api.DocumentValidator;
import io.dalvero.biometricfacevalidator.auth.AccessToken;
import io.dalvero.biometricfacevalidator.auth.AuthProvider;
import io.dalvero.biometricfacevalidator.model.FaceMatchApiResponse;
import io.dalvero.biometricfacevalidator.model.Transaction;
import io.dalvero.biometricfacevalidator.model.ValidationMode;

public final class FaceMatchUpload {

    public interface Callback {
        void onSuccess(Transaction transacao, String uniqueId);
        void onError(String mensagem);
    }

    private final Context context;
    private final String apiUrl;
    private final String uuid;

    public FaceMatchUpload(Context context, String apiUrl, String uuid) {
        // The application context is kept rather than the one passed in; both background threads
        // use it.
        this.context = context.getApplicationContext();
        this.apiUrl = apiUrl;
        this.uuid = uuid;
    }

    public void addPerson(final Bitmap image,
                          final String cpf,
                          final String nome,
                          final int tipoDocumento,
                          final Callback callback) {
        if (callback == null) {
            return;
        }
        if (image == null) {
            // This error is delivered synchronously on the caller's thread, unlike every later
            // result.
            callback.onError("Nenhuma imagem selecionada.");
            return;
        }

        // Every asynchronous result is posted through this main-looper handler, so callbacks can
        // touch UI directly.
        final Handler principal = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final AnaliseDeImagem.Resultado analise = AnaliseDeImagem.avaliar(context, image);
                // A rejected image stops here, before any authentication or network call, and its
                // analysis message is passed on.
                if (!analise.aprovada()) {
                    principal.post(() -> callback.onError(analise.mensagem()));
                    return;
                }

                final AuthProvider auth = new AuthProvider(context);
                auth.setUuid(uuid);
                auth.setApiUrl(apiUrl);
                auth.setValidationMode(ValidationMode.FACE_MATCH);

                auth.startAuth(new AuthProvider.AuthCallback() {
                    @Override
                    public void onValidationSuccess(AccessToken token) {
                        // addUser returns its response synchronously, so gravar gets its own
                        // thread instead of running on the thread that delivered the token.
                        new Thread(() -> gravar(token, image, cpf, nome, tipoDocumento, callback, principal)).start();
                    }

                    @Override
                    public void onValidationError(String erro) {
                        principal.post(() -> callback.onError("Autenticação falhou: " + erro));
                    }
                });
            } catch (Exception erro) {
                // This only catches failures from the analysis or from starting authentication;
                // gravar catches its own exceptions.
                principal.post(() -> callback.onError("Falha ao analisar a imagem: " + erro.getMessage()));
            }
        }).start();
    }

    private void gravar(AccessToken token,
                        Bitmap image,
                        String cpf,
                        String nome,
                        int tipoDocumento,
                        Callback callback,
                        Handler principal) {
        try {
            final DocumentValidator validador = new DocumentValidator(context);
            validador.setApiUrl(apiUrl);
            validador.setAccessToken(token.getAccessToken());

            final FaceMatchApiResponse resposta = validador.addUser(cpf, nome, tipoDocumento, image);
            // A null response and a response without a transaction are both reported as the
            // generic registration error.
            final Transaction transacao = resposta != null ? resposta.getTransaction() : null;
            principal.post(() -> {
                // Success needs a non-null transaction with isSuccess true; a failed transaction
                // reports its own message instead.
                if (transacao != null && transacao.isSuccess()) {
                    callback.onSuccess(transacao, resposta.getUniqueID());
                } else {
                    callback.onError(transacao != null ? transacao.getMessage() : "Não foi possível concluir o cadastro.");
                }
            });
        } catch (Exception erro) {
            principal.post(() -> callback.onError("Falha no cadastro: " + erro.getMessage()));
        }
    }
}
