/*
 * Captures what the library logs under com.cyvonor.jms at FINE in two cases: while a wire pings,
 * creates a session and reads the reply, and while a hand-built frame with type byte 0x80 is read.
 * The asserts check that frames written and read by Wire are logged one field at a time, each with
 * its value, its type name and its Java type.
 */
package com.cyvonor.jms.sockets;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jms.JMSException;

import org.junit.Test;

public class TrafficLogTest extends StandInTestBase {

    @Test
    public void framesAreLoggedFieldByFieldAtFine() throws Exception {
        final StringBuffer logged = new StringBuffer();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.append(record.getLoggerName()).append(": ").append(record.getMessage()).append('\n');
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger root = Logger.getLogger("com.cyvonor.jms");
        // Logging levels and handlers are shared by the whole JVM, so the old level is kept and
        // the finally block restores it and removes the handler for other tests.
        Level before = root.getLevel();
        root.addHandler(handler);
        root.setLevel(Level.FINE);
        try {
            Wire wire = Wire.AllocateWire(mInfo, false, "logged");
            wire.pingServer();
            new SessionIMessage(7L, false).pushSessionCreate(wire);
            SessionIMessage.getSessionIMsgOfCreate(wire.getIn());
            wire.close(false);

            // A type byte with its high bit set is logged as UNKNOWN, and the reader rejects it.
            IMessage odd = new CloseIMessage();
            odd.getEnvelope().m_bType = (byte) 0x80;
            try {
                IMessage.getIMessageFromStream(FramesTest.frame(odd, new byte[0]));
                fail("expected JMSException");
            } catch (JMSException expected) {
            }
        } finally {
            root.setLevel(before);
            root.removeHandler(handler);
        }
        String log = logged.toString();
        assertTrue(log, log.contains("com.cyvonor.jms.sockets.Wire: Written: "));
        assertTrue(log, log.contains("Envelope type: 12 (= PING) [byte]"));
        assertTrue(log, log.contains("Envelope length: 81 [long]"));
        assertTrue(log, log.contains("Session ID: 7 [long]"));
        assertTrue(log, log.contains("com.cyvonor.jms.sockets.Wire: Read: "));
        assertTrue(log, log.contains("Envelope type: 6 (= SESSION) [byte]"));
    }
}
