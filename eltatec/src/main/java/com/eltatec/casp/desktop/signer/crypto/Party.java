/*
 * Declares two JNI calls that take serialized party bytes plus input bytes and return result
 * bytes.
 */
package com.eltatec.casp.desktop.signer.crypto;

import com.eltatec.casp.desktop.signer.errors.NativeCryptoException;

public class Party {
	public static native byte[] response(byte[] party, byte[] bn) throws NativeCryptoException;

	public static native byte[] partyResults(byte[] party, byte[] bns) throws NativeCryptoException;
}
