/*
 * Sends a CLOSE message made only of an envelope. Both constructors set the CLOSE type, and
 * pushToWire writes the envelope under the wire's lock, flushes, and releases the lock in a
 * finally block.
 */
package com.cyvonor.jms.sockets;

import java.io.IOException;

public class CloseIMessage extends IMessage {

    CloseIMessage() {
        mEnvelope.m_bType =
            CLOSE;
    }

    CloseIMessage(byte byType) {
        mEnvelope.m_bType =
            CLOSE;
    }

    void pushToWire(Wire wire) throws IOException {
        try {
            if (wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                
                mEnvelope.m_lLength = IMessage.getEnvelopeLength();
                pushEnvelope(dos);                
                dos.flush();
            }
        } finally {
            wire.releaseSynchLock();
        }        
    }
}
