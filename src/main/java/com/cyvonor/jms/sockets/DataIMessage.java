/*
 * Carries a JMS message body. pushToWire serializes an STCMessage into a staging buffer, records
 * where its JMS and user property sections sit, then writes the envelope and the buffer under the
 * wire lock. getMessageFromStream does the reverse, choosing the concrete message class from the
 * leading class name.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.message.STCBytesMessage;
import com.cyvonor.jms.message.STCMapMessage;
import com.cyvonor.jms.message.STCMessage;
import com.cyvonor.jms.message.STCObjectMessage;
import com.cyvonor.jms.message.STCStreamMessage;
import com.cyvonor.jms.message.STCTextMessage;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;

class DataIMessage extends IMessage {
    final static int BUFFER_LENGTH = 30;

    DataIMessage() {
        mEnvelope.m_bType = DATA;
    }

    /**
     * Pushes msg to wire
     * @param wire
     * @param msg
     * @throws IOException
     */
    void pushToWire(Wire wire, Message msg) throws IOException {

        try {
            if (wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                // The body is staged here because the envelope, which is written first, must
                // already hold the body's total length and section offsets.
                STCDataOutput stcdos = new STCDataOutput(dos.getLogger());                
                
                ((STCMessage)msg).pushClassname(stcdos);
                
                // Offsets are measured from the start of the body. Example: a 16-byte class name
                // followed by 40 bytes of JMS properties gives JMS offset 16, length 40 and user
                // offset 56.
                mEnvelope.m_lJMSStreamOffset = stcdos.getLength();
                ((STCMessage) msg).pushJMSProperties(stcdos);
                mEnvelope.m_lJMSStreamLength = stcdos.getLength() - mEnvelope.m_lJMSStreamOffset;

                mEnvelope.m_lUserStreamOffset = stcdos.getLength();
                ((STCMessage) msg).pushUserProperties(stcdos);
                mEnvelope.m_lUserStreamLength = stcdos.getLength() - mEnvelope.m_lUserStreamOffset;

                ((STCMessage) msg).pushToStream(stcdos);
                mEnvelope.m_lLength = getEnvelopeLength() + stcdos.getLength();
                
                pushEnvelope(dos);
                stcdos.writeTo(dos);
                dos.flush();
            }
        } finally {
            wire.releaseSynchLock();
        }
    }

    STCMessage getMessageFromStream(LoggedDataInputStream dis) throws IOException, JMSException {
        // Reads from the underlying stream with its own log buffer, in the byte order given by the
        // sender's envelope flag.
        STCDataInputStream singleMessageDis = new STCDataInputStream(dis.getDataInputStream(), dis.getLogger());
        singleMessageDis.setBigEndian(mEnvelope.m_bBigEndian == 1);
        String classname = STCMessage.getStringFromStream(singleMessageDis);
        STCMessage stcMsg;
        // Received messages are built read-only, except STCObjectMessage, whose constructor here
        // takes no flag.
        boolean blReadOnly = true;
        if (classname.equals("STCTextMessage")) {
            stcMsg = new STCTextMessage(blReadOnly);
        }
        else if (classname.equals("STCBytesMessage")) {
            stcMsg = new STCBytesMessage(blReadOnly);
        }
        else if (classname.equals("STCMapMessage")) {
            stcMsg = new STCMapMessage(blReadOnly);
        }
        else if (classname.equals("STCObjectMessage")) {
            stcMsg = new STCObjectMessage();
        }
        else if (classname.equals("STCStreamMessage")) {
            stcMsg = new STCStreamMessage(blReadOnly);
        }
        else { //unrecognized, treat it as STCMessage
            // Any other class name still yields a plain STCMessage rather than an error.
            stcMsg = new STCMessage();
        }
        stcMsg.getFromStream( singleMessageDis ) ;
        // annotate log
        dis.annotate( singleMessageDis.getLogBuffer(), "Msg payload");
        return stcMsg;
    }

}
