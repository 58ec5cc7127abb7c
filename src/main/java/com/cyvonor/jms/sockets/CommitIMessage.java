/*
 * Writes commit and XA transaction-control messages: an envelope whose length field counts the
 * bytes that follow, an optional type byte, an optional XID, then pairs of longs giving a consumer
 * or producer id and a sequence number. Each pushToWire overload computes the total length first,
 * because pushEnvelope writes that length before the body. All writing happens while the wire's
 * synch lock is held, and the lock is released in finally. pushXid is static so the XID layout can
 * be written onto any LoggedDataOutputStream.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.client.ServerItf;
import com.cyvonor.jms.util.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.transaction.xa.Xid;

class CommitIMessage extends IMessage {
    private static Logger sLog = Logger.getLogger(CommitIMessage.class);

    /**
     * Values for the type byte that follows the envelope. COMMIT_TYPE is written by the two non-XA
     * overloads, and the XA overload writes whatever iType its caller passes.
     */
    static final int COMMIT_TYPE = 0;
    static final int XAPREPARE_TYPE = 1;
    static final int XACOMMIT_TYPE = 2;
    static final int XAROLLBACK_TYPE = 3;
    static final int XASTART_TYPE = 4;
    static final int XARECOVER_TYPE = 5;

    CommitIMessage() {
        mEnvelope.m_bType =
            COMMIT;
    }

    /**
     * Every sequence number in the list is sent with the same consumerId, and the list must hold
     * Long elements because each one is cast.
     */
    void pushToWire(Wire wire, long consumerId,
                    List sequenceNumbers, ServerItf.PubSubIdSeqNrPair[] producers) throws IOException {
        try {
            if (wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                // Each sequence number and each producer pair adds 16 bytes, written as two longs.
                // Example: 3 numbers and 1 producer give 80 + 64 = 144, plus 1 for a COMMIT type
                // byte.
                mEnvelope.m_lLength = IMessage.getEnvelopeLength() +
                    ((sequenceNumbers.size() + producers.length) * 16);
                if (mEnvelope.m_bType == COMMIT) {
                    mEnvelope.m_lLength++; //Allow for type.
                }
                pushEnvelope(dos);
                // This test must match the one that added 1 to the length, or the declared length
                // would differ from the bytes actually written.
                if (mEnvelope.m_bType == COMMIT) {
                    dos.writeByte(COMMIT_TYPE, "COMMIT TYPE");
                }

                for (Iterator it = sequenceNumbers.iterator(); it.hasNext(); ) {
                    Long seqnr = (Long) it.next();
                    dos.writeLong(consumerId, "Consumer Id");
                    dos.writeLong(seqnr, "Sequence number");
                }

                for (int i = 0; i < producers.length; i++) {
                   dos.writeLong(producers[i].getId(),  "Pubsub ID (producer)");
                   dos.writeLong(producers[i].getSeqNr(), "Sequence number");
                }
                dos.flush();
            }
        } finally {
            wire.releaseSynchLock();
        }
    }

    void pushToWire(Wire wire, ServerItf.PubSubIdSeqNrPair[] consumers, ServerItf.PubSubIdSeqNrPair[] producers) throws
        IOException {
        try {
            if (wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                // Example: 2 consumers and 1 producer give 80 + 48 = 128, plus 1 for a COMMIT type
                // byte.
                mEnvelope.m_lLength = IMessage.getEnvelopeLength() + (consumers.length + producers.length) * 16;
                if (mEnvelope.m_bType == COMMIT) {
                    mEnvelope.m_lLength++; //Allow for type.
                }
                pushEnvelope(dos);
                if (mEnvelope.m_bType == COMMIT) {
                    dos.writeByte(COMMIT_TYPE, "Commit type");
                }

                for (int i = 0; i < consumers.length; i++) {
                 dos.writeLong(consumers[i].getId(), "Pub sub ID (consumer)");
                 dos.writeLong(consumers[i].getSeqNr(), "Sequence number");
                }

                for (int i = 0; i < producers.length; i++) {
                 dos.writeLong(producers[i].getId(), "Pubsub ID (producer)");
                 dos.writeLong(producers[i].getSeqNr(), "Sequence number");
                }

                dos.flush();
            }
        } finally {
            wire.releaseSynchLock();
        }
    }

    /**
     * This overload always writes the type byte, so the 1 is added unconditionally, unlike the
     * other overloads.
     */
    void pushToWire(Wire wire, ServerItf.PubSubIdSeqNrPair[] msgs, Xid xid, int iType) throws IOException {
        mEnvelope.m_lLength = IMessage.getEnvelopeLength() + 1 +
            (msgs.length * 16);
        try {
            if (wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                if (xid != null) {
                    // Matches what pushXid writes: two shorts, the branch qualifier, a 4-byte
                    // format id, a short and the global id. Example: an 8-byte qualifier and a
                    // 16-byte global id add 4 + 8 + 4 + 2 + 16 = 34 bytes.
                    mEnvelope.m_lLength += 4 + xid.getBranchQualifier().length + 4 + 2 + xid.getGlobalTransactionId().length;
                }
                pushEnvelope(dos);
                dos.writeByte((byte) iType, "Commit type");
                if (xid != null) {
                    pushXid(dos, xid);
                }
                for (int i = 0; i < msgs.length; i++) {
                    dos.writeLong(msgs[i].getId(), "Pub sub ID");
                    dos.writeLong(msgs[i].getSeqNr(), "Sequence number");
                }
                dos.flush();
            }
        } finally {
            wire.releaseSynchLock();
        }
    }

    static void pushXid(LoggedDataOutputStream dos, Xid xid) throws IOException {
        // The value counts the bytes after this short, not the short itself. With the example
        // above it is 2 + 8 + 4 + 2 + 16 = 32, so 34 bytes in all.
        dos.writeShort (2 + xid.getBranchQualifier().length + 4 + 2 + xid.getGlobalTransactionId().length, "XID Length");
        dos.writeShort (xid.getBranchQualifier().length, "XID Branch qualifier length");
        dos.write  (xid.getBranchQualifier(), "XID Branch qualifier");
        dos.writeInt(xid.getFormatId(), "XID Format ID");
        dos.writeShort (xid.getGlobalTransactionId().length, "Global transaction ID lenght");
        dos.write (xid.getGlobalTransactionId(), "Global transaction ID");
    }
}
