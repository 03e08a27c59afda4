/*
 * Implements Logger by printing only the message to standard output and ignoring every tag and
 * priority argument; overloads that take a Throwable also call printStackTrace, which writes to
 * standard error, and every method returns 0.
 */
package com.eltatec.casp.desktop.signer.utils;

public class SystemOutLogger implements Logger {
    public SystemOutLogger() {}

    /**
     * Like every overload taking a Throwable, this dereferences tr, so a null tr throws
     * NullPointerException after the message has been printed.
     */
    public int d(String tag, String msg, Throwable tr) {
        System.out.println(msg);
        tr.printStackTrace();
        return 0;
    }

    public int d(String tag, String msg) {
        System.out.println(msg);
        return 0;
    }

    public int e(String tag, String msg) {
        System.out.println(msg);
        return 0;
    }

    public int e(String tag, String msg, Throwable tr) {
        System.out.println(msg);
        tr.printStackTrace();
        return 0;
    }

    /**
     * Returns an empty string for any Throwable rather than rendering its stack trace.
     */
    public String getStackTraceString(Throwable tr) {
        return "";
    }

    public int i(String tag, String msg, Throwable tr) {
        System.out.println(msg);
        tr.printStackTrace();
        return 0;
    }

    public int i(String tag, String msg) {
        System.out.println(msg);
        return 0;
    }

    public int println(int priority, String tag, String msg) {
        System.out.println(msg);
        return 0;
    }

    public int v(String tag, String msg) {
        System.out.println(msg);
        return 0;
    }

    public int v(String tag, String msg, Throwable tr) {
        System.out.println(msg);
        tr.printStackTrace();
        return 0;
    }

    /**
     * With no message argument the Throwable's own message is printed, which appears as "null"
     * when it has none.
     */
    public int w(String tag, Throwable tr) {
        System.out.println(tr.getMessage());
        tr.printStackTrace();
        return 0;
    }

    public int w(String tag, String msg, Throwable tr) {
        System.out.println(msg);
        tr.printStackTrace();
        return 0;
    }

    public int w(String tag, String msg) {
        System.out.println(msg);
        return 0;
    }

    public int wtf(String tag, String msg) {
        System.out.println(msg);
        return 0;
    }

    public int wtf(String tag, Throwable tr) {
        System.out.println(tr.getMessage());
        tr.printStackTrace();
        return 0;
    }

    public int wtf(String tag, String msg, Throwable tr) {
        System.out.println(msg);
        tr.printStackTrace();
        return 0;
    }
}
