/*
 * Sends face images to a remote biometric service over OkHttp. Each validation and user-management
 * method compresses the bitmap to PNG, Base64-encodes it and encrypts it with the SessionCrypto
 * singleton. It then hands the result to a private helper that posts JSON with a bearer token and
 * an X-Key-Id header. apiUrl, accessToken and the optional session come from setters and are
 * shared by every request, so they must be set before calling. Manager calls swap "api." for
 * "manager." in the base URL, and these methods report failures as null rather than throwing.
 */
package io.dalvero.biometricfacevalidator.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import androidx.annotation.OptIn;
import androidx.camera.core.ExperimentalGetImage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.dalvero.biometricfacevalidator.auth.DalveRoSession;
import io.dalvero.biometricfacevalidator.crypto.SessionCrypto;
import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchApiResponse;
import io.dalvero.biometricfacevalidator.model.FaceMatchResult;
import io.dalvero.biometricfacevalidator.model.LivenessValidationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@OptIn(markerClass = ExperimentalGetImage.class)
public class DocumentValidator {

    private final Context context;

    /**
     * Base URL to which each request path is appended; it stays null until setApiUrl runs.
     */
    private String apiUrl = null;
    private  String accessToken = null;
    private static final String TAG = "DocumentValidator";

    /**
     * Optional session; when set, its id, nonce and challenges are added to the face-match and
     * liveness request bodies only.
     */
    private DalveRoSession session;

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setSession(DalveRoSession session) {
        this.session = session;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public DocumentValidator(Context context) {
        this.context = context;
    }

    /**
     * Null means either rejected input (a null or invalid DocumentInfo, or a null bitmap) or a
     * failure in encoding, encryption or the request, since every exception is caught here.
     */
    public DocumentValidationResult validateDocument(DocumentInfo documentInfo, Bitmap faceBitmap) {
        if (documentInfo == null || !documentInfo.isValid() || faceBitmap == null) {
            return null;
        }

        try {
            String imageBase64 = bitmapToBase64(faceBitmap);

            String facialEncrypted = SessionCrypto.getInstance()
                .encrypt(imageBase64);

            return performValidationRequest(documentInfo, facialEncrypted);

        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Returns null for a null bitmap or any exception; otherwise it returns the result of
     * performFaceMatchRequest, which may carry an error taken from a 400 response.
     */
    public FaceMatchResult validateFaceMatch( Bitmap faceBitmap, String... document) {

        if (faceBitmap == null) {
            return null;
        }

        try {
            String imageBase64 = bitmapToBase64(faceBitmap);

            String facialEncrypted = SessionCrypto.getInstance()
                .encrypt(imageBase64);

            return performFaceMatchRequest( facialEncrypted);

        } catch (Exception ex) {

            return null;
        }
    }

    public FaceMatchResult validateFaceMatchExact( String document, Bitmap faceBitmap) {

        // Only an empty document is rejected here; a null document passes, because "".equals(null)
        // is false.
        if ("".equals(document) || faceBitmap == null) {
            return null;
        }

        try {
            String imageBase64 = bitmapToBase64(faceBitmap);

            String facialEncrypted = SessionCrypto.getInstance()
                .encrypt(imageBase64);

            return performFaceMatchExactRequest( document, facialEncrypted);

        } catch (Exception ex) {

            return null;
        }
    }

        public FaceMatchApiResponse addUser( String Document,String Name,int DocumentType,Bitmap faceBitmap) {
            if (faceBitmap == null) return null;
            try {
                String imageBase64 = bitmapToBase64(faceBitmap);
                // String.replace changes every occurrence of "api." in apiUrl; a null apiUrl
                // throws here, and the catch turns that into null.
                String managerUrl = apiUrl.replace("api.", "manager.");
                // ensureKey runs with the manager URL before encrypt, and the helper later reads
                // the X-Key-Id value from the same singleton, so keep this order.
                SessionCrypto.getInstance().ensureKey(managerUrl);
                String facialEncrypted = SessionCrypto.getInstance().encrypt(imageBase64);
                // Name and DocumentType are passed in the helper's parameter order, which differs
                // from this method's order.
                return performFaceManagerRequest( Document,DocumentType,Name, facialEncrypted, "add");
            } catch (Exception ex) {
                return null;
            }
        }
        public FaceMatchApiResponse updateUser(String uniqueID, String Document,String Name,int DocumentType, Bitmap faceBitmap) {
            if (faceBitmap == null) return null;
            try {
                String imageBase64 = bitmapToBase64(faceBitmap);
                String managerUrl = apiUrl.replace("api.", "manager.");
                SessionCrypto.getInstance().ensureKey(managerUrl);
                String facialEncrypted = SessionCrypto.getInstance().encrypt(imageBase64);
                // The action string makes the request path end in update/ followed by uniqueID.
                return performFaceManagerRequest(Document,DocumentType, Name, facialEncrypted, "update/"+uniqueID);
            } catch (Exception ex) {
                return null;
            }
        }



   public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. NO_WRAP keeps the Base64
        // text on one line, with no newlines inside the JSON string.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        byte[] byteArray = outputStream.toByteArray();

        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * A new client is built for every request, so connection pools are not reused across calls. A
     * connection may take up to 5 s to open, and each read or write up to 30 s.
     */
    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    }

    /**
     * An IOException from the call is printed and becomes null; any other exception propagates to
     * validateDocument, which also returns null.
     */
    private DocumentValidationResult performValidationRequest( DocumentInfo documentInfo, String faceData) throws Exception {
        OkHttpClient client = createClient();

        JsonObject json = new JsonObject();
        json.addProperty("facial", faceData);

        RequestBody body = RequestBody.create(json.toString(),MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
            .url(apiUrl + "/api/v1/biometria/facial")
            .post(body)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + accessToken)
            .header("X-Key-Id", SessionCrypto.getInstance().getKeyIdOrEmpty())
            .build();

        try (Response response = client.newCall(request).execute()) {

            // Any non-2xx status yields null, and no detail from the response is kept.
            if (!response.isSuccessful()) {

                return null;

            }
            assert response.body() != null;
            String responseBody = response.body().string();

            return DocumentValidationResult.fromJson(responseBody);
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    private FaceMatchResult performFaceMatchRequest( String faceData) throws Exception {
        OkHttpClient client = createClient();

        JsonObject json = new JsonObject();
        json.addProperty("facial", faceData);
        // Session fields must be added before json.toString() below, which serialises the body
        // once.
        anexarSessao(json);

        RequestBody body = RequestBody.create(   json.toString(),  MediaType.parse("application/json; charset=utf-8"));

        Request request = new Request.Builder()
            .url(apiUrl + "/api/v1/biometria/facematch/search")
            .post(body)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + accessToken)
            .header("X-Key-Id", SessionCrypto.getInstance().getKeyIdOrEmpty())
            .build();

        try (Response response = client.newCall(request).execute()) {
        // Only 200 and 400 are parsed; any other status, including other 2xx codes, returns null.
        if (response.code() != 400 && response.code() != 200 ) {
            return null;
            }

            assert response.body() != null;
            String responseBody = response.body().string();
            FaceMatchApiResponse apiResponse = FaceMatchApiResponse.fromJson(responseBody);

        // A 400 becomes a FaceMatchResult holding the server's transaction message and code, which
        // lets callers tell a rejection from a transport failure; without a transaction object the
        // result is null.
        if (response.code() == 400) {

            if (apiResponse == null || apiResponse.getTransaction() == null) return null;
            FaceMatchResult fResult= new FaceMatchResult();
            fResult.setError(apiResponse.getTransaction().getMessage());
            fResult.setTransactionCode(apiResponse.getTransaction().getCode());

            return fResult;
        }

        // A 200 counts only when its transaction reports success; the parsed FaceMatchResult is
        // then marked successful and returned.
        if (apiResponse == null || apiResponse.getTransaction() == null || !apiResponse.getTransaction().isSuccess()) return null;

            FaceMatchResult fResult=   apiResponse.getFaceMatchResult();
            fResult.setSuccess();
            return apiResponse.getFaceMatchResult();
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Follows the same flow and status handling as performFaceMatchRequest, but adds the document
     * to the body and posts to the exact endpoint.
     */
    private FaceMatchResult performFaceMatchExactRequest( String document, String faceData) throws Exception {
        OkHttpClient client = createClient();

        JsonObject json = new JsonObject();
        json.addProperty("facial", faceData);
        json.addProperty("document", document);
        anexarSessao(json);

        RequestBody body = RequestBody.create(
            json.toString(),
            MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
            .url(apiUrl + "/api/v1/biometria/facematch/exact")
            .post(body)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + accessToken)
            .header("X-Key-Id", SessionCrypto.getInstance().getKeyIdOrEmpty())
            .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 400 && response.code() != 200 ) {
                return null;
            }
            assert response.body() != null;
            String responseBody = response.body().string();
            FaceMatchApiResponse apiResponse = FaceMatchApiResponse.fromJson(responseBody);

            if (response.code() == 400) {

                if (apiResponse == null || apiResponse.getTransaction() == null) return null;
                FaceMatchResult fResult= new FaceMatchResult();
                fResult.setError(apiResponse.getTransaction().getMessage());
                fResult.setTransactionCode(apiResponse.getTransaction().getCode());

                return fResult;
            }

            if (apiResponse == null || apiResponse.getTransaction() == null || !apiResponse.getTransaction().isSuccess()) return null;

            FaceMatchResult fResult=   apiResponse.getFaceMatchResult();
            fResult.setSuccess();
            return apiResponse.getFaceMatchResult();
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Anexa os dados da sessão (id, nonce e desafios) à requisição.
     * Sem sessão, os campos simplesmente não aparecem.
     */
    private void anexarSessao(JsonObject json) {
        // Without a session nothing is added, so the body holds only the request's own fields.
        if (session == null) {
            return;
        }
        json.addProperty("SessionId", session.getSessionId());
        json.addProperty("Nonce", session.getNonce());
        // SessionId and Nonce are already in place when the challenges are null; an empty list
        // still produces an empty Challenges array.
        if (session.getChallenges() == null) {
            return;
        }
        JsonArray challenges = new JsonArray();
        for (String c : session.getChallenges()) {
            challenges.add(c);
        }
        json.add("Challenges", challenges);
    }

    /**
     * This overload is chosen by its (double, String) parameters. The encrypted image goes under
     * "liveness" and the score under "livenessConfidence".
     */
    private Boolean performValidationRequest(double liveness, String faceData) throws Exception {
        OkHttpClient client = createClient();

        JsonObject json = new JsonObject();
        json.addProperty("liveness", faceData);
        json.addProperty("livenessConfidence", liveness);
        anexarSessao(json);

        RequestBody body = RequestBody.create(
            json.toString(),
            MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
            .url(apiUrl + "/api/v1/biometria/liveness")
            .post(body)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + accessToken)
            .header("X-Key-Id", SessionCrypto.getInstance().getKeyIdOrEmpty())
            .build();

        try (Response response = client.newCall(request).execute()) {

            if (!response.isSuccessful()) {

                return null;

            }
            assert response.body() != null;
            String responseLiveness = response.body().string();
            LivenessValidationResult result = LivenessValidationResult.fromJson(responseLiveness);

            // Returns the server's success flag; null here means a non-2xx status or an
            // IOException, not a failed liveness check.
            return result.getIsSuccess();
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * The bitmap is not checked here: a null bitmap fails inside bitmapToBase64, and the catch
     * returns null.
     */
    public Boolean validateLiveness(double liveness, Bitmap faceBitmap) {

        try {
            String imageBase64 = bitmapToBase64(faceBitmap);

            String facialEncrypted = SessionCrypto.getInstance()
                .encrypt(imageBase64);

            return performValidationRequest(liveness, facialEncrypted);

        } catch (Exception ex) {

            return null;
        }
    }

    /**
     * Manager requests carry no session fields, and the body uses the capitalised keys Face,
     * Document, Name and DocumentType.
     */
    private FaceMatchApiResponse performFaceManagerRequest(String Document, int DocumentType, String Name, String faceData, String action) throws Exception {
        OkHttpClient client = createClient();
        JsonObject json = new JsonObject();
        json.addProperty("Face", faceData);
        json.addProperty("Document", Document);
        json.addProperty("Name", Name);
        json.addProperty("DocumentType", DocumentType);
        RequestBody body = RequestBody.create( json.toString(),MediaType.parse("application/json; charset=utf-8"));

        String managerUrl = this.apiUrl.replace("api.", "manager.");

        Request.Builder requestBuilder = new Request.Builder()
            .url(managerUrl + "/api/v1/facematch/"+ action )
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer " + accessToken)
            .header("X-Key-Id", SessionCrypto.getInstance().getKeyIdOrEmpty());

        // The action "add" is sent as POST. Anything else, such as "update/<id>", is sent as PATCH.
        if (action.equals("add")) {
            requestBuilder.post(body);
        } else {
            requestBuilder.patch(body);
        }
        Request request = requestBuilder.build();

        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 400 && response.code() != 200 ) return null;
            assert response.body() != null;
            String responseBody = response.body().string();
            FaceMatchApiResponse apiResponse = FaceMatchApiResponse.fromJson(responseBody);

            // Unlike the face-match helpers, a 400 returns the parsed response itself, so callers
            // read the error from its transaction; a missing transaction still gives null.
            if (response.code() == 400) {
                return (apiResponse == null || apiResponse.getTransaction() == null) ? null : apiResponse;
            }

            // A 200 response is returned only when its transaction reports success.
            if (apiResponse == null || apiResponse.getTransaction() == null || !apiResponse.getTransaction().isSuccess()) return null;

            return apiResponse;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

}
