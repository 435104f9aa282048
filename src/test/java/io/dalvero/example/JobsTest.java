/*
 * Runs each job of the example host against one ApiServer that the class shares. Tests are named
 * t1 to t9 and run in name order, because later tests use ids kept in static fields by earlier
 * ones. Each test starts a flow with key-value settings and reads fields from the callback line it
 * expects. Documents go in formatted, and several results return them as digits only.
 */
package io.dalvero.example;

import static io.dalvero.example.Flows.run;
import static io.dalvero.example.Flows.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.dalvero.biometricfacevalidator.DeviceIdHelper;
import io.dalvero.server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * One test per job, run by the example's host screen with the simulated person before the camera,
 * against one server: people registered first are found by the later tests.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * These documents are formatted with dots and a dash, while t2 and t4 expect the digits back.
     */
    private static final String ANA = "529.982.247-25", BRUNO = "390.533.447-05", DIEGO = "123.456.789-09";
    private static ApiServer server;
    /**
     * t1 sets these ids, and t2, t5 and t6 read them, so a later test run on its own finds them
     * null.
     */
    private static String url, anaId, brunoId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        url = server.url();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void t1_registersOnCameraThroughLauncherAndManager() throws Exception {
        // The add flow takes a name, while add-user below registers bruno without one.
        String out = run(url, "flow", "add", "person", "ana", "document", ANA, "name", "Ana Lima");
        assertEquals(out, "200", value(out, "onSuccess", "code"));
        anaId = value(out, "onSuccess", "uniqueId");
        out = run(url, "flow", "add-user", "person", "bruno", "document", BRUNO);
        assertEquals(out, "200", value(out, "onSuccess", "code"));
        brunoId = value(out, "onSuccess", "uniqueId");
        // Both ids must be longer than 8 characters and differ from each other.
        assertTrue(out, brunoId.length() > 8 && anaId.length() > 8 && !brunoId.equals(anaId));
    }

    @Test
    public void t2_updatesByUniqueIdThenByDocumentKeepingTheName() throws Exception {
        // The edit by uniqueId gives bruno his name.
        String out = run(url, "flow", "edit", "person", "bruno", "uniqueId", brunoId, "document", BRUNO,
                "name", "Bruno Souza");
        assertEquals(out, "200", value(out, "onSuccess", "code"));
        // A new face for the person with that document, and no name.
        out = run(url, "flow", "edit-user", "person", "carla", "document", BRUNO);
        assertEquals(out, "200", value(out, "onSuccess", "code"));
        // Carla's face now belongs to bruno's record, so searching with it finds bruno. The name
        // set by the first edit survives, and the document comes back as digits only.
        out = run(url, "flow", "facematch", "person", "carla", "challenges", "off");
        assertEquals(out, "true", value(out, "onValidationComplete", "match"));
        assertEquals(out, brunoId, value(out, "onValidationComplete", "uniqueId"));
        assertEquals(out, "Bruno Souza", value(out, "onValidationComplete", "name"));
        assertEquals(out, "39053344705", value(out, "onValidationComplete", "document"));
    }

    @Test
    public void t3_livenessGivesSuccessConfidenceAndFace() throws Exception {
        String out = run(url, "flow", "liveness", "person", "ana");
        assertEquals(out, "true", value(out, "onValidationComplete", "success"));
        // Confidence is compared on a 0 to 100 scale.
        assertTrue(out, Float.parseFloat(value(out, "onValidationComplete", "confidence")) >= 70f);
        // The returned face image is in portrait, 480 wide by 640 high.
        assertEquals(out, "480x640", value(out, "onValidationComplete", "image"));
    }

    @Test
    public void t4_livenessWithDocumentGivesThePersonsData() throws Exception {
        // The birth date goes in as day/month/year and is expected back as year-month-day.
        String out = run(url, "flow", "document", "person", "ana", "cpf", ANA, "birthDate", "15/03/1990");
        assertEquals(out, "true", value(out, "onValidationComplete", "success"));
        assertEquals(out, "Ana Lima", value(out, "onValidationComplete", "name"));
        assertEquals(out, "52998224725", value(out, "onValidationComplete", "cpf"));
        assertEquals(out, "1990-03-15", value(out, "onValidationComplete", "birthDate"));
        // Similarity, unlike confidence, is compared on a 0 to 1 scale.
        assertTrue(out, Float.parseFloat(value(out, "onValidationComplete", "similarity")) >= 0.5f);
        assertEquals(out, "true", value(out, "onValidationComplete", "available"));
    }

    @Test
    public void t5_faceSearchFindsWithChallengesAndMissesWithout() throws Exception {
        String out = run(url, "flow", "facematch", "person", "ana");
        assertEquals(out, "true", value(out, "onValidationComplete", "match"));
        assertEquals(out, anaId, value(out, "onValidationComplete", "uniqueId"));
        assertEquals(out, "Ana Lima", value(out, "onValidationComplete", "name"));
        // Eva was never registered, so the search neither matches nor succeeds.
        out = run(url, "flow", "facematch", "person", "eva", "challenges", "off");
        assertEquals(out, "false", value(out, "onValidationComplete", "match"));
        assertEquals(out, "false", value(out, "onValidationComplete", "success"));
    }

    @Test
    public void t6_exactMatchesTheRightPersonOnly() throws Exception {
        // The exact job checks a face against the given document. Ana's face with her own document
        // matches, and diego's face with ana's document does not.
        String out = run(url, "flow", "exact", "person", "ana", "document", ANA);
        assertEquals(out, "true", value(out, "onValidationComplete", "match"));
        assertEquals(out, anaId, value(out, "onValidationComplete", "uniqueId"));
        out = run(url, "flow", "exact", "person", "diego", "document", ANA);
        assertEquals(out, "false", value(out, "onValidationComplete", "match"));
        assertEquals(out, "false", value(out, "onValidationComplete", "success"));
    }

    @Test
    public void t7_stillImageIsRegisteredAndAPhotoRefused() throws Exception {
        String out = run(url, "flow", "upload", "person", "diego", "document", DIEGO, "name", "Diego");
        assertEquals(out, "200", value(out, "onSuccess", "code"));
        assertNotEquals(out, "null", value(out, "onSuccess", "uniqueId"));
        // The "photo:" prefix shows a photo of the person instead of the live person, and liveness
        // refuses it.
        out = run(url, "flow", "upload", "person", "photo:eva", "document", DIEGO, "name", "Eva");
        assertTrue(out, value(out, "onError", "message").startsWith("Vivacidade insuficiente"));
    }

    @Test
    public void t8_nativeRoundTripAndPayloadCarryTheValuesAndTheStableDeviceId() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String deviceId = DeviceIdHelper.getOrCreateDeviceId(app);
        // The device id must be stable: the second call returns the one created by the first.
        assertEquals(deviceId, DeviceIdHelper.getOrCreateDeviceId(app));
        // The round trip covers non-ASCII text, so the ciphertext must differ from it while the
        // decrypted text must equal it.
        String out = run(url, "flow", "native", "text", "olá mundo", "document", ANA, "birthDate", "15/03/1990");
        assertNotEquals(out, "olá mundo", value(out, "onNative", "encrypted"));
        assertEquals(out, "olá mundo", value(out, "onNative", "decrypted"));
        String payload = value(out, "onNative", "payload");
        // Document and date appear in the payload exactly as given, unlike the digits-only
        // outputs. The device id must equal the helper's stable value.
        for (String field : new String[]{"\"uuid\":\"example-host\"", "\"document\":\"" + ANA + "\"",
                "\"dob\":\"15/03/1990\"", "\"deviceID\":\"" + deviceId + "\"",
                "\"packageName\":\"" + app.getPackageName() + "\""}) {
            assertTrue(payload, payload.contains(field));
        }
    }

    @Test
    public void t9_aPhotoFailsLivenessInTheChosenLanguage() throws Exception {
        // The locale setting picks the language of the failure message.
        String out = run(url, "flow", "liveness", "person", "photo:ana", "locale", "en");
        assertEquals(out, "false", value(out, "onValidationComplete", "success"));
        assertTrue(out, value(out, "onValidationComplete", "message").startsWith("Could not confirm a live person"));
        out = run(url, "flow", "liveness", "person", "photo:ana", "locale", "pt-BR");
        // When liveness fails, no face image is returned.
        assertEquals(out, "none", value(out, "onValidationComplete", "image"));
        assertTrue(out, value(out, "onValidationComplete", "message").startsWith("Não foi possível confirmar"));
    }
}
