/*
 * Keeps a JSON profile encrypted in private shared preferences, under the key "encrypted" of the
 * file "profile". The AES key lives in the Android Keystore and is created on first use. save
 * stores the IV and the ciphertext, Base64-encoded and joined by a colon. load splits and decrypts
 * them, returning an empty object when nothing is stored or decryption fails for any reason.
 */
package com.fenberen.mobile;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SecureStore {
	private static final String ALIAS = "FenbeRen.profile.v1";
	private final Context context;

	/**
	 * Holding the application context keeps no Activity alive.
	 */
	SecureStore(Context context) { this.context = context.getApplicationContext(); }

	/**
	 * load and save share this alias, so stored data decrypts only with the key generated here for
	 * GCM without padding.
	 */
	private SecretKey key() throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (store.containsAlias(ALIAS))
			return (SecretKey) store.getKey(ALIAS, null);
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
		return generator.generateKey();
	}

	JSONObject load() {
		String stored = context.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("encrypted", "");
		if (stored.isEmpty()) return new JSONObject();
		try {
			// parts[0] is the IV and parts[1] is the ciphertext; a value without a colon throws
			// and is caught below.
			String[] parts = stored.split(":");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
			return Json.parse(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
		} catch (Exception error) {
			SupportLog.exception("profile.decrypt-failed", error, null);
			Log.e("FenbeRen", "profile_decrypt_failed");
			return new JSONObject();
		}
	}

	/**
	 * Synchronized so concurrent saves on one instance do not interleave.
	 */
	synchronized void save(JSONObject profile) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// No IV is supplied, so the cipher picks a fresh one, read back through getIV().
		cipher.init(Cipher.ENCRYPT_MODE, key());
		String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
				+ Base64.encodeToString(cipher.doFinal(profile.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		// commit() writes synchronously; a failed write is raised as an IOException.
		if (!context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit().putString("encrypted", value).commit())
			throw new IOException("Profile not saved");
	}
}
