package utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a key given in hex; a key that is not hex is hashed to 128 bits.
 */
public class AESEncrypty {

	private static final String TAG = "AESEncrypty";
	private SecretKeySpec key;

	public AESEncrypty(String keyHex) {
		try {
			byte[] bytes;
			if (keyHex.matches("([0-9a-fA-F]{2}){16}|([0-9a-fA-F]{2}){24}|([0-9a-fA-F]{2}){32}")) {
				bytes = new byte[keyHex.length() / 2];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
				}
			} else {
				bytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyHex.getBytes(StandardCharsets.UTF_8)), 16);
			}
			key = new SecretKeySpec(bytes, "AES");
		} catch (Exception e) {
			Log.e(TAG, "key: " + e.getMessage());
		}
	}

	/** Returns the cipher text in Base64, or null when it fails. */
	public String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(TAG, "encrypt: " + e.getMessage());
			return null;
		}
	}
}
