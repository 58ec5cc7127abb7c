package com.cyvonor.jms.util;

public class JMSEncoding {
    /**
     * The charset of names and strings on the wire.
     */
    public static String getEncoding() {
        // A charset name, not a Charset object.
        return "UTF-8";
    }
}
