/*
 * Stand-in for the FingerprintJS Pro client (com.fingerprintjs.android.fpjs_pro), which no registry
 * here serves and whose identification server cannot be reached. The visitor id is a SHA-256 of the
 * device's identifiers (ANDROID_ID, manufacturer, model, fingerprint and the package name), so it is
 * stable across calls on one device; the request id is new on every call. The listener is called on
 * the caller's thread.
 */
package com.fingerprintjs.android.fpjs_pro;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.function.Function;

public class FingerprintJS {
    private final Context context;

    FingerprintJS(Context context, Configuration configuration) {
        this.context = context;
    }

    public void getVisitorId(Function<VisitorIdResponse, ?> listener) {
        String identifiers = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT
                + "|" + context.getPackageName();
        String requestId = System.currentTimeMillis() + "." + UUID.randomUUID().toString().substring(0, 6);
        listener.apply(new VisitorIdResponse(sha256(identifiers).substring(0, 20), requestId));
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
