/*
 * Starts an ApiServer per test, runs example flows against it, and checks the failure line each
 * flow hands to the host's callback.
 */
package io.dalvero.example;

import static io.dalvero.example.Flows.run;
import static io.dalvero.example.Flows.value;
import static org.junit.Assert.assertEquals;

import io.dalvero.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Failures of the camera screens that reach the host's callback. */
@RunWith(RobolectricTestRunner.class)
public class FailurePathsTest {

    @Test
    public void noApiUrlOrAServerDownEndsTheValidationAsFailed() throws Exception {
        // The server is stopped at once, so its URL points at a closed port and every connection
        // fails.
        ApiServer server = ApiServer.start(0);
        String closed = server.url();
        server.stop();
        String failed = "onValidationComplete success=false confidence=0.0 image=none message=Validation failed";
        // No apiUrl at all and an unreachable server must give the identical failure line.
        assertEquals(failed, ExampleRun.run("flow", "liveness", "person", "ana"));
        assertEquals(failed, run(closed, "flow", "liveness", "person", "ana"));
    }

    @Test
    public void severalFacesAreRefused() throws Exception {
        ApiServer server = ApiServer.start(0);
        try {
            // Person "two" puts more than one face before the camera, so registration is refused
            // with the multiple-faces error.
            String out = run(server.url(), "flow", "add", "person", "two", "document", "529.982.247-25", "name", "Two");
            assertEquals(out, "Multiple faces detected. Please ensure only one person is in frame.",
                    value(out, "onError", "message"));
            // The validation screen keeps asking for one face until its time is up.
            out = run(server.url(), "flow", "liveness", "person", "two");
            // Here there is no error callback: validation completes as failed once its time runs
            // out.
            assertEquals(out, "false", value(out, "onValidationComplete", "success"));
            assertEquals(out, "Tempo esgotado. Tente novamente.", value(out, "onValidationComplete", "message"));
        } finally {
            server.stop();
        }
    }
}
