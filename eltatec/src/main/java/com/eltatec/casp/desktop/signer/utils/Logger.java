/*
 * Declares a logging contract: overloads take a tag and a message, some also a Throwable, and
 * return an int; println takes a numeric priority, and getStackTraceString renders a Throwable as
 * text.
 */
package com.eltatec.casp.desktop.signer.utils;

public interface Logger {
    int d(String tag, String msg, Throwable tr);

    int d(String tag, String msg);

    int e(String tag, String msg);

    int e(String tag, String msg, Throwable tr);

    String getStackTraceString(Throwable tr);

    int i(String tag, String msg, Throwable tr);

    int i(String tag, String msg);

    int println(int priority, String tag, String msg);

    int v(String tag, String msg);

    int v(String tag, String msg, Throwable tr);

    int w(String tag, Throwable tr);

    int w(String tag, String msg, Throwable tr);

    int w(String tag, String msg);

    int wtf(String tag, String msg);

    int wtf(String tag, Throwable tr);

    int wtf(String tag, String msg, Throwable tr);
}
