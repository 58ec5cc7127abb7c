/*
 * Checks that messages survive the DATA body encoding in both directions. encode pushes a
 * message's class name, JMS properties, user properties and body into an STCDataOutput and copies
 * the result to a byte array. decode first sets the envelope's byte-order flag, because the reader
 * takes the body's order from it, and then reads the body back through
 * DataIMessage.getMessageFromStream. The tests cover each message kind and property type, a body
 * built by hand in little-endian order, and bodies whose class name or lengths must make decoding
 * fail with an IOException.
 */
package com.cyvonor.jms.sockets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvonor.jms.client.STCTopic;
import com.cyvonor.jms.message.STCBytesMessage;
import com.cyvonor.jms.message.STCMapMessage;
import com.cyvonor.jms.message.STCMessage;
import com.cyvonor.jms.message.STCObjectMessage;
import com.cyvonor.jms.message.STCStreamMessage;
import com.cyvonor.jms.message.STCTextMessage;
import com.cyvonor.jms.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.jms.DeliveryMode;
import javax.jms.MessageNotWriteableException;
import javax.jms.Topic;

import org.junit.Test;

public class EncodingTest {
    private static final Logger LOG = Logger.getLogger(EncodingTest.class);

    /** The body of a DATA frame, as DataIMessage.pushToWire lays it out. */
    static byte[] encode(STCMessage m) throws IOException {
        STCDataOutput out = new STCDataOutput(LOG);
        // The four pushes follow the order the reader expects, so swapping any two would make
        // decode read one section as another.
        m.pushClassname(out);
        m.pushJMSProperties(out);
        m.pushUserProperties(out);
        m.pushToStream(out);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out.writeTo(bytes);
        // Fails at once if the length STCDataOutput reports differs from the bytes writeTo
        // actually emitted.
        assertEquals(out.getLength(), bytes.size());
        return bytes.toByteArray();
    }

    static STCMessage decode(byte[] body, boolean bigEndian) throws Exception {
        DataIMessage dim = new DataIMessage();
        // A flag of 1 makes the reader take the body as big-endian and 0 as little-endian; the
        // hand-built little-endian body further down can only be read with false.
        dim.getEnvelope().m_bBigEndian = (byte) (bigEndian ? 1 : 0);
        return dim.getMessageFromStream(new LoggedDataInputStream(new ByteArrayInputStream(body), LOG));
    }

    static STCMessage roundTrip(STCMessage m) throws Exception {
        // The body is always read as big-endian, so every round trip relies on encode writing that
        // order.
        return decode(encode(m), true);
    }

    @Test
    public void textWithHeadersAndEveryPropertyTypeRoundTrips() throws Exception {
        // 50000 copies of a character that takes two bytes in UTF-8 make 100000 bytes. That is
        // beyond the 65535 a two-byte UTF length can count, so the text only comes back whole if
        // it is carried some other way. The final 'z' shows the end was not cut off.
        char[] chars = new char[50000];
        Arrays.fill(chars, '\u00e9');
        chars[49999] = 'z';
        STCTextMessage m = new STCTextMessage();
        m.setText(new String(chars));
        m.setJMSDestination(new STCTopic("news"));
        m.setJMSReplyTo(new STCTopic("answers"));
        m.setJMSCorrelationID("corr");
        m.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        m.setJMSPriority(7);
        m.setJMSTimestamp(123456789L);
        m.setJMSRedelivered(true);
        m.setBooleanProperty("bool", true);
        m.setByteProperty("byte", (byte) -2);
        m.setShortProperty("short", (short) -300);
        m.setIntProperty("int", 70000);
        m.setLongProperty("long", -5000000000L);
        m.setFloatProperty("float", 1.25f);
        m.setDoubleProperty("double", -2.5e100);
        m.setStringProperty("string", "v\u00e4lue");
        // JMS has no property setters for byte arrays or characters, so these two values go
        // straight into the user property map.
        m.getUserProperties().put("bytes", new byte[] {1, 2, 3});
        m.getUserProperties().put("char", Character.valueOf('\u20ac'));

        STCTextMessage r = (STCTextMessage) roundTrip(m);
        assertEquals(m.getText(), r.getText());
        assertEquals("news", r.getJMSProperties().get("DN"));
        assertEquals("answers", ((Topic) r.getJMSReplyTo()).getTopicName());
        assertEquals("corr", r.getJMSCorrelationID());
        assertEquals(DeliveryMode.NON_PERSISTENT, r.getJMSDeliveryMode());
        assertEquals(7, r.getJMSPriority());
        assertEquals(123456789L, r.getJMSTimestamp());
        assertTrue(r.getJMSRedelivered());
        // The byte array is left out of this loop because assertEquals would compare arrays by
        // identity; it is checked by content below.
        for (String name : new String[] {"bool", "byte", "short", "int", "long", "float", "double", "string", "char"}) {
            assertEquals(name, m.getObjectProperty(name), r.getObjectProperty(name));
        }
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) r.getObjectProperty("bytes"));
        // A decoded message comes back read-only, so setting its text must throw.
        try {
            r.setText("x");
            fail("a received message is read-only");
        } catch (MessageNotWriteableException expected) {
        }

        // A text message with no text decodes to null text.
        STCTextMessage empty = (STCTextMessage) roundTrip(new STCTextMessage());
        assertNull(empty.getText());
    }

    @Test
    public void streamBytesMapAndObjectBodiesRoundTrip() throws Exception {
        STCStreamMessage s = new STCStreamMessage(false);
        s.writeBoolean(true);
        s.writeByte((byte) -1);
        s.writeChar('\u20ac');
        s.writeShort((short) -7);
        s.writeInt(-70000);
        s.writeLong(1L << 40);
        s.writeFloat(0.5f);
        s.writeDouble(-1e-5);
        s.writeString("s\u00e4");
        // A null string is a stream entry of its own and reads back as null on both sides.
        s.writeString(null);
        s.writeBytes(new byte[] {5, 6});
        STCStreamMessage rs = (STCStreamMessage) roundTrip(s);
        // reset sets the sent message to read from its first entry, so both messages are read side
        // by side; 11 is the number of writes above.
        s.reset();
        for (int i = 0; i < 11; i++) {
            Object sent = s.readObject();
            Object got = rs.readObject();
            if (sent instanceof byte[]) {
                assertArrayEquals((byte[]) sent, (byte[]) got);
            } else {
                assertEquals(sent, got);
            }
        }

        STCBytesMessage b = new STCBytesMessage(false);
        b.writeUTF("bytes");
        b.writeLong(-9L);
        STCBytesMessage rb = (STCBytesMessage) roundTrip(b);
        // writeUTF stores a two-byte length and the 5 bytes of "bytes", 7 in all, and writeLong
        // adds 8 more, giving 15.
        assertEquals(7 + 8, rb.getBodyLength());
        assertEquals("bytes", rb.readUTF());
        assertEquals(-9L, rb.readLong());

        STCMapMessage m = new STCMapMessage(false);
        m.setInt("i", 3);
        m.setString("s", "text");
        m.setDouble("d", 0.25);
        m.setBytes("b", new byte[] {8});
        m.setChar("c", 'q');
        STCMapMessage rm = (STCMapMessage) roundTrip(m);
        assertEquals(3, rm.getInt("i"));
        assertEquals("text", rm.getString("s"));
        assertEquals(0.25, rm.getDouble("d"), 0d);
        assertArrayEquals(new byte[] {8}, rm.getBytes("b"));
        assertEquals('q', rm.getChar("c"));

        STCObjectMessage o = new STCObjectMessage(false);
        o.setObject(new java.util.Date(77));
        STCObjectMessage ro = (STCObjectMessage) roundTrip(o);
        assertEquals(new java.util.Date(77), ro.getObject());
        assertNull(((STCObjectMessage) roundTrip(new STCObjectMessage())).getObject());
    }

    private static void putName(ByteBuffer b, String name) {
        b.putInt(name.length());
        b.put(name.getBytes());
    }

    @Test
    public void littleEndianBodyIsReadWhenTheEnvelopeSaysSo() throws Exception {
        // Lays out a DATA body by hand in little-endian order: the class name, an empty JMS
        // property section, one user property, then the stream body. 200 bytes leaves room to
        // spare, and only the written part is decoded.
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        putName(b, "STCStreamMessage");
        putName(b, "JMSProperties");
        b.putInt(0);
        putName(b, "MessageProperties");
        b.putInt(1);
        b.put(new byte[] {0, 1, 'n'}); // UTF names keep their big-endian length
        // The property's type id, 12, comes before its 8-byte value, which is read back below as a
        // long.
        b.putInt(12);
        b.putLong(0x0102030405060708L);
        b.put((byte) 1);
        // 26 equals the bytes that follow: five tagged values of 5, 9, 3, 3 and 5 bytes, plus the
        // closing byte 12.
        b.putInt(26);
        b.put((byte) 5).putInt(-2);
        b.put((byte) 8).putDouble(1.5);
        b.put((byte) 4).putShort((short) -3);
        b.put((byte) 3).putChar('\u00e9');
        b.put((byte) 7).putFloat(2.5f);
        b.put((byte) 12);
        STCStreamMessage r = (STCStreamMessage) decode(Arrays.copyOf(b.array(), b.position()), false);
        // The long's eight bytes are all different, so any mix-up of byte order would show as a
        // different value.
        assertEquals(0x0102030405060708L, r.getLongProperty("n"));
        assertEquals(-2, r.readInt());
        assertEquals(1.5, r.readDouble(), 0d);
        assertEquals(-3, r.readShort());
        assertEquals('\u00e9', r.readChar());
        assertEquals(2.5f, r.readFloat(), 0f);
    }

    @Test
    public void unknownClassNamesAndCorruptLengths() throws Exception {
        // The instance initializer gives the message a class name that decode does not recognize.
        // Decoding still yields a plain STCMessage with its properties, as asserted below.
        STCMessage foreign = new STCMessage() {
            {
                mMyName = "SomeOtherMessage";
            }
        };
        foreign.setIntProperty("i", 1);
        STCMessage r = decode(encode(foreign), true);
        assertEquals(STCMessage.class, r.getClass());
        assertEquals(1, r.getIntProperty("i"));

        // A body that holds only a class name length of -1 must be refused.
        byte[] negativeName = ByteBuffer.allocate(4).putInt(-1).array();
        expectIOException(negativeName);

        STCStreamMessage s = new STCStreamMessage(false);
        s.writeBytes(new byte[] {1, 2, 3});
        // The encoded body ends with the bytes entry's 4-byte length, its 3 bytes and a 1-byte
        // sentinel, so that length starts 4 + 3 + 1 = 8 bytes from the end.
        byte[] body = encode(s);
        // The bytes field's length, just before its 3 bytes and the sentinel, now claims 100.
        ByteBuffer.wrap(body).putInt(body.length - 8, 100);
        expectIOException(body);
    }

    /**
     * Passes only on an IOException. A decode that succeeds fails the test, and any other
     * exception propagates and fails it too.
     */
    private static void expectIOException(byte[] body) throws Exception {
        try {
            decode(body, true);
            fail("expected IOException");
        } catch (IOException expected) {
        }
    }
}
