/*
 * Exercises STCMessage and its body subclasses. It covers header defaults, property conversions
 * and name filtering, and the read-only and read/write modes set by the constructor flag,
 * clearProperties, clearBody and reset. It also covers reply-to round trips. The expect helper
 * asserts that a call throws a given exception type.
 */
package com.cyvonor.jms.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvonor.jms.client.STCQueue;
import com.cyvonor.jms.client.STCTemporaryQueue;
import com.cyvonor.jms.client.STCTemporaryTopic;
import com.cyvonor.jms.client.STCTopic;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.Topic;

import org.junit.Test;

public class MessageTest {

    /**
     * Lets the lambdas passed to expect throw checked exceptions such as JMSException.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * fail sits inside the try, so its AssertionError is caught too. For every type this file
     * passes, that error is not an instance of the type, so it is rethrown as "expected X but got
     * ...". A call that throws nothing still fails the test.
     */
    static void expect(Class<? extends Throwable> type, Action action) {
        try {
            action.run();
            fail("expected " + type.getSimpleName());
        } catch (Throwable t) {
            if (!type.isInstance(t)) {
                throw new AssertionError("expected " + type.getSimpleName() + " but got " + t, t);
            }
        }
    }

    @Test
    public void headersHaveDefaultsAndStoredCodes() throws Exception {
        final STCMessage m = new STCMessage();
        // A new message reports these fixed strings, not null, for message ID, correlation ID and
        // type.
        assertEquals("DMI", m.getJMSMessageID());
        assertEquals("DCI", m.getJMSCorrelationID());
        assertEquals("DTY", m.getJMSType());
        assertEquals(DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());
        assertEquals(4, m.getJMSPriority());
        assertEquals(0, m.getJMSExpiration());
        assertNull(m.getJMSReplyTo());
        // A timestamp that was never set throws rather than returning 0.
        expect(JMSException.class, () -> m.getJMSTimestamp());

        m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        assertEquals(DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
        m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
        assertEquals(DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());

        // setInternalJMSExpiration changes the value but leaves the set flag off; only
        // setJMSExpiration turns the flag on.
        m.setInternalJMSExpiration(5);
        assertEquals(5, m.getJMSExpiration());
        assertFalse(m.getJMSExpirationSet());
        m.setJMSExpiration(7);
        assertTrue(m.getJMSExpirationSet());

        m.setJMSTimestamp(42);
        m.setJMSCorrelationIDAsBytes("corr".getBytes());
        assertEquals(42, m.getJMSTimestamp());
        assertEquals("corr", m.getJMSCorrelationID());
        m.setJMSDestination(new STCTopic("news"));
        // The destination is kept as property "DN"; setting null removes that key.
        assertEquals("news", m.getJMSProperties().get("DN"));
        m.setJMSDestination(null);
        assertNull(m.getJMSDestination());
        assertFalse(m.getJMSProperties().containsKey("DN"));

        // The high bits of the sequence number are dropped: 0xF000000000000007 reads back as 7.
        m.setSequenceNumber(0xF000000000000007L);
        assertEquals(7, m.getSequenceNumber());
        // acknowledge on this message, built with the no-argument constructor, throws
        // JMSException.
        expect(JMSException.class, () -> m.acknowledge());
    }

    /**
     * A byte property reads back as short, int, long or String, but as float or boolean it throws
     * MessageFormatException.
     */
    @Test
    public void propertiesConvertOnlyByWidening() throws Exception {
        final STCMessage m = new STCMessage();
        m.setByteProperty("b", (byte) 3);
        assertEquals(3, m.getShortProperty("b"));
        assertEquals(3, m.getIntProperty("b"));
        assertEquals(3L, m.getLongProperty("b"));
        assertEquals("3", m.getStringProperty("b"));
        expect(MessageFormatException.class, () -> m.getFloatProperty("b"));
        expect(MessageFormatException.class, () -> m.getBooleanProperty("b"));

        m.setFloatProperty("f", 1.5f);
        // A float widens to double, but a float read as long throws.
        assertEquals(1.5d, m.getDoubleProperty("f"), 0d);
        expect(MessageFormatException.class, () -> m.getLongProperty("f"));

        m.setStringProperty("s", "12");
        // String properties are parsed. "12" gives int 12 and double 12.0. "twelve" throws
        // NumberFormatException rather than MessageFormatException, and reads as boolean false.
        assertEquals(12, m.getIntProperty("s"));
        assertEquals(12.0d, m.getDoubleProperty("s"), 0d);
        m.setStringProperty("x", "twelve");
        expect(NumberFormatException.class, () -> m.getIntProperty("x"));
        assertFalse(m.getBooleanProperty("x"));

        // A missing property behaves like valueOf(null).
        assertFalse(m.getBooleanProperty("missing"));
        // A missing property read as int throws NumberFormatException, while read as String it
        // gives null.
        expect(NumberFormatException.class, () -> m.getIntProperty("missing"));
        assertNull(m.getStringProperty("missing"));

        // 1e-320 is smaller than SERVERDOUBLEMIN, so it reads back as SERVERDOUBLEMIN.
        m.setDoubleProperty("tiny", 1e-320);
        assertEquals(STCMessage.SERVERDOUBLEMIN, m.getDoubleProperty("tiny"), 0d);
        m.setObjectProperty("o", Integer.valueOf(9));
        assertEquals(Integer.valueOf(9), m.getObjectProperty("o"));
        // A Character is not an accepted object property type. An empty name on set and a null
        // name on get both throw IllegalArgumentException.
        expect(MessageFormatException.class, () -> m.setObjectProperty("c", Character.valueOf('c')));
        expect(IllegalArgumentException.class, () -> m.setIntProperty("", 1));
        expect(IllegalArgumentException.class, () -> m.getIntProperty(null));
        assertTrue(m.propertyExists("o"));
    }

    /**
     * JMSXGroupID and JMSXGroupSeq are kept, while JMSXUserID and the JMS_STC name read back as
     * null. JMSXDeliveryCount is derived: 1 normally, 2 once redelivered is set.
     */
    @Test
    public void jmsxAndProviderNamesAreFiltered() throws Exception {
        STCMessage m = new STCMessage();
        m.setStringProperty("JMSXGroupID", "g");
        m.setIntProperty("JMSXGroupSeq", 2);
        m.setStringProperty("JMSXUserID", "u");
        m.setStringProperty("JMS_STCHidden", "h");
        assertEquals("g", m.getStringProperty("JMSXGroupID"));
        assertEquals(2, m.getIntProperty("JMSXGroupSeq"));
        assertNull(m.getStringProperty("JMSXUserID"));
        assertNull(m.getStringProperty("JMS_STCHidden"));
        assertEquals(1, m.getIntProperty("JMSXDeliveryCount"));
        m.setJMSRedelivered(true);
        assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
    }

    /**
     * Properties of a message built with true stay read-only until clearProperties, which also
     * leaves no property names behind.
     */
    @Test
    public void readOnlyPropertiesUntilCleared() throws Exception {
        final STCMessage m = new STCMessage(true);
        expect(MessageNotWriteableException.class, () -> m.setIntProperty("i", 1));
        expect(MessageNotWriteableException.class, () -> m.setStringProperty("s", "v"));
        m.clearProperties();
        m.setIntProperty("i", 1);
        assertEquals(1, m.getIntProperty("i"));
        m.clearProperties();
        assertFalse(m.getPropertyNames().hasMoreElements());
    }

    /**
     * Each destination kind comes back as its own class with its name intact. Temporary names
     * start with TEMP_MARKER.
     */
    @Test
    public void replyToRoundTripsEachKindOfDestination() throws Exception {
        STCMessage m = new STCMessage();
        m.setJMSReplyTo(new STCTopic("prices"));
        Destination d = m.getJMSReplyTo();
        assertEquals(STCTopic.class, d.getClass());
        assertEquals("prices", ((Topic) d).getTopicName());

        m.setJMSReplyTo(new STCQueue("orders"));
        d = m.getJMSReplyTo();
        assertEquals(STCQueue.class, d.getClass());
        assertEquals("orders", ((Queue) d).getQueueName());

        String tempTopic = STCMessage.TEMP_MARKER + "T1";
        m.setJMSReplyTo(new STCTemporaryTopic(tempTopic, null, false));
        d = m.getJMSReplyTo();
        assertEquals(STCTemporaryTopic.class, d.getClass());
        assertEquals(tempTopic, ((Topic) d).getTopicName());

        String tempQueue = STCMessage.TEMP_MARKER + "Q1";
        m.setJMSReplyTo(new STCTemporaryQueue(tempQueue, null, false));
        d = m.getJMSReplyTo();
        assertEquals(STCTemporaryQueue.class, d.getClass());
        assertEquals(tempQueue, ((Queue) d).getQueueName());

        m.setJMSReplyTo(null);
        assertNull(m.getJMSReplyTo());
    }

    /**
     * A text body built with true is read-only until clearBody.
     */
    @Test
    public void textBodyIsReadOnlyUntilCleared() throws Exception {
        final STCTextMessage t = new STCTextMessage(true);
        expect(MessageNotWriteableException.class, () -> t.setText("x"));
        t.clearBody();
        t.setText("hello");
        assertEquals("hello", t.getText());
    }

    /**
     * A stream stays in write mode until reset and is read-only after it. Each field converts only
     * to the types it allows: byte 5 reads as long 5, but not as char.
     */
    @Test
    public void streamBodyKeepsModesCursorAndConversions() throws Exception {
        final STCStreamMessage s = new STCStreamMessage(false);
        s.writeByte((byte) 5);
        s.writeString("77");
        s.writeString(null);
        s.writeBytes(new byte[] {1, 2, 3});
        expect(MessageNotReadableException.class, () -> s.readByte());
        s.reset();
        expect(MessageNotWriteableException.class, () -> s.writeInt(1));
        expect(MessageFormatException.class, () -> s.readChar());
        assertEquals(5L, s.readLong());
        // A failed conversion leaves the cursor on the value, so it reads as another type.
        expect(MessageFormatException.class, () -> s.readChar());
        assertEquals(77, s.readInt());
        assertNull(s.readString());
        // The last field read in chunks: 2 bytes, then the 1 left.
        byte[] part = new byte[2];
        assertEquals(2, s.readBytes(part));
        assertEquals(1, s.readBytes(part));
        assertEquals(3, part[0]);
        // Past the last field, every read throws MessageEOFException.
        expect(MessageEOFException.class, () -> s.readObject());
        s.clearBody();
        s.writeBoolean(true);
        s.reset();
        // clearBody returns the stream to write mode, and a boolean field reads back as the string
        // "true".
        assertEquals("true", s.readString());
    }

    /**
     * Body length is 18 after reset: int 4, writeUTF "hi" 2 length bytes plus 2, double 8, and 2
     * bytes {8, 7} taken from offset 1. Writing an Object of an unsupported type throws
     * MessageFormatException.
     */
    @Test
    public void bytesBodyKeepsModesAndEnd() throws Exception {
        final STCBytesMessage b = new STCBytesMessage(false);
        b.writeInt(258);
        b.writeUTF("hi");
        b.writeObject(Double.valueOf(2.5));
        b.writeBytes(new byte[] {9, 8, 7}, 1, 2);
        expect(MessageFormatException.class, () -> b.writeObject(new Object()));
        expect(MessageNotReadableException.class, () -> b.readInt());
        expect(MessageNotReadableException.class, () -> b.getBodyLength());
        b.reset();
        expect(MessageNotWriteableException.class, () -> b.writeByte((byte) 1));
        assertEquals(4 + 4 + 8 + 2, b.getBodyLength());
        assertEquals(258, b.readInt());
        assertEquals("hi", b.readUTF());
        assertEquals(2.5d, b.readDouble(), 0d);
        byte[] rest = new byte[5];
        // Only 2 bytes are left, so the 5-byte buffer gets 2. The next readBytes gives -1, and
        // readByte throws MessageEOFException.
        assertEquals(2, b.readBytes(rest));
        assertEquals(8, rest[0]);
        assertEquals(-1, b.readBytes(rest));
        expect(MessageEOFException.class, () -> b.readByte());
        // A second reset rewinds to the start, so 258 reads again.
        b.reset();
        assertEquals(258, b.readInt());
        b.clearBody();
        b.writeBoolean(true);
        b.reset();
        assertTrue(b.readBoolean());
    }

    /**
     * Map values convert like properties: short 300 widens to long but not to byte, "41" parses as
     * int, and a char reads only as char. setBytes with offset 1 and length 2 stores {2, 3}.
     */
    @Test
    public void mapBodyConvertsLikePropertiesAndIsReadOnlyWhenReceived() throws Exception {
        final STCMapMessage m = new STCMapMessage(false);
        m.setShort("s", (short) 300);
        m.setString("n", "41");
        m.setChar("c", 'z');
        m.setBytes("b", new byte[] {1, 2, 3, 4}, 1, 2);
        m.setObject("d", Double.valueOf(1.25));
        expect(MessageFormatException.class, () -> m.setObject("o", new Object()));
        expect(IllegalArgumentException.class, () -> m.setInt("", 1));
        assertEquals(300L, m.getLong("s"));
        expect(MessageFormatException.class, () -> m.getByte("s"));
        assertEquals(41, m.getInt("n"));
        assertEquals('z', m.getChar("c"));
        expect(MessageFormatException.class, () -> m.getChar("n"));
        assertArrayEquals(new byte[] {2, 3}, m.getBytes("b"));
        expect(MessageFormatException.class, () -> m.getBytes("n"));
        assertEquals(1.25d, m.getDouble("d"), 0d);
        assertTrue(m.itemExists("c"));
        assertFalse(m.itemExists("none"));

        // A map built with true is read-only until clearBody.
        final STCMapMessage received = new STCMapMessage(true);
        expect(MessageNotWriteableException.class, () -> received.setInt("i", 1));
        received.clearBody();
        received.setInt("i", 1);
        assertEquals(1, received.getInt("i"));
    }

    @Test
    public void objectBodyIsACopyAndReadOnlyWhenReceived() throws Exception {
        // setObject stores a copy, so adding "b" to the list afterwards leaves the stored value as
        // ["a"].
        final STCObjectMessage o = new STCObjectMessage(false);
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        list.add("a");
        o.setObject(list);
        list.add("b");
        assertEquals(java.util.Collections.singletonList("a"), o.getObject());
        o.setObject(null);
        assertNull(o.getObject());
        final STCObjectMessage received = new STCObjectMessage(true);
        expect(MessageNotWriteableException.class, () -> received.setObject("x"));
        received.clearBody();
        received.setObject("x");
        assertEquals("x", received.getObject());
    }
}
