/*
 * Logic checks that log a fatal entry, passing the exception as both message and cause, and then
 * throw an unchecked IllegalStateException; notImplemented and illegalCall always throw.
 */
package com.cyvonor.jms.util;

public class XAssert {
    private static Logger sLog = Logger.getLogger(XAssert.class);

    public static void xAssert(boolean b) {
        if (!b) {
            IllegalStateException e = new IllegalStateException("Logic fault detected.");
            sLog.fatal(e, e);
            throw e;
        }
    }

    public static void notImplemented() {
        IllegalStateException e = new IllegalStateException("Not implemented.");
        sLog.fatal(e, e);
        throw e;
    }

    public static void illegalCall() {
        IllegalStateException e = new IllegalStateException("Illegal call.");
        sLog.fatal(e, e);
        throw e;
    }

    public static void xAssertEquals(Object a, Object b) {
        // Equal references, including both null, pass; otherwise a non-null a decides by its
        // equals, and a null a with a non-null b fails.
        if ((a == b) || (a != null && a.equals(b))) {
            return;
        }
        IllegalStateException e = new IllegalStateException("Logic fault: [" + a + "] != [" + b + "]");
        sLog.fatal(e, e);
        throw e;
    }
}
