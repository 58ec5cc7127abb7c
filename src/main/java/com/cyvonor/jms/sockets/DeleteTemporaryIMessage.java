/*
 * Asks for a temporary destination to be deleted. The body holds two boolean flags and the
 * destination name followed by a zero byte. It is staged in a buffer so the envelope can carry the
 * body length before the body is written under the wire lock.
 */
package com.cyvonor.jms.sockets;

import java.io.IOException;

class DeleteTemporaryIMessage extends IMessage {
    private String mDestinationName;
    private boolean mIsExistingTempDest;
    long m_lSessionId;
    boolean mIsTopic;

    DeleteTemporaryIMessage() {
        mEnvelope.m_bType = DELETETEMPORARY;
    }

    DeleteTemporaryIMessage(String destName, long lSessionId,
                            boolean isTopic, boolean isExistingTempDest) {
        this();
        mDestinationName = destName;
        m_lSessionId = lSessionId;
        mIsTopic = isTopic;
        mIsExistingTempDest = isExistingTempDest;
    }

    void pushToWire(Wire wire) throws IOException {
        try {
            if (wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                STCDataOutput out = new STCDataOutput(dos.getLogger());                
    
                out.writeBoolean(mIsTopic, "isTopic");
                out.writeBoolean(mIsExistingTempDest, "isExistingTempDest");
                out.writeBytes(mDestinationName, "Destination name");
                // The name has no length prefix, so this zero byte marks its end.
                out.writeByte(0, "Null terminator");
                // The length counts the envelope plus both flags, the name and the terminator.
                mEnvelope.m_lLength = getEnvelopeLength() + out.getLength();
                pushEnvelope(dos);
                out.writeTo(dos);
                dos.flush();
            }
        } finally {
            wire.releaseSynchLock();
        }
    }
}
