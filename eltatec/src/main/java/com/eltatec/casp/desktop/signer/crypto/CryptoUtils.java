/*
 * Decrypts AES-GCM data whose authentication tag is passed separately from the ciphertext, and
 * wraps any failure in CryptoException.
 */
package com.eltatec.casp.desktop.signer.crypto;

import com.eltatec.casp.desktop.signer.errors.CryptoException;
import com.eltatec.utils.Utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
	private static final String TAG = CryptoUtils.class.getSimpleName();
	public static final String AndroidKeyStore = "AndroidKeyStore";
	private static final int TAG_SIZE = 16;

	public static byte[] decryptAes(byte[] aeskey, byte[] iv, byte[] tag, byte[] cipherText) throws CryptoException {
		try {
			Key key = new SecretKeySpec(aeskey, "AES");

			Cipher aesCipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A 128-bit tag length means the tag array must hold 16 bytes; the IV is used at
			// whatever length it is given.
			GCMParameterSpec spec = new GCMParameterSpec(128, iv);
			aesCipher.init(Cipher.DECRYPT_MODE, key, spec);

			// The JCE GCM cipher expects the tag appended after the ciphertext, hence the concat;
			// a wrong key or tag makes doFinal throw.
			return aesCipher.doFinal(Utils.concat(cipherText, tag));
		} catch (Exception e) {
            throw new CryptoException(e);
        }
	}
}
