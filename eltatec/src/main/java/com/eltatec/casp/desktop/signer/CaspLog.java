/*
 * Routes all library logging through one replaceable static Logger, which is a SystemOutLogger by
 * default. Each level method passes its message on only when logging is turned on and the method's
 * priority is at least the current level; otherwise it returns 0 without calling the logger. The
 * wtf variants and getStackTraceString check only the on/off switch. Logging starts off with level
 * WARN, so turnOnLogging must be called before anything is written.
 */
package com.eltatec.casp.desktop.signer;

import com.eltatec.casp.desktop.signer.utils.Logger;
import com.eltatec.casp.desktop.signer.utils.SystemOutLogger;

@SuppressWarnings("unused")
public class CaspLog {
    /**
     * Priorities compared against logLevel: a message passes when its priority is greater than or
     * equal to logLevel, so higher numbers mean more severe.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    private static Logger logger = new SystemOutLogger();
    private static boolean turnedOn = false;
    private static int logLevel = WARN;

    public static int d(String tag, String msg, Throwable tr) {
        // Example: at the default level WARN (5), DEBUG (3) < 5, so this returns 0 even with
        // logging turned on.
        return !turnedOn || DEBUG < logLevel ? 0 : logger.d(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        return !turnedOn || DEBUG < logLevel ? 0 : logger.d(tag, msg);
    }

    public static int e(String tag, String msg) {
        return !turnedOn || ERROR < logLevel ? 0 : logger.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return !turnedOn || ERROR < logLevel ? 0 : logger.e(tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        // Returns an empty string instead of a trace while logging is off, with no level check.
        return !turnedOn ? "" : logger.getStackTraceString(tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return !turnedOn || INFO < logLevel ? 0 : logger.i(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return !turnedOn || INFO < logLevel ? 0 : logger.i(tag, msg);
    }

    /**
     * A caller-supplied priority goes through the same threshold: at level 5, priority 6 is
     * written and priority 4 returns 0.
     */
    public static int println(int priority, String tag, String msg) {
        return !turnedOn || priority < logLevel ? 0 : logger.println(priority, tag, msg);
    }

    public static int v(String tag, String msg) {
        return !turnedOn || VERBOSE < logLevel ? 0 : logger.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return !turnedOn || VERBOSE < logLevel ? 0 : logger.v(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        return !turnedOn || WARN < logLevel ? 0 : logger.w(tag, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return !turnedOn || WARN < logLevel ? 0 : logger.w(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return !turnedOn || WARN < logLevel ? 0 : logger.w(tag, msg);
    }

    /**
     * Written whenever logging is on, whatever the current level.
     */
    public static int wtf(String tag, String msg) {
        return !turnedOn ? 0 : logger.wtf(tag, msg);
    }

    public static int wtf(String tag, Throwable tr) {
        return !turnedOn ? 0 : logger.wtf(tag, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return !turnedOn ? 0 : logger.wtf(tag, msg, tr);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Any int is accepted: a level above ASSERT (7) silences every level method except wtf, and
     * VERBOSE or lower lets all of them through.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static boolean isTurnedOn() {
        return turnedOn;
    }

    public static void turnOffLogging() {
        turnedOn = false;
    }

    public static void turnOnLogging() {
        turnedOn = true;
    }

    /**
     * Replaces the logger for every caller at once; it must be non-null, since each enabled call
     * dereferences it.
     */
    public static void setLogger(Logger log) {
        logger = log;
    }
}
