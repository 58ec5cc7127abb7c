/*
 * Decodes an acknowledgement message read from the wire. getAckIMsg reads the common message
 * header and then the body from a separate stream. The body holds a type byte and a status flag,
 * and, depending on the type, an error code and a list of transaction ids. getXidList later
 * returns that list as an Xid array. The int constants select how much of the body is read, and
 * the public byte constants are named error code values.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.util.Logger;
import com.cyvonor.jms.util.XidImpl;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.jms.JMSException;
import javax.transaction.xa.Xid;

public class AcknowledgeIMessage extends IMessage {
    private static Logger sLog = Logger.getLogger(AcknowledgeIMessage.class);

    /**
     * These are the body type values that getAckIMsg reads as the first body byte. Only
     * ERRORCODE_TYPE and XIDLIST cause anything beyond the status flag to be read.
     */
    static final int STATUS_TYPE = 0;
    static final int ERRORCODE_TYPE = 1;
    static final int XIDLIST = 2;
    static final int MESSAGEID = 3;

    public static final byte SERVER_RECOVERING = 100;
    public static final byte SERVER_READY = 101;
    public static final byte INVALID_DESTINATION = 102;
    public static final byte INVALID_MSGSELECTOR_SUBSCRIBER = 103;
    public static final byte INDOUBT_TXN_SUBSCRIBER = 104;
    public static final byte DUPLICATE_SUBSCRIBER = 105;

    public static final byte ACL_SHUTDOWN_DENIED = 106;
    public static final byte ACL_VIEW_DENIED = 107;
    public static final byte ACL_EDIT_DENIED = 108;
    public static final byte ACL_DELETE_DENIED = 109;
    public static final byte ACL_CREATE_DENIED = 110;
    public static final byte ACL_SUSPEND_DENIED = 111;
    public static final byte ACL_RESUME_DENIED = 112;

    public static final byte ACL_CREATE_CONNECTION_DENIED = 113;
    public static final byte ACL_CREATE_PUBLISHER_DENIED = 114;
    public static final byte ACL_CREATE_SUBSCRIBER_DENIED = 115;
    public static final byte ACL_CREATE_DURABLE_SUBSCRIBER_DENIED = 116;
    public static final byte ACL_UNSUBSCRIBE_DENIED = 117;
    public static final byte ACL_CREATE_RECEIVER_DENIED = 118;
    public static final byte ACL_CREATE_SENDER_DENIED = 119;
    
    /**
     * getAckIMsg fills these fields. The error code stays 0 for types that carry none, and
     * mXidList stays null unless an XIDLIST body had error code 0.
     */
    boolean m_blStatus;
    byte m_byErrorCode;
    Vector mXidList;

    /**
     * Constructor for AcknowledgeIMessage.
     */
    public AcknowledgeIMessage() {
        // The ACKNOWLEDGE envelope type marks this message as an acknowledgement on the wire.
        mEnvelope.m_bType = ACKNOWLEDGE;
    }

    /**
     * If the header read yields null, null is returned at once and endChunk is never called.
     * Otherwise endChunk on the outer stream runs only after the whole body has been consumed.
     */
    final static AcknowledgeIMessage getAckIMsg(LoggedDataInputStream dis) throws IOException, JMSException {
        AcknowledgeIMessage aim = (AcknowledgeIMessage)getIMessageFromStream(dis);
        if (aim == null)
            return null;
        DataInputStream lDis = aim.getBytesFromStream(dis);
        // The type is read before the status flag, and both are present for every type.
        // STATUS_TYPE, MESSAGEID and unknown types read nothing further.
        int iType = lDis.readByte();
        aim.m_blStatus = lDis.readBoolean();
        switch (iType) {
            case ERRORCODE_TYPE :
                aim.m_byErrorCode = lDis.readByte();
                break;
            case XIDLIST :
                aim.m_byErrorCode = lDis.readByte();
                // A nonzero error code means no xid list is read, so getXidList returns null for
                // such a message.
                if (aim.m_byErrorCode == 0)
                    aim.getXidListFromStream(lDis);
                break;
        }
        dis.endChunk();
        return aim;
    }

    void getStatusFromStream(DataInputStream dis) throws IOException {
        m_blStatus = dis.readBoolean();
    }

    static int getErrorCode(DataInputStream dis) throws IOException {
        return dis.readByte();
    }

    /**
     * Reads the remaining xids from the stream into the xid list.
     * @param dis the stream to read from
     */
    void getXidListFromStream(DataInputStream dis) throws IOException {
        // Each entry is a short that is read and ignored, a short length followed by that many
        // branch qualifier bytes, an int format id, and a short length followed by the global
        // transaction id bytes. For example, a 4 byte qualifier and an 8 byte id take 2+2+4+4+2+8
        // = 22 bytes. Reading stops when the body stream reports nothing available.
        mXidList = new Vector();
        while (dis.available() > 0) {
            dis.readShort();
            XidImpl xid = new XidImpl();
            byte[] bytes = new byte[dis.readShort()];
            dis.readFully(bytes);
            xid.setBranchQualifier(bytes);
            xid.setFormatId(dis.readInt());
            bytes = new byte[dis.readShort()];
            dis.readFully(bytes);
            xid.setGlobalTransactionId(bytes);
            mXidList.add(xid);
        }
    }

    /**
     * @return Xid[]
     */
    public Xid[] getXidList() {
        // Copies the list into a typed array. Null means no list was read; an empty array means an
        // XIDLIST body with error code 0 and no entries.
        if (mXidList != null) {
            Object[] x = mXidList.toArray();
            Xid[] xids = new Xid[x.length];
            for (int i = 0; i < x.length; i++)
                xids[i] = (Xid)x[i];
            return xids;
        }
        return null;
    }

}
