/*
 * Builds and sends the message that ties a server session to a main session and a consumer. Under
 * the wire's lock, the body is first staged in an STCDataOutput so its size is known. The envelope
 * length is set from that size, and then the envelope and the body are written and flushed.
 */
package com.cyvonor.jms.sockets;

import java.io.IOException;

import javax.jms.JMSException;

class ServerIMessage extends IMessage {

    long    m_lMainSessionId;
    long    m_lServerSessionId;
    long    m_lMessageConsumerId;
    boolean m_bDurable;
    boolean m_bTopicSession;
    boolean m_bTransacted;

    ServerIMessage() {
        mEnvelope.m_bType = SERVER;
    }

    ServerIMessage(long lServerSessionId, long lMainSessionId, long lMessageConsumerId, boolean bDurable, boolean bTopicSession, boolean bTransacted) {
        this(); //Set message type;
        m_lMainSessionId    = lMainSessionId;
        m_lServerSessionId  = lServerSessionId;
        m_lMessageConsumerId = lMessageConsumerId;
        m_bDurable          = bDurable;
        m_bTopicSession     = bTopicSession;
        m_bTransacted       = bTransacted;
    }

    void pushToWire(Wire wire) throws IOException, JMSException {
        try {
            if(wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                // Staging gives the body length before the envelope, which must carry it, is sent:
                // three 8-byte ids plus three flag bytes make 27 bytes.
                STCDataOutput stcOut = new STCDataOutput(dos.getLogger());
                //Message specific bytes

                stcOut.writeLong(m_lServerSessionId,"ServerSession Id");
                stcOut.writeLong(m_lMainSessionId,"MainSession Id");
                stcOut.writeLong(m_lMessageConsumerId,"MessageConsumer Id");
                stcOut.writeByte(m_bDurable?1:0,"IsDurable");
                stcOut.writeByte(m_bTopicSession?1:0,"IsTopicSession");
                stcOut.writeByte(m_bTransacted?1:0,"IsTransacted");

                //80 bytes is the length of the envelope
                mEnvelope.m_lLength = getEnvelopeLength() + stcOut.getLength();
                // The envelope goes out before the body, so the length must already be set at this
                // point.
                pushEnvelope(dos);
                stcOut.writeTo(dos);

                dos.flush();
            }
        } finally {
            // Runs whether or not the lock was acquired and whether or not a write failed.
            wire.releaseSynchLock();
        }
    }
}
