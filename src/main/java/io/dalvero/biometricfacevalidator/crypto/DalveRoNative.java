package io.dalvero.biometricfacevalidator.crypto;

import android.content.Context;
import android.util.Log;

import androidx.camera.core.ExperimentalGetImage;

import com.google.gson.JsonObject;

import io.dalvero.biometricfacevalidator.BiometricValidationLauncher;
import io.dalvero.biometricfacevalidator.model.ValidationMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Classe JNI para acessar funcionalidades nativas do DalveRo
 */
@ExperimentalGetImage
public class DalveRoNative {
    private static final String TAG = "DalveRoNative";
    private static boolean isInitialized = false;

    static {
        try {
            System.loadLibrary("dalvero"); // libdalvero.so
            Log.d(TAG, "Biblioteca nativa carregada com sucesso");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Biblioteca nativa indisponível para este dispositivo", e);
        }
    }

    // Métodos nativos
    private static native void initialize();
    private static native void cleanup();
    private static native String encrypt(String plaintext);
    private static native String decrypt(String ciphertext);
    private static native String generateAuthPayload(String packageName, String uuid, String mode, 
                                                  String document, String dob, String visitorId, 
                                                  String sdkVersion, String os, String osVersion, 
                                                  String clientIp, String requestId);

    /**
     * Inicializa a biblioteca nativa
     * Deve ser chamado antes de qualquer outro método
     */
    public static synchronized void init() {
        if (!isInitialized) {
            initialize();
            isInitialized = true;
        }
    }

    /**
     * Libera recursos da biblioteca nativa
     * Deve ser chamado quando os recursos não forem mais necessários
     */
    public static synchronized void release() {
        if (isInitialized) {
            cleanup();
            isInitialized = false;
        }
    }

    /**
     * Criptografa uma string usando a biblioteca nativa
     * 
     * @param plaintext Texto a ser criptografado
     * @return Texto criptografado
     */
    public static String encryptData(String plaintext) {
        if (!isInitialized) {
            init();
        }
        return encrypt(plaintext);
    }

    /**
     * Descriptografa uma string usando a biblioteca nativa
     * 
     * @param ciphertext Texto criptografado
     * @return Texto original
     */
    public static String decryptData(String ciphertext) {
        if (!isInitialized) {
            init();
        }
        return decrypt(ciphertext);
    }

    /**
     * Generates an authentication payload using the native JNI implementation.
     * 
     * @param context Context of the host app, whose package name goes in the payload
     * @param uuid The user identification UUID
     * @param validationMode BiometricValidationLauncher mode (LIVENESS_ONLY, LIVENESS_WITH_DOCUMENT, etc.)
     * @param document Document number
     * @param dob Date of birth
     * @param visitorId Device identification
     * @param requestId Request tracking ID
     * @return Payload produced by the native library
     */
    public static String generateAuthPayloadData(
        Context context,
        String uuid,
        ValidationMode validationMode,
        String document,
        String dob,
        String visitorId,
        String requestId) {

        if (!isInitialized) {
            init();
        }

        // Convert ValidationMode to string
        String validationModeStr;
        if (validationMode == ValidationMode.LIVENESS_ONLY) {
            validationModeStr = "liveness";
        } else if (validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
            validationModeStr = "facial";
        } else if (validationMode == ValidationMode.FACE_MATCH) {
            validationModeStr = "facematch";
        } else if (validationMode == ValidationMode.FACE_MATCH_EXACT) {
            validationModeStr = "facematchexact";
        } else {
            validationModeStr = "";
        }
        // Get package name
        String packageID = context.getPackageName();

        // Get SDK version
        String sdkVersion = BiometricValidationLauncher.getSdkVersion();

        // Get operating system info (Android = 1)
        String so = "1";

        // Get OS version
        String soVersion = String.valueOf(BiometricValidationLauncher.getApiLevel());

        // Get public IP address
        String ipAddress = getPublicIpAddress();

        return generateAuthPayload(
            packageID,
            uuid,
            validationModeStr,
            document,
            dob,
            visitorId,
            sdkVersion,
            so,
            soVersion,
            ipAddress,
            requestId
        );
    }

    /**
     * Builds the authentication payload JSON (cleartext); packageName is the host app's, from context.
     */
    public static String buildAuthPayloadJson(
        Context context,
        String uuid,
        ValidationMode validationMode,
        String document,
        String dob,
        String visitorId,
        String requestId) {

        String validationModeStr;
        if (validationMode == ValidationMode.LIVENESS_ONLY) {
            validationModeStr = "liveness";
        } else if (validationMode == ValidationMode.LIVENESS_WITH_DOCUMENT) {
            validationModeStr = "facial";
        } else if (validationMode == ValidationMode.FACE_MATCH) {
            validationModeStr = "facematch";
        } else if (validationMode == ValidationMode.FACE_MATCH_EXACT) {
            validationModeStr = "facematchexact";
        } else {
            validationModeStr = "";
        }

        String packageID = context.getPackageName();
        String sdkVersion = BiometricValidationLauncher.getSdkVersion();
        String so = "1";
        String soVersion = String.valueOf(BiometricValidationLauncher.getApiLevel());
        String ipAddress = getPublicIpAddress();

        JsonObject json = new JsonObject();
        json.addProperty("type", validationModeStr);
        json.addProperty("uuid", uuid == null ? "" : uuid);
        json.addProperty("document", document == null ? "" : document);
        json.addProperty("dob", dob == null ? "" : dob);
        json.addProperty("deviceID", visitorId == null ? "" : visitorId);
        json.addProperty("sdkVersion", sdkVersion);
        json.addProperty("so", so);
        json.addProperty("soVersion", soVersion);
        json.addProperty("packageName", packageID);
        json.addProperty("requestId", requestId == null ? "" : requestId);
        json.addProperty("ipAddress", ipAddress);

        return json.toString();
    }

    public static String getPublicIpAddress() {
        try {
            URL url = new URL("https://api.ipify.org");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(30000);

            // Read the response; the reader is closed on every path.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                return in.readLine();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "0.0.0.0"; // Fallback IP
        }
    }
}
