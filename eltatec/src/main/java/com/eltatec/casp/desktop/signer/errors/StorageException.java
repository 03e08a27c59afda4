package com.eltatec.casp.desktop.signer.errors;

/**
 * Checked exception with the message and cause constructors, like NativeCryptoException.
 */
public class StorageException extends Exception {
	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}
}
