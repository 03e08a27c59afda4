/*
 * Declares JNI entry points for ECIES encryption and signature checks; the native library must be
 * loaded before any call.
 */
package com.eltatec.casp.desktop.signer.crypto;

public class NativeCrypto {
	public static native byte[] encryptEcies(byte[] pubKey, byte[] data);

	public static native boolean verify(byte[] publicKey, byte[] data, byte[] der);

	public static native boolean verifySignDer(byte[] publicKey, byte[] data, byte[] der);

}
