package com.cyvonor.jms.sockets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvonor.jms.client.STCTopic;
import com.cyvonor.jms.client.ServerItf.PubSubIdSeqNrPair;
import com.cyvonor.jms.message.STCBytesMessage;
import com.cyvonor.jms.message.STCMapMessage;
import com.cyvonor.jms.message.STCMessage;
import com.cyvonor.jms.message.STCObjectMessage;
import com.cyvonor.jms.message.STCStreamMessage;
import com.cyvonor.jms.message.STCTextMessage;
import com.cyvonor.jms.util.Logger;
import com.cyvonor.jms.util.XidImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

import org.junit.Test;

public class FramesTest extends StandInTestBase {
    private static final Logger LOG = Logger.getLogger(FramesTest.class);

    /**
     * Reads the next frame on the wire as an acknowledgement and requires status true with error
     * code 0; each request below is followed by this check before the next one is sent.
     */
    private static void assertAcked(Wire wire) throws Exception {
        AcknowledgeIMessage ack = AcknowledgeIMessage.getAckIMsg(wire.getIn());
        assertTrue(ack.m_blStatus);
        assertEquals(0, ack.m_byErrorCode);
    }

    @Test
    public void sessionCreateIsAnswered() throws Exception {
        Wire wire = Wire.AllocateWire(mInfo, false, "session");
        new SessionIMessage(42L, true, true, "us\u00e9r", "secret").pushSessionCreate(wire);
        final int[] version = new int[1];
        // The version reaches the test only through the callback, and a one-element array lets the
        // lambda store it, since a lambda cannot assign a local variable.
        SessionIMessage reply = SessionIMessage.getSessionIMsgOfCreate(wire.getIn(), v -> version[0] = v);
        assertEquals(42L, reply.getSessionId());
        assertEquals(mServer.getPid(), reply.getPid());
        assertEquals(mServer.getHostName(), reply.getHostName());
        assertEquals(0x050103, version[0]);
        // 182 bytes, the 5 UTF-8 bytes of the user name and the 8 chars of the encoded password.
        awaitServerLine("#1 SESSION 195");
        wire.close(false);
    }

    @Test
    public void publishedMessagesReachTheSubscriberUnchanged() throws Exception {
        Wire sub = Wire.AllocateWire(mInfo, false, "sub");
        Wire pub = Wire.AllocateWire(mInfo, false, "pub");
        // The subscription is made and acknowledged before anything is published, so the topic is
        // already recorded when the messages arrive.
        new SubscribeIMessage("news", 1L, 2L, "", false, true).pushToWire(sub);
        assertAcked(sub);

        STCTextMessage text = new STCTextMessage();
        text.setText("hello");
        STCStreamMessage stream = new STCStreamMessage(false);
        stream.writeInt(7);
        stream.writeString("s");
        STCBytesMessage bytes = new STCBytesMessage(false);
        bytes.writeBytes(new byte[] {1, 2, 3});
        STCMapMessage map = new STCMapMessage(false);
        map.setLong("l", 5L);
        STCObjectMessage object = new STCObjectMessage(false);
        object.setObject(new int[] {4, 5});
        STCMessage[] sent = {text, stream, bytes, map, object};
        for (STCMessage m : sent) {
            m.setJMSDestination(new STCTopic("news"));
            m.setStringProperty("kind", m.getClass().getSimpleName());
            new DataIMessage().pushToWire(pub, m);
            assertAcked(pub);
        }
        STCMessage[] got = new STCMessage[sent.length];
        for (int i = 0; i < sent.length; i++) {
            // Forwarded frames arrive in publishing order. Each is read as its envelope, then its
            // message body from the same stream, then endChunk, before the next envelope is read.
            DataIMessage frame = (DataIMessage) IMessage.getIMessageFromStream(sub.getIn());
            got[i] = frame.getMessageFromStream(sub.getIn());
            sub.getIn().endChunk();
            assertEquals(sent[i].getClass(), got[i].getClass());
            assertEquals(sent[i].getClass().getSimpleName(), got[i].getStringProperty("kind"));
            assertEquals("news", got[i].getJMSProperties().get("DN"));
        }
        assertEquals("hello", ((STCTextMessage) got[0]).getText());
        assertEquals(7, ((STCStreamMessage) got[1]).readInt());
        assertEquals("s", ((STCStreamMessage) got[1]).readString());
        byte[] body = new byte[3];
        // readBytes reports how many bytes it filled, here all 3.
        assertEquals(3, ((STCBytesMessage) got[2]).readBytes(body));
        assertArrayEquals(new byte[] {1, 2, 3}, body);
        assertEquals(5L, ((STCMapMessage) got[3]).getLong("l"));
        assertArrayEquals(new int[] {4, 5}, (int[]) ((STCObjectMessage) got[4]).getObject());

        // Unsubscribed, the next message no longer comes: the ack of the next request does.
        new UnsubscribeIMessage("news", 1L, 2L, "", false, true).pushToWire(sub);
        assertAcked(sub);
        new DataIMessage().pushToWire(pub, text);
        assertAcked(pub);
        // Answers arrive in order, so the frame read after this PULL is its acknowledgement only
        // if the text published after unsubscribing was not forwarded to sub.
        new RequestIMessage(RequestIMessage.PULL).pushToWire(sub);
        assertAcked(sub);
        sub.close(false);
        pub.close(false);
    }

    @Test
    public void everyRequestIsAcknowledgedInStep() throws Exception {
        Wire wire = Wire.AllocateWire(mInfo, false, "requests");
        PubSubIdSeqNrPair[] consumers = {new PubSubIdSeqNrPair(1, 10), new PubSubIdSeqNrPair(2, 20)};
        PubSubIdSeqNrPair[] producers = {new PubSubIdSeqNrPair(3, 30)};
        // A transaction id with a 4-byte branch qualifier and an 8-byte global id, sent with an XA
        // prepare commit.
        XidImpl xid = new XidImpl();
        xid.setFormatId(9);
        xid.setBranchQualifier(new byte[] {1, 2, 3, 4});
        xid.setGlobalTransactionId(new byte[] {5, 6, 7, 8, 9, 10, 11, 12});

        new PublishIMessage("news", 2L, 3L, true, false).pushPubIMsgOfCreate(wire);
        assertAcked(wire);
        // A commit with consumers and producers, then another frame: both are read in step.
        new CommitIMessage().pushToWire(wire, 5L, Arrays.asList(100L, 101L, 102L), producers);
        assertAcked(wire);
        new CommitIMessage().pushToWire(wire, consumers, producers);
        assertAcked(wire);
        new CommitIMessage().pushToWire(wire, consumers, xid, CommitIMessage.XAPREPARE_TYPE);
        assertAcked(wire);
        new RollbackIMessage().pushToWire(wire, consumers, producers);
        assertAcked(wire);
        RequestIMessage request = new RequestIMessage(RequestIMessage.FLOWCONTROL);
        request.setFlowControlLimit(1000);
        request.pushToWire(wire);
        assertAcked(wire);
        new DeleteTemporaryIMessage("STCTemporaryQ1", 2L, false, true).pushToWire(wire);
        assertAcked(wire);
        new ServerIMessage(1L, 2L, 3L, true, true, false).pushToWire(wire);
        assertAcked(wire);

        String lines = serverLines();
        assertTrue(lines, lines.contains("#1 PUBLISH 103"));
        assertTrue(lines, lines.contains("#1 COMMIT 145"));
        assertTrue(lines, lines.contains("#1 COMMIT 129"));
        assertTrue(lines, lines.contains("#1 COMMIT 135"));
        assertTrue(lines, lines.contains("#1 ROLLBACK 128"));
        assertTrue(lines, lines.contains("#1 REQUEST 84"));
        assertTrue(lines, lines.contains("#1 DELETETEMPORARY 97"));
        assertTrue(lines, lines.contains("#1 UPGRADE-SERVER-SESSION 107"));
        wire.close(false);
    }

    /** A frame of the given type and body, with the envelope written as the library writes it. */
    static LoggedDataInputStream frame(IMessage m, byte[] body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LoggedDataOutputStream out = new LoggedDataOutputStream(bytes, LOG);
        // The length covers the envelope and the body, so a reader consumes exactly the given
        // body; m supplies only the envelope.
        m.getEnvelope().m_lLength = Envelope.LENGTH + body.length;
        m.pushEnvelope(out);
        out.write(body, "body");
        out.flush();
        // The returned stream starts at the envelope, as a wire's input would.
        return new LoggedDataInputStream(new ByteArrayInputStream(bytes.toByteArray()), LOG);
    }

    @Test
    public void acksWithErrorCodeOrXidListAreReadRight() throws Exception {
        // After the type byte come a status byte, 0 here, and an error code. These must come back
        // as status false and that code, with no XID list.
        AcknowledgeIMessage error = AcknowledgeIMessage.getAckIMsg(frame(new AcknowledgeIMessage(),
                new byte[] {AcknowledgeIMessage.ERRORCODE_TYPE, 0, AcknowledgeIMessage.INVALID_DESTINATION}));
        assertFalse(error.m_blStatus);
        assertEquals(AcknowledgeIMessage.INVALID_DESTINATION, error.m_byErrorCode);
        assertNull(error.getXidList());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(AcknowledgeIMessage.XIDLIST);
        out.writeBoolean(true);
        out.writeByte(0);
        // Traced for i = 2, the entry gives format id 100 + 2 = 102, branch qualifier {2, 0} and
        // global id {-2}, as the asserts below expect. No entry count is written.
        for (int i = 1; i <= 2; i++) {
            out.writeShort(0);
            out.writeShort(2);
            out.write(new byte[] {(byte) i, 0});
            out.writeInt(100 + i);
            out.writeShort(1);
            out.writeByte(-i);
        }
        Xid[] xids = AcknowledgeIMessage.getAckIMsg(frame(new AcknowledgeIMessage(), body.toByteArray())).getXidList();
        assertEquals(2, xids.length);
        assertEquals(102, xids[1].getFormatId());
        assertArrayEquals(new byte[] {2, 0}, xids[1].getBranchQualifier());
        assertArrayEquals(new byte[] {-2}, xids[1].getGlobalTransactionId());

        // An XIDLIST answer whose status byte is 0 gives no list at all.
        AcknowledgeIMessage refused = AcknowledgeIMessage.getAckIMsg(frame(new AcknowledgeIMessage(),
                new byte[] {AcknowledgeIMessage.XIDLIST, 0, AcknowledgeIMessage.ACL_VIEW_DENIED}));
        assertNull(refused.getXidList());
    }

    @Test
    public void envelopesTheReaderHasNoCaseForAreRejected() throws Exception {
        // The envelopes of a PingIMessage and of a PUSH RequestIMessage must be refused with a
        // JMSException when read as incoming frames.
        for (IMessage m : new IMessage[] {new PingIMessage(), new RequestIMessage(RequestIMessage.PUSH)}) {
            try {
                IMessage.getIMessageFromStream(frame(m, new byte[0]));
                fail("expected JMSException for type " + m.getType());
            } catch (JMSException expected) {
            }
        }
        IMessage unknown = new CloseIMessage();
        // Type 0 is not refused: the reader returns null for it, while a CLOSE frame comes back as
        // a CloseIMessage.
        unknown.getEnvelope().m_bType = 0;
        assertNull(IMessage.getIMessageFromStream(frame(unknown, new byte[0])));
        assertEquals(CloseIMessage.class, IMessage.getIMessageFromStream(frame(new CloseIMessage(), new byte[0])).getClass());
    }

    @Test
    public void envelopesAreBuiltAndSerializedWhole() throws Exception {
        IMessage typed = new IMessage(IMessage.PING, 0);
        assertEquals(IMessage.PING, typed.getType());
        // With no body, the frame length is just the envelope length.
        assertEquals(Envelope.LENGTH, typed.getIMessageLength());

        Envelope e = new Envelope();
        // Every field is set away from its default, and the payload's last slot to 5, so any field
        // lost in serialization would show.
        e.m_bBigEndian = 0;
        e.m_bType = IMessage.DATA;
        e.m_lLength = 73;
        e.m_lSequenceNumber = 9;
        e.setArrayNumForPayload(3);
        e.m_acPayload[2] = 5;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(e);
        out.close();
        Envelope read = (Envelope) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(0, read.m_bBigEndian);
        assertEquals(IMessage.DATA, read.m_bType);
        assertEquals(73, read.m_lLength);
        assertEquals(9, read.m_lSequenceNumber);
        assertArrayEquals(new byte[] {0, 0, 5}, read.m_acPayload);
    }
}
