/*
 * Contract for a connection whose incoming data is watched asynchronously. arm hands over a
 * Trigger that is told when bytes arrive or the connection closes, and the state then moves from
 * ARMED to READABLE or CLOSED.
 */
package com.cyvonor.jms.sockets;

import javax.jms.JMSException;

public interface AsyncWire {
    static final int READABLE = 0,ARMED = 1,CLOSED = 2;
    static final String[] STATES = new String[] {
        "Readable",
        "Armed",
        "Closed" };

    public static interface Trigger {
        public void data();
        public void closed();
    }
    /**
     * @param t
     */
    void arm(Trigger t) throws JMSException;
    public boolean isReadable();
    public LoggedDataOutputStream getOut();
    public LoggedDataInputStream getIn();
    public void close(boolean poolingOn);

    public void pingServer();
    public void setTimestamp(long timestamp);
    public Wire getWire();
}
