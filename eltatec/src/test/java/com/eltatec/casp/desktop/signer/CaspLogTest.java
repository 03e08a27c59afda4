/*
 * Redirects System.out around each test to check what CaspLog prints through SystemOutLogger and
 * Log4jLogger. CaspLog's switch, level and logger are static, so restore sets them back to off,
 * WARN and SystemOutLogger after every test, whatever order the tests run in.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.*;

import com.eltatec.casp.desktop.signer.utils.SystemOutLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaspLogTest {
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void captureOutput() {
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restore() {
        System.setOut(originalOut);
        CaspLog.turnOffLogging();
        CaspLog.setLogLevel(CaspLog.WARN);
        CaspLog.setLogger(new SystemOutLogger());
    }

    @Test
    void systemOutLoggerHonoursSwitchAndLevels() {
        // Printed nothing: while logging is off, even errors are dropped.
        CaspLog.e("tag", "while off");
        CaspLog.turnOnLogging();
        CaspLog.d("tag", "debug below warn");
        CaspLog.w("tag", "warning");
        // At ASSERT only wtf and println at ASSERT get through; errors below it are dropped.
        CaspLog.setLogLevel(CaspLog.ASSERT);
        CaspLog.e("tag", "error below assert");
        CaspLog.wtf("tag", "wtf passes");
        CaspLog.println(CaspLog.ASSERT, "tag", "println at assert");
        CaspLog.setLogLevel(CaspLog.DEBUG);
        CaspLog.d("tag", "debug");
        CaspLog.v("tag", "verbose below debug");
        // Expected output is each message alone, with no tag, each ending in the line separator.
        assertEquals(String.join(System.lineSeparator(), "warning", "wtf passes", "println at assert", "debug", ""), out.toString());
    }

    @Test
    void log4jLoggerUsesTheBundledConfiguration() {
        CaspLog.setLogger(new Log4jLogger());
        // Installing Log4jLogger points the log4j configuration property at the bundled default
        // file.
        assertEquals(Log4jLogger.LOG4J2_DEFAULT_XML, System.getProperty(Log4jLogger.LOG4J_CONF_FILE));
        CaspLog.turnOnLogging();
        CaspLog.setLogLevel(CaspLog.INFO);
        CaspLog.d("LogTag", "dropped");
        CaspLog.i("LogTag", "through log4j");
        String logged = out.toString();
        // The bundled pattern prints the level padded to five characters, then the tag, a dash and
        // the message.
        assertTrue(logged.contains("INFO  LogTag - through log4j"), logged);
        assertFalse(logged.contains("dropped"));
    }
}
