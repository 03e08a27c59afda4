package com.eltatec.casp.desktop;

/**
 * Provides the constants containing the sdk version name.
 *
 */

public class SdkVersion {
    public static final String SDK_VERSION = "1.0.0.0";
}
