/*
 * Holds one process-wide AES session key, its IV and its key id, all fetched from a server
 * bootstrap endpoint. ensureKey reuses the held key only for the same API URL while it is still
 * valid, and otherwise calls bootstrap. encrypt then uses the key in AES/CBC/PKCS5Padding and
 * returns Base64 text. Every method on the instance is synchronized, so a bootstrap and an encrypt
 * never interleave.
 */
package io.dalvero.biometricfacevalidator.crypto;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class SessionCrypto {
	private static final SessionCrypto INSTANCE = new SessionCrypto();

	private byte[] key;
	private byte[] iv;
	private String keyId;
	private String lastHost;

	public static SessionCrypto getInstance() { return INSTANCE; }

	private SessionCrypto() {}

	public synchronized String getKeyId() { return keyId; }

	/** Returns keyId or empty string when not yet bootstrapped. */
	public synchronized String getKeyIdOrEmpty() { return keyId == null ? "" : keyId; }

	public synchronized boolean isReady() { return key != null && iv != null; }

	public synchronized boolean ensureKey(String apiUrl) {
		// Reuse needs an exact string match with the URL of the last successful bootstrap, so a
		// URL differing only by a trailing slash triggers a new request.
		if (isReady() && apiUrl != null && apiUrl.equals(lastHost) && aindaVale()) return true;
		return bootstrap(apiUrl);
	}

	/** Resposta do endpoint /api/v2/security/bootstrap */
	private static class BootstrapResponse {
		String keyId;
		String key;
		String iv;
		Long expiresAtUnix;
	}

	// validade da chave emitida pelo servidor (epoch segundos). 0 = sem expiração informada.
	private long venceEm = 0;
	// margem de segurança pra renovar antes de vencer de verdade
	private static final long MARGEM_SEGUNDOS = 30;

	/** Verifica se a chave emprestada ainda está dentro da validade. */
	private synchronized boolean aindaVale() {
		// A value of 0 means the server gave no expiry. Otherwise the key counts as expired 30
		// seconds early: with venceEm 1000 and a current time of 975, 25 is not above 30, so it
		// returns false.
		if (venceEm <= 0) return true; // servidor não informou validade
		return (venceEm - (System.currentTimeMillis() / 1000)) > MARGEM_SEGUNDOS;
	}

	public synchronized boolean bootstrap(String apiUrl) {
		try {
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.build();
			// The POST body is an empty JSON object, and the path is appended directly to apiUrl.
			Request request = new Request.Builder()
					.url(apiUrl + "/api/v2/security/bootstrap")
					.post(RequestBody.create("{}", MediaType.parse("application/json; charset=utf-8")))
					.header("Content-Type", "application/json")
					.build();
			try (Response response = client.newCall(request).execute()) {
				// A non-2xx reply or a missing body returns false and leaves the held key, IV and
				// key id as they were.
				if (!response.isSuccessful() || response.body() == null) return false;
				String jsonResponse = response.body().string();
				BootstrapResponse b = new Gson().fromJson(jsonResponse, BootstrapResponse.class);
				// A reply that lacks keyId, key or iv is rejected before any field is overwritten.
				if (b == null || b.keyId == null || b.key == null || b.iv == null) return false;
				this.keyId = b.keyId;
				// validade vem em epoch segundos.
				// Guarda pra decidir se reaproveita ou renova.
				this.venceEm = (b.expiresAtUnix == null) ? 0 : b.expiresAtUnix;
				this.key = android.util.Base64.decode(b.key, android.util.Base64.DEFAULT);
				this.iv = android.util.Base64.decode(b.iv, android.util.Base64.DEFAULT);
				// The URL is stored so that ensureKey can check it on later calls.
				this.lastHost = apiUrl;
				return true;
			}
		} catch (Exception e) {
			// Network, parse and decode errors all end here as false.
			return false;
		}
	}

	public synchronized String encrypt(String plaintext) {
		// Returns null when no key has been bootstrapped yet or when there is no input.
		if (key == null || iv == null || plaintext == null) return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
			byte[] encrypted = cipher.doFinal(plaintext.getBytes("UTF-8"));
			// NO_WRAP gives one line with no line breaks, which suits JSON or header values.
			return android.util.Base64.encodeToString(encrypted, android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

}
