package com.eltatec.casp.desktop.signer.errors;

/**
 * Checked exception with the message and cause constructors, like NativeCryptoException.
 */
public class CryptoException extends Exception {
	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
