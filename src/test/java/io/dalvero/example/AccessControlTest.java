/*
 * Runs the example host's access-control flow against one ApiServer that the whole class shares,
 * and reads the host's callback lines through the Flows helpers. People are registered lazily by
 * the first test that needs them, and the static anaId records that this happened, so test order
 * does not matter. A sequence such as "ana:6,nobody:3" puts each person before the simulated
 * camera for that many seconds, and tests cut the output at the onCamera markers to check each
 * person's part. Two tests drive HostActivity directly: one against a slow local HTTP server, one
 * without camera permission.
 */
package io.dalvero.example;

import static io.dalvero.example.Flows.after;
import static io.dalvero.example.Flows.run;
import static io.dalvero.example.Flows.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import io.dalvero.biometricfacevalidator.auth.TerminalCredential;
import io.dalvero.server.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The access-control terminal and its failure paths, with ana and diego registered. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {
    /**
     * These fields are static, so the server and ana's id outlive each test instance. anaId stays
     * null until register runs.
     */
    private static ApiServer server;
    private static String url, anaId;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(0);
        url = server.url();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Registers ana (allowed at the restricted point) and diego (not allowed) once, from stills. */
    private static void register() throws Exception {
        // Registration runs only once per class run.
        if (anaId != null) return;
        // Only diego's success code is checked, because later tests never need his id.
        String diego = run(url, "flow", "upload", "person", "diego", "document", "123.456.789-09", "name", "Diego");
        assertEquals(diego, "200", value(diego, "onSuccess", "code"));
        // Ana's uniqueId is kept so later tests can compare it with what onAuthorize reports.
        anaId = value(run(url, "flow", "upload", "person", "ana", "document", "529.982.247-25", "name", "Ana Lima"),
                "onSuccess", "uniqueId");
        assertNotNull(anaId);
    }

    @Test
    public void authorizesARegisteredPersonThenReportsAnUnknownOne() throws Exception {
        register();
        String out = run(url, "flow", "access", "label", "Portaria", "sequence", "ana:6,nobody:3,eva:6");
        // Ana's part is everything before nobody's marker, and eva's part is everything after her
        // own marker. Nobody's slice is not checked.
        String ana = out.substring(0, out.indexOf("onCamera person=nobody")), eva = after(out, "onCamera person=eva");
        assertEquals(out, anaId, value(ana, "onAuthorize", "uniqueId"));
        assertEquals(out, "Ana Lima", value(ana, "onAuthorize", "name"));
        assertTrue(out, ana.contains("onStateChanged state=LIBERADA"));
        // Not identified: onUnknown, neither a release (of the previous person) nor a failed attempt.
        assertTrue(out, eva.contains("onUnknown"));
        assertFalse(out, eva.contains("onAuthorize") || eva.contains("onDeny"));
        // The flow must end with the stopped state as its very last line.
        assertTrue(out, out.endsWith("onStateChanged state=PARADA"));
    }

    @Test
    public void keepsWatchingAnEmptyFieldPastTheFaceDetectionTimeout() throws Exception {
        register();
        // The default face-detection limit is 30 s; a terminal waits for people however long.
        String out = run(url, "flow", "access", "label", "Portaria", "sequence", "nobody:33,ana:6");
        // Nobody's part runs from the start up to ana's camera marker, covering the 33 empty
        // seconds.
        String ana = after(out, "onCamera person=ana"), nobody = out.substring(0, out.indexOf("onCamera person=ana"));
        // The point watches for a face: analysis is announced only once someone steps in.
        assertTrue(out, nobody.contains("state=VIGILIA") && !nobody.contains("state=PROCURANDO"));
        // Analysis must be announced before ana is authorized.
        assertTrue(out, ana.contains("state=PROCURANDO") && ana.indexOf("state=PROCURANDO") < ana.indexOf("onAuthorize"));
        assertTrue(out, ana.contains("onPresence present=true"));
        assertEquals(out, anaId, value(ana, "onAuthorize", "uniqueId"));
        assertFalse(out, out.contains("onDeny"));
    }

    @Test
    public void restrictedPointDeniesAPersonItDoesNotAllow() throws Exception {
        register();
        // This label names the restricted point, and diego was registered as not allowed there.
        String out = run(url, "flow", "access", "label", "Sala dos Servidores", "sequence", "diego:6");
        // The denial message must name the point.
        assertTrue(out, value(out, "onDenyPermission", "message").contains("Sala dos Servidores"));
        assertFalse(out, out.contains("onAuthorize") || out.contains("onUnknown"));
        // The point's cooldown (3 s) passes before analysis resumes: at most 3 denials in 6 s.
        assertTrue(out, out.split("onDenyPermission", -1).length - 1 <= 3);
    }

    @Test
    public void refusedTerminalTokenIsReplacedByEnrollingAgain() throws Exception {
        register();
        Context app = RuntimeEnvironment.getApplication();
        // A card the server will not accept is stored before the flow starts.
        TerminalCredential.guardar(app, "revoked-card");
        String out = run(url, "flow", "access", "label", "Portaria", "sequence", "ana:6");
        assertEquals(out, anaId, value(out, "onAuthorize", "uniqueId"));
        assertFalse(out, out.contains("onDeny"));
        // A new token was enrolled and stored in place of the revoked card.
        assertNotNull(TerminalCredential.guardada(app));
        assertNotEquals("revoked-card", TerminalCredential.guardada(app));
    }

    @Test
    public void stopWhileTheCredentialRenewalWaitsOnTheNetworkEndsQuietly() throws Exception {
        // A server that answers every call alike, the terminal token only once the terminal has stopped.
        CountDownLatch asked = new CountDownLatch(1), stopped = new CountDownLatch(1);
        // The server binds to loopback on a system-chosen port; a backlog of 0 takes the system
        // default.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One handler serves every path. Requests for the terminal token first signal that they
        // arrived, then block until the terminal stops or 10 s pass.
        slow.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/terminal/token")) {
                asked.countDown();
                try {
                    stopped.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the server thread can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
            // One body answers every request, with fields for both the key exchange and the token.
            byte[] reply = "{\"keyId\":\"k\",\"key\":\"AAAA\",\"iv\":\"AAAA\",\"isSuccess\":true,\"accessToken\":\"t\"}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        slow.start();
        // Exceptions arrive from other threads, so the list must be safe for concurrent adds.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread is recorded instead of ending the run. The previous
        // handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Camera permission is granted so the flow gets past the permission check to the
            // network.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            TerminalCredential.guardar(app, "card");
            Intent start = new Intent(app, HostActivity.class).putExtra("flow", "access")
                    .putExtra("apiUrl", "http://127.0.0.1:" + slow.getAddress().getPort());
            // setup drives the activity through creation, start and resume.
            HostActivity host = Robolectric.buildActivity(HostActivity.class, start).setup().get();
            host.startFlow();
            // The stop must happen while the token request is blocked on the server.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            host.stopAccess();
            // The request is released only after stopAccess, so the renewal's answer arrives at a
            // terminal that has already stopped.
            stopped.countDown();
            // One second gives the background threads time to handle the late answer.
            Thread.sleep(1000);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            slow.stop(0);
        }
    }

    @Test
    public void withoutCameraPermissionItAsksAndDenies() {
        // Built as ExampleRun does, but without granting the camera.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra("flow", "access").putExtra("apiUrl", url);
        // No permission is granted here, so the flow cannot open the camera.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, start).setup().get();
        host.startFlow();
        // The flow ends at once, without any server call being needed.
        assertTrue(host.done);
        // The single callback line must be this denial, with nothing before or after it.
        assertEquals("onDeny message=Autorize o uso da câmera e abra o terminal de novo.", String.join("\n", host.lines));
        // Only the camera permission may have been requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(host).getLastRequestedPermission().requestedPermissions);
    }
}
