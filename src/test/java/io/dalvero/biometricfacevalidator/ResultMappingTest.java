/*
 * Checks how BiometricValidationLauncher and FaceMatchManager turn an activity result into the
 * host's callbacks, and how FaceMatchManagerValidator reports an add and an edit against a local
 * ApiServer. Launchers and managers are registered on a Host before controller.setup(); each test
 * then launches and has Robolectric deliver a chosen result code and extras to the recorded start,
 * so no validation screen runs. Every callback value lands in received, which validate and await
 * check by exact count.
 */
package io.dalvero.biometricfacevalidator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import io.dalvero.biometricfacevalidator.model.DocumentInfo;
import io.dalvero.biometricfacevalidator.model.DocumentValidationResult;
import io.dalvero.biometricfacevalidator.model.FaceMatchManagerConfig;
import io.dalvero.biometricfacevalidator.model.FaceMatchResult;
import io.dalvero.biometricfacevalidator.model.Transaction;
import io.dalvero.biometricfacevalidator.model.ValidationMode;
import io.dalvero.biometricfacevalidator.model.ValidationResult;
import io.dalvero.example.SimulatedPerson;
import io.dalvero.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * How the launchers turn an activity's result code and extras into the host's callback, and how the
 * manager's validator answers the callback it was started with.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultMappingTest {
    /**
     * Applies the library's theme before super.onCreate, where AppCompat reads it.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_BiometricFaceValidator);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * get() builds the activity without running its lifecycle; setup() comes only after a launcher
     * or manager has registered.
     */
    private final ActivityController<Host> controller = Robolectric.buildActivity(Host.class);
    private final Host host = controller.get();
    /**
     * Every callback value in arrival order; a two-argument success adds the transaction and the
     * id as two entries.
     */
    private final List<Object> received = new ArrayList<>();
    private final FaceMatchManager.FaceMatchManagerCallback managerCallback = new FaceMatchManager.FaceMatchManagerCallback() {
        // The one-argument success records a marker text, so an assertion shows it if that
        // overload is called instead.
        @Override public void onSuccess(Transaction result) { received.add("success without id"); }
        @Override public void onSuccess(Transaction result, String uniqueId) { received.add(result); received.add(uniqueId); }
        @Override public void onError(String error) { received.add("error:" + error); }
        @Override public void onCancel() { received.add("cancel"); }
    };

    @Test
    public void faceMatchSuccessCarriesMatchConfidenceAndImage() {
        // Confidence goes in as an int and comes back as 87f; the image is the 4x4 PNG from png().
        Intent data = new Intent()
                .putExtra("success_message", "ok")
                .putExtra("document_vivacity_confidence", 87)
                .putExtra("face_image", png())
                .putExtra("face_match_result", true)
                .putExtra("face_match_success", true)
                .putExtra("face_match_unique_id", "u-1")
                .putExtra("face_match_document", "52998224725")
                .putExtra("face_match_full_name", "Ana")
                .putExtra("face_match_similarity", 0.91f);
        ValidationResult r = validate(launcher(config(ValidationMode.FACE_MATCH)), Activity.RESULT_OK, data);
        assertTrue(r.isSuccess());
        assertEquals("ok", r.getMessage());
        assertEquals(87f, r.getVivacityConfidence(), 0f);
        assertEquals(4, r.getFaceBitmap().getWidth());
        assertEquals(ValidationMode.FACE_MATCH, r.getValidationMode());
        assertNull(r.getDocumentResult());
        FaceMatchResult m = r.getFaceMatchResult();
        assertTrue(m.isMatch());
        assertEquals("u-1", m.getUniqueID());
        assertEquals("52998224725", m.getDocument());
        assertEquals("Ana", m.getFullName());
        assertEquals(0.91f, m.getSimilarity(), 0f);
    }

    @Test
    public void documentModeCarriesTheDocumentResultAndSucceedsOnlyWhenAvailable() {
        BiometricValidationLauncher launcher = launcher(config(ValidationMode.LIVENESS_WITH_DOCUMENT)
                .setDocumentInfo(new DocumentInfo("52998224725", new Date(0))));
        Intent data = new Intent()
                .putExtra("success_message", "ok")
                .putExtra("document_vivacity_confidence", 90)
                .putExtra("document_name", "Ana")
                .putExtra("document_cpf", "52998224725")
                .putExtra("document_birth_date", "07/03/1990")
                .putExtra("document_vivacity", "Vivo")
                .putExtra("document_similarity", 0.8f)
                .putExtra("document_probability", "alta")
                .putExtra("document_available", true);
        ValidationResult r = validate(launcher, Activity.RESULT_OK, data);
        assertTrue(r.isSuccess());
        assertEquals(90f, r.getVivacityConfidence(), 0f);
        assertEquals(ValidationMode.LIVENESS_WITH_DOCUMENT, r.getValidationMode());
        assertNull(r.getFaceMatchResult());
        DocumentValidationResult d = r.getDocumentResult();
        assertEquals("Ana", d.getFullName());
        assertEquals("52998224725", d.getDocument());
        assertEquals("07/03/1990", d.getDateOfBirth());
        assertEquals("Vivo", d.getFacialBiometrics().getLiveness());
        assertEquals(0.8f, d.getFacialBiometrics().getSimilarity(), 0f);
        assertEquals("alta", d.getFacialBiometrics().getProbability());
        assertTrue(d.getFacialBiometrics().isAvailable());
        // The face does not match the document: the data comes back, as a failed check.
        r = validate(launcher, Activity.RESULT_OK, data.putExtra("document_available", false));
        // RESULT_OK alone does not make success in document mode; the available flag decides it.
        assertFalse(r.isSuccess());
        assertFalse(r.getDocumentResult().getFacialBiometrics().isAvailable());
    }

    @Test
    public void canceledCarriesTheErrorAndAFailedMatch() {
        Intent data = new Intent()
                .putExtra("error_message", "no match")
                .putExtra("face_match_result", true)
                .putExtra("face_match_success", false)
                .putExtra("face_match_similarity", 0.2f);
        // RESULT_CANCELED still carries error_message and the face match extras into the result.
        ValidationResult r = validate(launcher(config(ValidationMode.FACE_MATCH)), Activity.RESULT_CANCELED, data);
        assertFalse(r.isSuccess());
        assertEquals("no match", r.getMessage());
        // No confidence or image extra was sent, so these read 0 and null.
        assertEquals(0f, r.getVivacityConfidence(), 0f);
        assertNull(r.getFaceBitmap());
        assertFalse(r.getFaceMatchResult().isMatch());
        assertEquals(0.2f, r.getFaceMatchResult().getSimilarity(), 0f);
    }

    @Test
    public void errorCodeCarriesItsMessageAndUnknownCodesCancel() {
        BiometricValidationLauncher launcher = launcher(config(ValidationMode.LIVENESS_ONLY));
        // A result code of 3 passes error_message through as the message, while RESULT_FIRST_USER
        // is treated as a cancel and replaces the extra with a fixed text.
        ValidationResult r = validate(launcher, 3,
                new Intent().putExtra("error_message", "camera denied"));
        assertFalse(r.isSuccess());
        assertEquals("camera denied", r.getMessage());
        assertNull(r.getFaceMatchResult());
        r = validate(launcher, Activity.RESULT_FIRST_USER,
                new Intent().putExtra("error_message", "ignored"));
        assertFalse(r.isSuccess());
        assertEquals("Validation was cancelled", r.getMessage());
    }

    @Test
    public void managerSuccessGivesTransactionAndUniqueId() {
        // Transaction does not override equals, so the assertion holds only if the callback gets
        // the very instance put in the extra.
        Transaction t = new Transaction(200, "ok", true);
        manage(manager(), FaceMatchManagerActivity.RESULT_OPERATION_SUCCESS, new Intent()
                .putExtra(FaceMatchManagerActivity.EXTRA_TRANSACTION_RESULT, t)
                .putExtra(FaceMatchManagerActivity.EXTRA_USER_ID, "u-9"));
        assertEquals(List.of(t, "u-9"), received);
    }

    @Test
    public void managerErrorFailureAndCancelReachTheirCallbacks() {
        FaceMatchManager manager = manager();
        // Error and failed codes both end in onError with the extra's message; RESULT_CANCELED
        // with no data ends in onCancel.
        manage(manager, FaceMatchManagerActivity.RESULT_OPERATION_ERROR,
                new Intent().putExtra(FaceMatchManagerActivity.EXTRA_ERROR_MESSAGE, "camera denied"));
        manage(manager, FaceMatchManagerActivity.RESULT_OPERATION_FAILED,
                new Intent().putExtra(FaceMatchManagerActivity.EXTRA_ERROR_MESSAGE, "server refused"));
        manage(manager, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("error:camera denied", "error:server refused", "cancel"), received);
    }

    @Test
    public void validatorAddAndEditOnCameraAnswerTheCallbackGivenThere() throws Exception {
        // A local server answers auth, add and edit, so unlike the other tests this one goes over
        // the network.
        ApiServer server = ApiServer.start(0);
        controller.setup();
        FaceMatchManagerValidator validator = new FaceMatchManagerValidator(host,
                new FaceMatchManagerConfig.Builder().setUuid("example-host").setApiUrl(server.url()).build());
        try {
            // Auth is waited for before any user operation starts.
            validator.startAuth(new FaceMatchManagerValidator.AuthCallback() {
                @Override public void onAuthSuccess() { received.add("auth"); }
                @Override public void onAuthError(String error) { received.add(error); }
            });
            await(1);
            // The simulated person is what the camera shows to the add and edit captures.
            ProcessCameraProvider.setFrameSource(SimulatedPerson.of("ana"));
            validator.startAddUser("52998224725", "Ana", 1, new PreviewView(host), host, managerCallback);
            // Add yields two entries, the transaction and the new id, bringing the total to 3;
            // edit brings it to 5.
            await(3);
            validator.startEditUser("52998224725", "Ana Lima", 1, new PreviewView(host), host, managerCallback);
            await(5);
            // The order is fixed: auth, then add's transaction and id, then edit's transaction and
            // id.
            assertEquals("auth", received.get(0));
            assertEquals(200, ((Transaction) received.get(1)).getCode());
            assertTrue(String.valueOf(received.get(2)).length() > 8);
            assertEquals("Person updated successfully", ((Transaction) received.get(3)).getMessage());
            // Edit calls the two-argument success with a null id.
            assertNull(received.get(4));
        } finally {
            // Clears the shared frame source so later tests start without the simulated person,
            // even when an assertion failed.
            ProcessCameraProvider.setFrameSource(null);
            validator.stop();
            server.stop();
        }
    }

    /** Runs the main looper until {@code count} callbacks arrived, for at most a minute. */
    private void await(int count) throws InterruptedException {
        // Each pass idles the main looper 50 ms and sleeps 50 ms of real time, so work on other
        // threads can post back; the final check fails on too few and on too many callbacks.
        for (long end = System.currentTimeMillis() + 60_000; received.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(received.toString(), count, received.size());
    }

    private static FaceBiometricConfig.Builder config(ValidationMode mode) {
        // The launched screen never runs in these tests, so the URL only has to satisfy the
        // builder.
        return new FaceBiometricConfig.Builder().setValidationMode(mode).setUuid("u").setApiUrl("http://127.0.0.1:1");
    }

    /** Registered before the host starts, as androidx requires. */
    private BiometricValidationLauncher launcher(FaceBiometricConfig.Builder config) {
        // received::add serves as the result callback, so each ValidationResult lands in the list.
        BiometricValidationLauncher launcher = new BiometricValidationLauncher(host, received::add, config.build());
        controller.setup();
        return launcher;
    }

    /**
     * Launches, answers, expects exactly one result and removes it, so a second call in the same
     * test starts from an empty list.
     */
    private ValidationResult validate(BiometricValidationLauncher launcher, int code, Intent data) {
        launcher.launch(host);
        answer(code, data);
        assertEquals(1, received.size());
        return (ValidationResult) received.remove(0);
    }

    /**
     * Built like launcher(): registered first, then the host is set up.
     */
    private FaceMatchManager manager() {
        FaceMatchManager manager = new FaceMatchManager(host, managerCallback, new FaceMatchManagerConfig.Builder().setUuid("u").setApiUrl("http://127.0.0.1:1").build());
        controller.setup();
        return manager;
    }

    private void manage(FaceMatchManager manager, int code, Intent data) {
        // Always launches addUser; the result codes under test are delivered to that launch.
        manager.addUser(host, "52998224725", 1);
        answer(code, data);
    }

    /** The launched activity finishes with this result. */
    private void answer(int code, Intent data) {
        // Takes the next recorded start and delivers the result to the launcher registered for it.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(started, code, data);
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 bitmap, whose width the face match test reads back.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
