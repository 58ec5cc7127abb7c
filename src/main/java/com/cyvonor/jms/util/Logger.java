/*
 * Wraps a java.util.logging logger. Callers check isDebugEnabled before building debug text, and
 * every message object is turned to text with String.valueOf, so a null message logs as "null".
 */
package com.cyvonor.jms.util;

import java.util.logging.Level;

/**
 * Hands on to java.util.logging under the class's name: debug is FINE, warn WARNING and fatal
 * SEVERE.
 */
public class Logger {
    private java.util.logging.Logger mLog;

    private Logger(java.util.logging.Logger log) {
        mLog = log;
    }

    /**
     * Each call builds a new wrapper, but java.util.logging returns the same named logger for the
     * same class name, so levels set on that name apply to every wrapper.
     */
    public static Logger getLogger(Class clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public boolean isDebugEnabled() {
        return mLog.isLoggable(Level.FINE);
    }

    public void debug(Object msg) {
        mLog.log(Level.FINE, String.valueOf(msg));
    }

    public void debug(Object msg, Throwable t) {
        mLog.log(Level.FINE, String.valueOf(msg), t);
    }

    public void warn(Object msg, Throwable t) {
        mLog.log(Level.WARNING, String.valueOf(msg), t);
    }

    public void fatal(Object msg) {
        mLog.log(Level.SEVERE, String.valueOf(msg));
    }

    public void fatal(Object msg, Throwable t) {
        mLog.log(Level.SEVERE, String.valueOf(msg), t);
    }
}
