/*
 * Lists the user-presence levels a key manager can be asked to require.
 */
package com.eltatec.casp.desktop.signer;

public enum AuthenticationStrength {
    WEAK,
    STRONG,
    NONE
}
