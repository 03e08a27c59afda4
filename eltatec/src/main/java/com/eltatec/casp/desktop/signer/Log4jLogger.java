/*
 * Routes Logger calls to per-tag Log4j loggers obtained from Utils.getTraceLogger. On
 * construction, it points Log4j at a bundled default configuration when no other configuration is
 * found. Each level method maps to a Log4j level: v goes to info, wtf goes to error, and the rest
 * go to their namesakes. Every logging method returns 0.
 */
package com.eltatec.casp.desktop.signer;

import com.eltatec.casp.desktop.signer.utils.Logger;
import com.eltatec.utils.Utils;

public class Log4jLogger implements Logger {
    
    public static final String LOG4J_CONF_FILE = "log4j.configurationFile";
    public static final String LOG4J2_DEFAULT_XML = "log4j2_default.xml";
    public static final String LOG4J2_XML = "log4j2.xml";
    public static final String LOG4J2_COMPONENT_PROPERTIES = "log4j2.component.properties";
    
    public Log4jLogger() {

        // fall back to the bundled default configuration when none is supplied
        if (System.getProperty(LOG4J_CONF_FILE) == null) {
            final ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Either resource on the context class path counts as a user configuration, so the
            // default is applied only when the system property and both files are absent.
            if (loader.getResource(LOG4J2_XML) == null && loader.getResource(LOG4J2_COMPONENT_PROPERTIES) == null) {
                System.setProperty(LOG4J_CONF_FILE, LOG4J2_DEFAULT_XML);
            }
        }
        
    }
    
    @Override
    public int d(String tag, String msg, Throwable tr) {
        Utils.getTraceLogger(tag).debug(msg, tr);
        return 0;
    }
    
    @Override
    public int d(String tag, String msg) {
        Utils.getTraceLogger(tag).debug(msg);
        return 0;
    }
    
    @Override
    public int e(String tag, String msg) {
        Utils.getTraceLogger(tag).error(msg);
        return 0;
    }
    
    @Override
    public int e(String tag, String msg, Throwable tr) {
        Utils.getTraceLogger(tag).error(msg, tr);
        return 0;
    }
    
    @Override
    public String getStackTraceString(Throwable tr) {
        return "";
    }
    
    @Override
    public int i(String tag, String msg, Throwable tr) {
        Utils.getTraceLogger(tag).info(msg, tr);
        return 0;
    }
    
    @Override
    public int i(String tag, String msg) {
        Utils.getTraceLogger(tag).info(msg);
        return 0;
    }
    
    @Override
    public int println(int priority, String tag, String msg) {
        // Priority and tag are ignored, and the message goes straight to standard output instead
        // of through Log4j.
        System.out.println(msg);
        return 0;
    }
    
    @Override
    public int v(String tag, String msg) {
        Utils.getTraceLogger(tag).info(msg);
        return 0;
    }
    
    @Override
    public int v(String tag, String msg, Throwable tr) {
        Utils.getTraceLogger(tag).info(msg, tr);
        return 0;
    }
    
    @Override
    public int w(String tag, Throwable tr) {
        // Only the throwable's message is logged, without its stack trace, so tr must not be null.
        Utils.getTraceLogger(tag).warn(tr.getMessage());
        return 0;
    }
    
    @Override
    public int w(String tag, String msg, Throwable tr) {
        Utils.getTraceLogger(tag).warn(msg, tr);
        return 0;
    }
    
    @Override
    public int w(String tag, String msg) {
        Utils.getTraceLogger(tag).warn(msg);
        return 0;
    }
    
    @Override
    public int wtf(String tag, String msg) {
        Utils.getTraceLogger(tag).error(msg);
        return 0;
    }
    
    @Override
    public int wtf(String tag, Throwable tr) {
        // As in w(tag, tr), only the throwable's message is logged, and tr must not be null.
        Utils.getTraceLogger(tag).error(tr.getMessage());
        return 0;
    }
    
    @Override
    public int wtf(String tag, String msg, Throwable tr) {
        Utils.getTraceLogger(tag).error(msg, tr);
        return 0;
    }
}
