/*
 * Checks how the terminal credential and the liveness threshold persist in the application's
 * shared preferences: what a save keeps, what it ignores, and what forgetting the credential
 * removes. The tests rely on each test starting from empty preferences, as the first assertion of
 * the token test shows. Two tests go further: one renews a token against a local ApiServer, and
 * one runs a full authentication, polling the main looper until a callback answers.
 */
package io.dalvero.biometricfacevalidator.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.dalvero.biometricfacevalidator.model.ValidationMode;
import io.dalvero.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** What the terminal credential, the liveness threshold and the authentication keep, ignore and clear. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    /**
     * Every storage call in a test passes this one application context, so saves and reads meet in
     * the same preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emptyTokensNeverReplaceTheStoredOne() {
        // Null means no credential, so storage starts empty here and "A" is the first value seen.
        assertNull(TerminalCredential.guardada(context));
        TerminalCredential.guardar(context, "A");
        // Empty and null tokens are both ignored, so neither clears "A".
        TerminalCredential.guardar(context, "");
        TerminalCredential.guardar(context, null);
        assertEquals("A", TerminalCredential.guardada(context));
        // A non-empty token does replace the stored one, so only empty input is refused.
        TerminalCredential.guardar(context, "B");
        assertEquals("B", TerminalCredential.guardada(context));
    }

    @Test
    public void forgettingClearsTokenAndPolicyButKeepsTheThreshold() {
        TerminalCredential.guardar(context, "A");
        // The policy is written straight into preferences, because nothing but a renewal would
        // store it.
        policy("{\"name\":\"Portaria\",\"accessPointId\":3,\"restrictedAccess\":true}");
        // 0.9 lies inside the accepted range, so it is kept.
        LimiarDeVivacidade.guardar(context, 0.9);
        AccessPolicy stored = TerminalCredential.politicaGuardada(context);
        assertEquals("Portaria", stored.name);
        assertEquals(3, stored.accessPointId);
        assertTrue(stored.restrictedAccess);
        // Forgetting removes the token and the policy, while the threshold is expected to survive.
        TerminalCredential.esquecer(context);
        assertNull(TerminalCredential.guardada(context));
        assertNull(TerminalCredential.politicaGuardada(context));
        // The tolerance is zero, so the saved double must read back as exactly the float 0.9f.
        assertEquals(0.9f, LimiarDeVivacidade.atual(context), 0f);
    }

    @Test
    public void malformedPolicyReadsAsNone() {
        // Unparseable JSON must read as no policy rather than throw.
        policy("{not json");
        assertNull(TerminalCredential.politicaGuardada(context));
    }

    @Test
    public void aRefusedCardIsForgottenButAnUnreachableServerKeepsIt() throws Exception {
        // Port 0 lets the system pick a free port. The URL is kept, so after the stop below it
        // points at a closed port.
        ApiServer server = ApiServer.start(0);
        String url = server.url();
        try {
            TerminalCredential.guardar(context, "unknown-card");
            server.stop();
            TerminalCredential.ResultadoDoToken down = TerminalCredential.renovarToken(context, url, "1.0.9");
            // A failed connection is neither success nor refusal, and the stored card must stay:
            // an unreachable server does not cost the terminal its credential.
            assertFalse(down.ok() || down.recusada);
            assertEquals("unknown-card", TerminalCredential.guardada(context));
            server = ApiServer.start(0);
            // A fresh server on a new port refuses this card, and that refusal is what erases the
            // stored token.
            TerminalCredential.ResultadoDoToken refused = TerminalCredential.renovarToken(context, server.url(), "1.0.9");
            assertTrue(refused.recusada);
            assertNull(TerminalCredential.guardada(context));
        } finally {
            // The variable was reassigned to the second server, so this stops the one still
            // running; the first was already stopped.
            server.stop();
        }
    }

    @Test
    public void aSuccessfulAuthenticationMarksTheProviderValidated() throws Exception {
        ApiServer server = ApiServer.start(0);
        try {
            AuthProvider auth = new AuthProvider(context);
            auth.setUuid("example-host");
            auth.setApiUrl(server.url());
            auth.setValidationMode(ValidationMode.FACE_MATCH);
            // A one-element array lets the anonymous callback write a result, since it may only
            // capture effectively final locals.
            String[] answer = new String[1];
            auth.startAuth(new AuthProvider.AuthCallback() {
                @Override
                public void onValidationSuccess(AccessToken accessToken) {
                    // isValidated is read inside the success callback, so the flag must already be
                    // set when success is reported.
                    answer[0] = "validated=" + auth.isValidated();
                }

                @Override
                public void onValidationError(String errorMessage) {
                    answer[0] = errorMessage;
                }
            });
            // This polls at most 600 times. Each round advances the Robolectric main looper by 50
            // ms so posted callbacks run, then sleeps 50 ms of real time so background network
            // work can progress.
            for (int i = 0; i < 600 && answer[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            // On failure the assertion shows the error message rather than null.
            assertEquals("validated=true", answer[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void thresholdDefaultsAndIgnoresValuesOutsideZeroToOne() {
        // With a null context, atual falls back to the default constant instead of failing.
        assertEquals(LimiarDeVivacidade.PADRAO, LimiarDeVivacidade.atual(null), 0f);
        // Nothing has been saved yet, so this pins the default at 0.7.
        assertEquals(0.7f, LimiarDeVivacidade.atual(context), 0f);
        // 1.0 is accepted, so the range is closed at the top.
        LimiarDeVivacidade.guardar(context, 1.0);
        assertEquals(1f, LimiarDeVivacidade.atual(context), 0f);
        // 0.0 is ignored as well as null, negatives and values above 1, so the range is open at
        // zero.
        for (Double ignored : new Double[]{null, 0.0, -0.5, 1.01}) LimiarDeVivacidade.guardar(context, ignored);
        assertEquals(1f, LimiarDeVivacidade.atual(context), 0f);
        LimiarDeVivacidade.guardar(context, 0.55);
        assertEquals(0.55f, LimiarDeVivacidade.atual(context), 0f);
    }

    /** The policy is stored only by a token renewal; write it where the credential keeps it. */
    private void policy(String json) {
        // The file name and key must be the ones TerminalCredential reads, as the read-back in the
        // forgetting test proves. apply updates the in-memory preferences at once, so the next
        // read sees the value.
        context.getSharedPreferences("dalvero.prefs", Context.MODE_PRIVATE).edit().putString("terminalPolicy", json).apply();
    }
}
