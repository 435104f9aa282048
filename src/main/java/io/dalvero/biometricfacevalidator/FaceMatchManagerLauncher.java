package io.dalvero.biometricfacevalidator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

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
 * Launcher simplificado para operações de gerenciamento de pessoas usando FaceMatchManagerActivity
 * Uso:
 *   FaceMatchManagerLauncher launcher = new FaceMatchManagerLauncher(activity, callback, config);
 *   launcher.addPerson(context, document, name, documentType);
 */
@OptIn(markerClass = ExperimentalGetImage.class)
public class FaceMatchManagerLauncher {
    
    private final ActivityResultLauncher<Intent> managerLauncher;
    private FaceMatchManagerCallback callback;
    private String localeString;
    private String themeModeString;
    private String uuid;
    private String apiUrl;
    
    /**
     * Callback interface para receber resultados
     */
    public interface FaceMatchManagerCallback {
        /**
         * Chamado quando o gerenciamento é concluído com sucesso (versão simplificada)
         * @param transaction Transaction com detalhes da operação
         */
        void onSuccess(Transaction transaction);

        /**
         * Chamado quando o gerenciamento é concluído com sucesso (versão completa)
         * @param transaction Transaction com detalhes da operação
         * @param uniqueID ID único da pessoa (pode ser null)
         */
        default void onSuccess(Transaction transaction, String uniqueID) {
            // Implementação padrão para compatibilidade com versão simplificada
            onSuccess(transaction);
        }
        
        /**
         * Chamado quando ocorre um erro durante o gerenciamento
         * @param errorMessage Mensagem de erro
         */
        void onError(String errorMessage);
        
        /**
         * Chamado quando o usuário cancela o gerenciamento
         */
        void onCancel();
    }
    
    /**
     * Construtor para AppCompatActivity
     * @param activity Activity que irá registrar o launcher
     * @param callback Callback para receber resultados
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public FaceMatchManagerLauncher(AppCompatActivity activity, FaceMatchManagerCallback callback, FaceMatchManagerConfig config) {
        // The fields hold the values read from config here, so later setter calls on this launcher
        // override them.
        this.callback = callback;
        this.localeString = config.getLocale();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        
        // registerForActivityResult must be called before the activity or fragment reaches
        // STARTED, or AndroidX throws IllegalStateException. Build this launcher in onCreate or
        // earlier. The config must be non-null, and its values are read once here.
        this.managerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    handleResult(result.getResultCode(), result.getData());
                }
        );
    }
    
    /**
     * Construtor para ComponentActivity
     * @param activity Activity que irá registrar o launcher
     * @param callback Callback para receber resultados
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public FaceMatchManagerLauncher(ComponentActivity activity, FaceMatchManagerCallback callback, FaceMatchManagerConfig config) {
        this.callback = callback;
        this.localeString = config.getLocale();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();
        
        this.managerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    handleResult(result.getResultCode(), result.getData());
                }
        );
    }
    
    /**
     * Construtor para Fragment
     * @param fragment Fragment que irá registrar o launcher
     * @param callback Callback para receber resultados
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public FaceMatchManagerLauncher(Fragment fragment, FaceMatchManagerCallback callback, FaceMatchManagerConfig config) {
        this.callback = callback;
        this.localeString = config.getLocale();
        this.themeModeString = config.getThemeMode();
        this.uuid = config.getUuid();
        this.apiUrl = config.getApiUrl();

        this.managerLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    handleResult(result.getResultCode(), result.getData());
                }
        );
    }
    
    /**
     * Adiciona uma nova pessoa
     * @param context Contexto da aplicação
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public void addPerson(Context context, String document, String name, int documentType) {
        // Adding has no existing person, so an empty string is sent as the unique ID instead of
        // null.
        launchOperation(context, FaceMatchManager.OperationType.ADD_USER, "", document, name, documentType);
    }
    
    /**
     * Edita o nome e documento de uma pessoa existente
     * @param context Contexto da aplicação
     * @param uniqueId ID único da pessoa
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    public void editPerson(Context context, String uniqueId, String document, String name, int documentType) {
        launchOperation(context, FaceMatchManager.OperationType.EDIT_USER, uniqueId, document, name, documentType);
    }
    
    /**
     * Inicia operação específica
     * @param context Contexto da aplicação
     * @param operationType Tipo de operação
     * @param document CPF ou documento da pessoa
     * @param name Nome da pessoa
     */
    @OptIn(markerClass = ExperimentalGetImage.class)
    private void launchOperation(Context context, FaceMatchManager.OperationType operationType, String uniqueId, String document, String name, int documentType) {
        Intent intent = new Intent(context, FaceMatchManagerActivity.class);

        // Adiciona parâmetros de localização, tema, UUID e URL da API
        if (this.localeString != null && !this.localeString.isEmpty()) {
            intent.putExtra("locale", this.localeString);
        }

        if (this.themeModeString != null && !this.themeModeString.isEmpty()) {
            intent.putExtra("theme_mode", this.themeModeString);
        }

        if (this.uuid != null && !this.uuid.isEmpty()) {
            intent.putExtra("uuid", this.uuid);
        }

        if (this.apiUrl != null && !this.apiUrl.isEmpty()) {
            intent.putExtra("api_url", this.apiUrl);
        }

        // The operation travels as the enum ordinal, so reordering OperationType constants changes
        // which operation the receiving activity runs.
        intent.putExtra("operation_type", operationType.ordinal());
        intent.putExtra("document", document);
        intent.putExtra("uniqueid", uniqueId);
        intent.putExtra("name", name);
        intent.putExtra("document_type", documentType);
        managerLauncher.launch(intent);
    }
    
    /**
     * Define um novo callback
     * @param callback Callback para receber resultados
     */
    public void setCallback(FaceMatchManagerCallback callback) {
        // handleResult reads the field when the result arrives, so a callback swapped during a
        // running operation receives that operation's result.
        this.callback = callback;
    }
    
    /**
     * Define o locale para as operações
     * @param localeString String do locale
     */
    public void setLocale(String localeString) {
        this.localeString = localeString;
    }
    
    /**
     * Obtém o locale atual
     * @return String do locale atual
     */
    public String getLocale() {
        return this.localeString;
    }

    /**
     * Define o modo de tema para as operações
     * @param themeModeString String do modo de tema
     */
    public void setThemeMode(String themeModeString) {
        this.themeModeString = themeModeString;
    }

    /**
     * Obtém o modo de tema atual
     * @return String do modo de tema atual
     */
    public String getThemeMode() {
        return this.themeModeString;
    }
    
    /**
     * Define o UUID para as operações
     * @param uuid String do UUID
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Obtém o UUID atual
     * @return String do UUID atual
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * Define a URL da API para as operações
     * @param apiUrl String da URL da API
     */
    public void setAPIUrl( String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Obtém a URL da API atual
     * @return String da URL da API atual
     */
    public String getAPIUrl() {
        return this.apiUrl;
    }

    private void handleResult(int resultCode, Intent data) {
        // With no callback set, the result is dropped and the activity outcome is lost.
        if (callback == null) return;
        
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Operação concluída com sucesso
                Transaction transaction = data != null ? (Transaction) data.getSerializableExtra("transaction_result") : new Transaction(200, "Operation successful", true);
                String uniqueID = data != null ? data.getStringExtra("user_id") : null;
                
                // Callback mais completo
                callback.onSuccess(transaction, uniqueID);
                break;
            // Custom result codes 3 and 4 sit above RESULT_FIRST_USER. Both report through
            // onError, and the message is null if the Intent lacks "error_message".
            case FaceMatchManagerActivity.RESULT_OPERATION_ERROR:
                // Erro durante a operação
                String errorMessage = data != null ? 
                    data.getStringExtra("error_message") : 
                    "An error occurred during operation";
                callback.onError(errorMessage);
                break;
            case FaceMatchManagerActivity.RESULT_OPERATION_FAILED:
                // Falha na operação
                String failureMessage = data != null ?
                        data.getStringExtra("error_message") :
                        "Operation failed";
                callback.onError(failureMessage);
                break;
            // RESULT_CANCELED and any unrecognised code, including ones added later by the
            // activity, end up as a cancel.
            default:
                // Cancelamento ou resultado desconhecido
                callback.onCancel();
                break;
        }
    }
}
