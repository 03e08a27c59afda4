/*
 * Names three authentication modes as plain enum constants that carry no data or behavior.
 */
package com.eltatec.casp.desktop.signer.network;

public enum AuthenticationType {
	NONE,
	AUTHENTICATION_KEY_NO_FP,
	AUTHENTICATION_KEY
}
