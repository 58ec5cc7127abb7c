/*
 * Checks that AsyncWireFactory picks the wire class from one property, and that each wire kind
 * tells a Recorder about incoming data and a closed server. It also checks that a pooled close
 * keeps the Wire for the next AllocateWire to the same host and port, and that a failed connect
 * names the address.
 */
package com.cyvonor.jms.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvonor.jms.client.ServerConnectionInfo;

import java.util.Properties;

import javax.jms.JMSException;

import org.junit.Test;

public class AsyncWireTest extends StandInTestBase {
    /**
     * The property key whose value chooses the wire implementation.
     */
    private static final String KEY = "com.cyvonor.jms.sockets.ConnectionManager.class";

    /** A wire class named in the configuration, built through the factory's constructor form. */
    public static class NamedWire extends AsyncWireDedicatedThread {
        public NamedWire(String host, int port, String dbgLabel, Properties p) throws JMSException {
            super(new ServerConnectionInfo(host, port), dbgLabel);
        }
    }

    private AsyncWire create(String classname) throws JMSException {
        Properties p = null;
        if (classname != null) {
            p = new Properties();
            p.setProperty(KEY, classname);
        }
        // Null properties take the factory's default wire.
        return AsyncWireFactory.get(p).create(mInfo.getHost(), mInfo.getPort(), mInfo, "test");
    }

    @Test
    public void factoryChoosesTheWireByProperty() throws Exception {
        AsyncWire[] wires = {
            create(null),
            create("com.cyvonor.jms.sockets.ThreadPerConnectionMgr"),
            create("com.cyvonor.jms.sockets.MuxConnectionMgr"),
            create(NamedWire.class.getName()) };
        // Both the default and ThreadPerConnectionMgr give the dedicated-thread wire, and
        // MuxConnectionMgr gives the multiplexed one.
        assertEquals(AsyncWireDedicatedThread.class, wires[0].getClass());
        assertEquals(AsyncWireDedicatedThread.class, wires[1].getClass());
        assertEquals(AsyncWireMUX.class, wires[2].getClass());
        assertEquals(NamedWire.class, wires[3].getClass());
        for (AsyncWire w : wires) {
            w.close(false);
        }
        try {
            create("com.cyvonor.jms.sockets.NoSuchWire");
            fail("expected JMSException");
        } catch (JMSException expected) {
        }
    }

    private void armedWireSeesDataThenClose(AsyncWire w) throws Exception {
        Recorder trigger = new Recorder();
        // While armed, the wire is not readable, and arming it again throws JMSException.
        w.arm(trigger);
        assertFalse(w.isReadable());
        try {
            w.arm(new Recorder());
            fail("arming an armed wire is a JMSException");
        } catch (JMSException expected) {
        }
        // A PUSH request is written straight onto the underlying Wire. The server's
        // acknowledgement arrives and fires data(), after which the wire is readable.
        new RequestIMessage(RequestIMessage.PUSH).pushToWire(w.getWire());
        assertTrue("data() fired", trigger.awaitData());
        assertTrue(w.isReadable());
        AcknowledgeIMessage ack = AcknowledgeIMessage.getAckIMsg(w.getIn());
        assertTrue(ack.m_blStatus);

        // The wire is armed again before the server stops, so the closing stream fires closed().
        // No extra data permits may remain after that.
        w.arm(trigger);
        mServer.stop();
        assertTrue("closed() fired", trigger.awaitClosed());
        assertEquals(0, trigger.mData.availablePermits());
        w.close(false);
    }

    @Test
    public void dedicatedWireTellsDataAndClosed() throws Exception {
        armedWireSeesDataThenClose(create(null));
    }

    @Test
    public void muxWireTellsDataAndClosed() throws Exception {
        armedWireSeesDataThenClose(create("com.cyvonor.jms.sockets.MuxConnectionMgr"));
    }

    @Test
    public void pooledCloseKeepsTheSocketAndUnpooledCloseEndsIt() throws Exception {
        for (String classname : new String[] {null, "com.cyvonor.jms.sockets.MuxConnectionMgr"}) {
            AsyncWire w = create(classname);
            Wire wire = w.getWire();
            // Pooled close asks the server to close and drains to its CLOSE frame before pooling.
            // So the next allocation to the same address returns the same Wire, and the pool is
            // then empty, giving the one after it a new Wire.
            w.close(true);
            assertTrue(wire.inCache());
            Wire again = Wire.AllocateWire(mInfo, true, "again");
            assertSame(wire, again);
            assertFalse(again.inCache());
            again.close(false);
            Wire other = Wire.AllocateWire(mInfo, true, "other");
            assertNotSame(wire, other);
            other.close(false);
        }
        // Each pooled wire asked to close, then ended when closed unpooled.
        assertEquals(2, serverLines().split("CLOSE 80").length - 1);
        awaitServerLine("#1 closed");
        awaitServerLine("#3 closed");
    }

    @Test
    public void failedConnectIsAJMSException() throws Exception {
        // With the server stopped, the connect fails. The message is built from "{0}:{1}" with the
        // port passed through Integer.toString, so it appears without grouping separators.
        mServer.stop();
        try {
            Wire.AllocateWire(mInfo, false, "nobody");
            fail("expected JMSException");
        } catch (JMSException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("127.0.0.1:" + mInfo.getPort()));
        }
    }
}
