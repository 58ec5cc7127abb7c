package com.cyvonor.jms.sockets;

import com.cyvonor.jms.client.ConnectionImpl;
import com.cyvonor.jms.client.STCTopic;
import com.cyvonor.jms.client.ServerConnectionInfo;
import com.cyvonor.jms.message.STCMessage;
import com.cyvonor.jms.message.STCStreamMessage;
import com.cyvonor.jms.message.STCTextMessage;
import com.cyvonor.jms.util.PingRunner;

import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A short run of the library against the message server (or its stand-in in stubs/): two async
 * wires, a session on each, a subscription and two published messages, keep-alive pings, and a
 * pooled close. Arguments: host and port, 127.0.0.1 and 18007 by default.
 */
public class WireExample {
    private static final String TOPIC = "example.topic";

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18007;
        ServerConnectionInfo info = new ServerConnectionInfo(host, port);

        // 1. A MUX wire and a dedicated-thread wire, with a session on each.
        Properties mux = new Properties();
        // The property names the connection manager class for the subscriber's factory; the
        // publisher's factory gets no properties.
        mux.setProperty("com.cyvonor.jms.sockets.ConnectionManager.class", "com.cyvonor.jms.sockets.MuxConnectionMgr");
        AsyncWire subscriber = AsyncWireFactory.get(mux).create(host, port, info, "subscriber");
        AsyncWire publisher = AsyncWireFactory.get(null).create(host, port, info, "publisher");
        // Each wire gets its own session id, 1 and 2, and its session reply is read before
        // anything else is sent.
        createSession("subscriber", subscriber, 1L);
        createSession("publisher", publisher, 2L);

        // 2. Subscribe and arm one wire, publish a text and a stream message from the other.
        new SubscribeIMessage(TOPIC, 10L, 1L, "", false, true).pushToWire(subscriber.getWire());
        // The acknowledgement is read straight from the subscriber's input before the wire is
        // armed, so the trigger is not yet listening while it arrives.
        System.out.println("subscribe acknowledged: " + AcknowledgeIMessage.getAckIMsg(subscriber.getIn()).m_blStatus);
        // No permits at the start, so each tryAcquire below waits for one data() call.
        final Semaphore arrived = new Semaphore(0);
        AsyncWire.Trigger trigger = new AsyncWire.Trigger() {
            public void data() {
                arrived.release();
            }

            public void closed() {
                System.out.println("subscriber wire closed");
            }
        };
        subscriber.arm(trigger);

        STCTextMessage text = new STCTextMessage();
        text.setText("Hello from the publisher");
        STCStreamMessage stream = new STCStreamMessage(false);
        stream.writeInt(42);
        stream.writeString("answer");
        stream.writeDouble(2.5);
        for (STCMessage m : new STCMessage[] {text, stream}) {
            m.setJMSDestination(new STCTopic(TOPIC));
            new DataIMessage().pushToWire(publisher.getWire(), m);
            System.out.println("publish acknowledged: " + AcknowledgeIMessage.getAckIMsg(publisher.getIn()).m_blStatus);
        }
        for (int i = 0; i < 2; i++) {
            // Each message gets up to 5 seconds; a miss ends the run with an exception.
            if (!arrived.tryAcquire(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("no message arrived");
            }
            DataIMessage frame = (DataIMessage) IMessage.getIMessageFromStream(subscriber.getIn());
            STCMessage m = frame.getMessageFromStream(subscriber.getIn());
            // Ends the frame after both the header and the message have been read, before the wire
            // is armed again.
            subscriber.getIn().endChunk();
            if (m instanceof STCTextMessage) {
                System.out.println("trigger read STCTextMessage: " + ((STCTextMessage) m).getText());
            } else {
                STCStreamMessage s = (STCStreamMessage) m;
                System.out.println("trigger read STCStreamMessage: " + s.readInt() + ", " + s.readString() + ", " + s.readDouble());
            }
            // One arm per expected message: the one made above and this one after the first read.
            // The last read re-arms nothing.
            if (i == 0) {
                subscriber.arm(trigger);
            }
        }

        // 3. Keep-alive pings of both wires.
        PingRunner.PING_INTERVAL = 500;
        // The interval is set before the runner is built. The 2500 ms sleep then covers about five
        // 500 ms intervals.
        PingRunner runner = new PingRunner(new ConnectionImpl.ConnectionCacheEntry("example"), 500);
        runner.addSocket(subscriber.getWire());
        runner.addSocket(publisher.getWire());
        runner.start();
        Thread.sleep(2500);
        System.out.println("ping runner: " + runner.getName());
        // Both sockets are removed before shutdown.
        runner.removeAll();
        runner.shutdown();

        // 4. Close both pooled; the next wire to the same server comes from the pool.
        Wire subscriberWire = subscriber.getWire();
        Wire publisherWire = publisher.getWire();
        // Both wires were taken before closing so the check below can compare identities.
        subscriber.close(true);
        publisher.close(true);
        // Uses the same ServerConnectionInfo as both closed wires, so either pooled wire can be
        // handed back.
        Wire again = Wire.AllocateWire(info, true, "again");
        System.out.println("new wire came from the pool: " + (again == subscriberWire || again == publisherWire));
        again.close(false);

        // 5. The MUX thread does not stop on its own.
        System.exit(0);
    }

    /**
     * Sends a session create on the wire and reads its reply from the same wire's input before
     * returning.
     */
    private static void createSession(String name, AsyncWire wire, long sessionId) throws Exception {
        new SessionIMessage(sessionId, false, true, null, null).pushSessionCreate(wire.getWire());
        SessionIMessage reply = SessionIMessage.getSessionIMsgOfCreate(wire.getIn());
        System.out.println(name + " session reply: id " + reply.getSessionId() + ", server pid " + reply.getPid()
                + ", server host " + reply.getHostName());
    }
}
