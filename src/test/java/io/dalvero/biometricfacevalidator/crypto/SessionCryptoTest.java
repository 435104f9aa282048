/*
 * Checks when SessionCrypto keeps or replaces its session key. A local ApiServer is started before
 * each test and stopped after it. ensureKey gets or keeps a key for a server URL, and the tests
 * judge reuse or renewal only by whether getKeyId changes.
 */
package io.dalvero.biometricfacevalidator.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.dalvero.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The session key is reused while valid and for the same server, and renewed 30 s before expiry. */
@RunWith(RobolectricTestRunner.class)
public class SessionCryptoTest {
    private final SessionCrypto crypto = SessionCrypto.getInstance();
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // Port 0 gives each test a fresh server, and so a fresh URL.
        server = ApiServer.start(0);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void keyIsReusedForTheSameServerAndRenewedForAnother() throws Exception {
        assertTrue(crypto.ensureKey(server.url()));
        String first = crypto.getKeyId();
        // Encryption is tried only once ensureKey has reported success.
        assertNotNull(crypto.encrypt("x"));
        assertTrue(crypto.ensureKey(server.url()));
        // The same URL gives the same key id, so no new key was taken.
        assertEquals(first, crypto.getKeyId());
        ApiServer other = ApiServer.start(0);
        try {
            // Another port makes another URL, which must yield a new key.
            assertTrue(crypto.ensureKey(other.url()));
            assertNotEquals(first, crypto.getKeyId());
        } finally {
            other.stop();
        }
    }

    @Test
    public void keyIsRenewedOnlyWithinTheMarginBeforeExpiry() throws Exception {
        assertTrue(crypto.ensureKey(server.url()));
        String first = crypto.getKeyId();
        // The server's keys last an hour; bring the expiry near. SessionCrypto offers no other way.
        expiresIn(60);
        assertTrue(crypto.ensureKey(server.url()));
        // With 60 s left, the expiry is outside the renewal margin, so the key is kept. With 10 s
        // left it is inside the margin, so the next call renews it.
        assertEquals(first, crypto.getKeyId());
        expiresIn(10);
        assertTrue(crypto.ensureKey(server.url()));
        assertNotEquals(first, crypto.getKeyId());
    }

    private void expiresIn(long seconds) throws Exception {
        Field venceEm = SessionCrypto.class.getDeclaredField("venceEm");
        venceEm.setAccessible(true);
        // The private field holds expiry in epoch seconds, as the division of currentTimeMillis by
        // 1000 shows, and is overwritten by reflection.
        venceEm.setLong(crypto, System.currentTimeMillis() / 1000 + seconds);
    }
}
