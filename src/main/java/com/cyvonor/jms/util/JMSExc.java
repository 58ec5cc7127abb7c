package com.cyvonor.jms.util;

import javax.jms.JMSException;

public class JMSExc {
    /**
     * A JMSException with the given message; a non-null cause is set as its cause and, when it is
     * an Exception, as its linked exception.
     */
    public static JMSException exc(String msg, Throwable cause) {
        JMSException ex = new JMSException(msg);
        if (cause != null) {
            // A new JMSException has no cause yet, so initCause here can't throw.
            ex.initCause(cause);
            if (cause instanceof Exception) {
                ex.setLinkedException((Exception) cause);
            }
        }
        return ex;
    }
}
