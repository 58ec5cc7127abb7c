/*
 * Checks that cloneMessageToSTCMessage returns a copy of the same class for each body type,
 * carrying the body, headers and properties. A plain message built with true keeps its class and
 * an unset expiration.
 */
package com.cyvonor.jms.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvonor.jms.client.STCQueue;

import javax.jms.Message;
import javax.jms.Queue;

import org.junit.Test;

public class CloneTest {

    /**
     * Sets every copied header and two properties of different types, so one clone can be checked
     * for all of them at once.
     */
    private static STCMessage withHeaders(STCMessage m) throws Exception {
        m.setJMSCorrelationID("corr");
        m.setJMSMessageID("id-1");
        m.setJMSType("kind");
        m.setJMSReplyTo(new STCQueue("replies"));
        m.setJMSExpiration(99);
        m.setJMSPriority(9);
        m.setLongProperty("count", 3L);
        m.setStringProperty("who", "me");
        return m;
    }

    @Test
    public void cloneCopiesEachBodyTypeWithHeadersAndProperties() throws Exception {
        STCTextMessage text = new STCTextMessage(false);
        text.setText("body");
        STCTextMessage textCopy = (STCTextMessage) STCMessage.cloneMessageToSTCMessage(withHeaders(text));
        assertEquals("body", textCopy.getText());
        assertEquals("corr", textCopy.getJMSCorrelationID());
        assertEquals("id-1", textCopy.getJMSMessageID());
        assertEquals("kind", textCopy.getJMSType());
        assertEquals("replies", ((Queue) textCopy.getJMSReplyTo()).getQueueName());
        assertEquals(99, textCopy.getJMSExpiration());
        assertTrue(textCopy.getJMSExpirationSet());
        // The copy is expected to report priority 4, the value a new message reports in
        // MessageTest, not the 9 set on the source.
        assertEquals(4, textCopy.getJMSPriority());
        assertEquals(3L, textCopy.getLongProperty("count"));
        assertEquals("me", textCopy.getStringProperty("who"));

        STCBytesMessage bytes = new STCBytesMessage(false);
        // The last of the 120000 bytes is set to 7, so the copy must carry the body to its final
        // byte, not just its length.
        byte[] big = new byte[120000];
        big[119999] = 7;
        bytes.writeBytes(big);
        STCBytesMessage bytesCopy = (STCBytesMessage) STCMessage.cloneMessageToSTCMessage(bytes);
        // reset puts the copy into read mode. Before that, getBodyLength and reads throw
        // MessageNotReadableException, as MessageTest shows.
        bytesCopy.reset();
        assertEquals(120000, bytesCopy.getBodyLength());
        byte[] back = new byte[120000];
        bytesCopy.readBytes(back);
        assertArrayEquals(big, back);

        STCStreamMessage stream = new STCStreamMessage(false);
        stream.writeInt(5);
        // A null string field sits between two others, so the copy must keep the null and the
        // order of the fields around it.
        stream.writeString(null);
        stream.writeBytes(new byte[] {1, 2});
        STCStreamMessage streamCopy = (STCStreamMessage) STCMessage.cloneMessageToSTCMessage(stream);
        streamCopy.reset();
        assertEquals(5, streamCopy.readInt());
        assertNull(streamCopy.readString());
        assertArrayEquals(new byte[] {1, 2}, (byte[]) streamCopy.readObject());

        STCMapMessage map = new STCMapMessage(false);
        map.setInt("i", 1);
        map.setBytes("b", new byte[] {4});
        STCMapMessage mapCopy = (STCMapMessage) STCMessage.cloneMessageToSTCMessage(map);
        assertEquals(1, mapCopy.getInt("i"));
        assertArrayEquals(new byte[] {4}, mapCopy.getBytes("b"));

        STCObjectMessage object = new STCObjectMessage(false);
        object.setObject(Integer.valueOf(12));
        STCObjectMessage objectCopy = (STCObjectMessage) STCMessage.cloneMessageToSTCMessage(object);
        assertEquals(Integer.valueOf(12), objectCopy.getObject());

        // The source is built with true and has no expiration set, so the copy must report 0 with
        // the set flag off.
        Message plain = STCMessage.cloneMessageToSTCMessage(new STCMessage(true));
        assertEquals(STCMessage.class, plain.getClass());
        assertEquals(0, plain.getJMSExpiration());
        assertFalse(((STCMessage) plain).getJMSExpirationSet());
    }
}
