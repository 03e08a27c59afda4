/*
 * Checked exception declared by the native Party calls, with the four usual Exception constructors
 * for message and cause.
 */
package com.eltatec.casp.desktop.signer.errors;

public class NativeCryptoException extends Exception {
	public NativeCryptoException() {
		super();
	}

	public NativeCryptoException(String message) {
		super(message);
	}

	public NativeCryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public NativeCryptoException(Throwable cause) {
		super(cause);
	}
}
