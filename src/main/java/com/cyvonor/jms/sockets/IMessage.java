/*
 * Base class for the wire messages. It owns an Envelope, writes it with pushEnvelope, and parses
 * it with getIMessageFromStream, which reads the type byte and builds the matching subclass.
 * Subclasses compute the envelope length, call pushEnvelope, then write their body. On the
 * receiving side the body is read after the envelope, for example as a raw buffer through
 * getBytesFromStream. Many accessors here return fixed values, so the real header data is reached
 * through getEnvelope and its fields.
 */
package com.cyvonor.jms.sockets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.jms.JMSException;

class IMessage {
    /**
     * Type codes are written as the envelope's type byte and also index TYPENAMES, so a new code
     * needs a name at the same position.
     */
    protected static final int UNKNOWN = 0;
    protected static final int PUBLISH = 1;
    protected static final int SUBSCRIBE = 2;
    protected static final int DATA = 3;
    protected static final int COMMIT = 4;
    protected static final int ROLLBACK = 5;
    protected static final int SESSION = 6;
    protected static final int ACKNOWLEDGE = 7;
    protected static final int UNSUBSCRIBE = 8;
    protected static final int REQUEST = 9;
    protected static final int DELETETEMPORARY = 10;
    protected static final int SERVER = 11;
    protected static final int PING = 12;
	protected static final int CLOSE = 13;
    
    /**
     * Index 11 labels the SERVER code as UPGRADE-SERVER-SESSION in the logged output.
     */
    public static final String[] TYPENAMES = new String[] { "UNKNOWN",
                                                            "PUBLISH",
                                                            "SUBSCRIBE",
                                                            "DATA",
                                                            "COMMIT",
                                                            "ROLLBACK",
                                                            "SESSION",
                                                            "ACKNOWLEDGE",
                                                            "UNSUBSCRIBE",
                                                            "REQUEST",
                                                            "DELETETEMPORARY",
                                                            "UPGRADE-SERVER-SESSION",
                                                            "PING",
                                                            "CLOSE"
                                                          };
    
    private long m_lAllocated = 0;
    protected Envelope mEnvelope = null;

    /**
     * Set once getBytesFromStream has read the whole body, so a second call throws instead of
     * consuming more stream bytes.
     */
    boolean m_fMessageRetrieved;

    /***********************************************************************
     * Construction
     ***********************************************************************/

    protected IMessage(int iType, long lPaylen) {
        // The new Envelope starts with m_iArrayNum at 0, so allocateEnvelope sets the length to
        // exactly the 80-byte envelope.
        mEnvelope = new Envelope();
        if (allocateEnvelope(lPaylen)) {
            mEnvelope.m_bType = (byte) iType;
            setType(iType);
        }
    }

    public IMessage() {
        m_lAllocated = 0;
        mEnvelope = new Envelope();
    }

    /**
     * Packs three version parts into one int, eight bits each. Example: 2, 1, 3 gives 131072 + 256
     * + 3 = 131331, which makeVersion(int) turns back into "2.1.3".
     */
    static protected int makeVersion(int major, int minor, int point) {
       return (major << 16) + (minor << 8) + point;
    }

    /**
     * Masks each byte out of the packed value, so only the low 24 bits matter.
     */
    static protected String makeVersion(int version) {
       return Integer.toString((version & 0xFF0000) >> 16) + "." + Integer.toString((version & 0xFF00) >> 8) + "." + Integer.toString((version & 0xFF));
    }

    /***********************************************************************
     * Internal methods
     ***********************************************************************/

    public void pushEnvelope(LoggedDataOutputStream dos) throws IOException
    {
        // Writes the fixed 80-byte header. The field order must stay the same as in
        // getIMessageFromStream, which reads it back with no markers between fields.
        dos.writeByte(mEnvelope.m_bBigEndian, "Big endian");
        dos.writeByte(mEnvelope.m_bMajorVersion, "Major version");
        dos.writeByte(mEnvelope.m_bMinorVersion, "Minor version");
        dos.writeByte(mEnvelope.m_bPointVersion, "Point version");
        dos.writeShort(mEnvelope.m_sBuild, "Envelope build");
        dos.writeByte(mEnvelope.m_bType, "Envelope type", TYPENAMES);
        dos.writeByte(mEnvelope.m_bPersistent, "IsPersistent");
        dos.writeLong(mEnvelope.m_lLength, "Envelope length");
        dos.writeLong(mEnvelope.m_lSequenceNumber, "Sequence number");
        dos.writeLong(mEnvelope.m_lPublishSequenceNumber, "Publish sequence number");
        dos.writeLong(mEnvelope.m_lJMSStreamOffset, "JMS Stream offset");
        dos.writeLong(mEnvelope.m_lJMSStreamLength, "JMS Stream length");
        dos.writeLong(mEnvelope.m_lUserStreamOffset, "User stream offset");
        dos.writeLong(mEnvelope.m_lUserStreamLength, "User stream length");

        dos.writeLong(mEnvelope.m_lTimestamp, "Time stamp");
        dos.writeLong(mEnvelope.m_lExpiration, "Expiration");
     
    }


    /**
     * Receives the sender's packed version before the message type is dispatched, so throwing
     * JMSException from versionRead stops parsing.
     */
    public interface VersionListener {
        public void versionRead(int version) throws JMSException;
    }
    
    /**
     * Reads envelope from dis instream
     * @param dis
     * @throws IOException
     * @throws JMSException
     */
    public final static IMessage getIMessageFromStream(
            LoggedDataInputStream dis) throws IOException, JMSException {
        return getIMessageFromStream( dis, null ) ;
    }
    
    /**
     * Reads the first seven header bytes, up to the type, and builds the subclass for that type.
     * It then reads the remaining header fields into that subclass's envelope, which leaves the
     * stream at the start of the body.
     */
    public final static IMessage getIMessageFromStream(
            LoggedDataInputStream dis, VersionListener listener) throws IOException, JMSException 
    {
        byte bBigEndian = dis.readByte("Big endian");
        byte bMajorVersion = dis.readByte("Major version");
        byte bMinorVersion = dis.readByte("Minor version");
        byte bPointVersion = dis.readByte("Point version");
        short sBuild = dis.readShort("Envelope build");

        byte bType = dis.readByte("Envelope type", TYPENAMES);
        if ( listener != null ) {
            int serverVersion = makeVersion(bMajorVersion, bMinorVersion, bPointVersion);
            listener.versionRead( serverVersion );
        }
        IMessage newMsg = null;
        // PING throws, and so does any code without a case, including REQUEST, DELETETEMPORARY and
        // SERVER. UNKNOWN returns null after only the first seven bytes have been read.
        switch (bType) {
        case PING:
            throw new JMSException("unexpected ping message type received; wrong wire protocol");
        case DATA:
            newMsg = new DataIMessage();
            break;
        case PUBLISH:
            newMsg = new PublishIMessage();
            break;
        case SUBSCRIBE:
            newMsg = new SubscribeIMessage();
            break;
        case COMMIT:
            newMsg = new CommitIMessage();
            break;
        case ROLLBACK:
            newMsg = new RollbackIMessage();
            break;
        case SESSION:
            newMsg = new SessionIMessage();
            break;
        case ACKNOWLEDGE:
            newMsg = new AcknowledgeIMessage();
            break;
        case UNSUBSCRIBE:
            newMsg = new UnsubscribeIMessage();
            break;
        case UNKNOWN:
            return null;
        case CLOSE:
            newMsg = new CloseIMessage();
            break;
        default:
            throw new JMSException("Unrecognized message type received; " +
                                   "possible protocol version mismatch");
        }
        
        // The values read before the switch overwrite the defaults that the Envelope constructor
        // and field initializers supplied.
        Envelope env = newMsg.getEnvelope();
        env.m_bBigEndian = bBigEndian;
        env.m_bMajorVersion = bMajorVersion;
        env.m_bMinorVersion = bMinorVersion;
        env.m_bPointVersion = bPointVersion;
        env.m_sBuild = sBuild;
        env.m_bType = bType;
        env.m_bPersistent = dis.readByte("IsPersistent");
                                            
        // This length includes the 80 envelope bytes, and getBytesFromStream subtracts them to
        // find the body size.
        env.m_lLength = dis.readLong("Envelope length");
        env.m_lSequenceNumber = dis.readLong("Sequence number");
        env.m_lPublishSequenceNumber = dis.readLong("Publish sequence number");
        env.m_lJMSStreamOffset = dis.readLong("JMS stream offset");
        env.m_lJMSStreamLength = dis.readLong("Stream length");
        env.m_lUserStreamOffset = dis.readLong("User stream offset");
        env.m_lUserStreamLength = dis.readLong("User stream length");
        
        env.m_lTimestamp = dis.readLong("Time stamp");
        env.m_lExpiration = dis.readLong("Expiration");
        
        return newMsg;
    }
    
    /**
     * These setEnvelope overloads only return true and leave the envelope as it is.
     */
    protected boolean setEnvelope(String envData, long lLen,
                                  boolean blCopyPayload) {
        return true;
    }

    protected boolean setEnvelope(int type, long lSeq, long lVersion,
                                  boolean blPersistent, String envData,
                                  long lTimestamp, long lExpiration) {
        return true;
    }

    protected boolean setEnvelope(Envelope e) {
        return true;
    }

    /**
     * The length is the envelope size plus m_iArrayNum, and the method returns true in every case.
     */
    protected boolean allocateEnvelope(long lPaylen) {
        mEnvelope.m_lLength = getEnvelopeLength() +
            mEnvelope.m_iArrayNum;
        return true;
    }

    /***********************************************************************
     * Public interface
     ***********************************************************************/

    static IMessage create(String envData, long lVer, boolean fCopyPayload) {
        return null;
    }

    static IMessage createFromDescriptor(int iSocket, long ullEstSize) {
        return null;
    }

    /**
     * The byte is widened with its sign, so codes must stay in 0 to 127 to read back unchanged.
     */
    int getType() {
        return mEnvelope.m_bType;
    }

    static int getType(Envelope e) {
        return e.m_bType;
    }

    boolean setType(int iType) {
        return true;
    }

    boolean addToPayload(byte[] data, int numByte) {
        return true;
    }

    boolean setSequenceNumber(long ulSeq) {
        return true;
    }

    long getSequenceNumber() {
        return 0;
    }

    boolean setPublishSequenceNumber(long ulSeq) {
        return true;
    }

    long getPublishSequenceNumber() {
        return 0;
    }

    boolean isPersistent() {
        return true;
    }

    boolean setPersistent() {
        return true;
    }

    String getPayload() {
        return null;
    }

    long getPayloadLength() {
        return 0;
    }

    static long getPayloadLength(Envelope e) {
        return 0;
    }

    boolean setPayload(String buffer, long ullLen) {
        return true;
    }

    boolean setPayload(long ullLen) {
        return true;
    }

    boolean resizePayload(long ullLen) {
        return true;
    }

    static long getIMessageLength(Envelope e) {
        return 0;
    }

    /**
     * Total length including the envelope, as stored in or read into the header.
     */
    long getIMessageLength() {
        return mEnvelope.m_lLength;
    }

    Envelope getEnvelope() {
        return mEnvelope;
    }

    /**
     * Envelope.LENGTH, the size of the header that pushEnvelope writes.
     */
    static int getEnvelopeLength() {
        return Envelope.LENGTH;
    }

    long getJMSStreamOffset() {
        return 0;
    }

    long getJMSStreamLength() {
        return 0;
    }

    long getUserStreamOffset() {
        return 0;
    }

    long getUserStreamLength() {
        return 0;
    }

    boolean setJMSStreamOffset(long ullPosition) {
        return true;
    }

    boolean setJMSStreamLength(long ullLength) {
        return true;
    }

    boolean setUserStreamOffset(long ullPosition) {
        return true;
    }

    boolean setUserStreamLength(long ullLength) {
        return true;
    }

    void print() {

    }

    /**
     * Reads the body that follows the envelope into memory and returns it as a stream. It may be
     * called only once per message, and the body must be exactly the declared length.
     */
    DataInputStream getBytesFromStream(LoggedDataInputStream dis) throws IOException, JMSException {

        if (m_fMessageRetrieved) {
            throw new JMSException("Message retrieved twice");
        }

        // The body size is the declared length minus the envelope. Example: a length of 200 gives
        // 120 body bytes. A length under 80, or a body above Integer.MAX_VALUE, is rejected.
        long lTotal = mEnvelope.m_lLength - IMessage.getEnvelopeLength();
        if (lTotal < 0 || lTotal > Integer.MAX_VALUE) {
            throw new JMSException("Incorrect message format",
                                   "0x80040309");
        }
        int iTotal = (int) lTotal;
        // Starts with at most 64 KiB, so a large declared length does not allocate its full size
        // before any data arrives.
        byte[] messageBytes = new byte[Math.min(iTotal, 65536)];
        int iRead = 0;
        int iSoFar = 0;
        while (iSoFar < iTotal) {
            // A full buffer grows before the next read. Example: a 200000-byte body starts at
            // 65536, doubles to 131072, then is capped at 200000.
            if (iSoFar == messageBytes.length) {
                messageBytes = growBuffer(messageBytes, iSoFar, iTotal);
            }
            iRead = dis.read(messageBytes, iSoFar, messageBytes.length - iSoFar, "bytes payload");
            // End of stream or a read of no bytes stops the loop, and the short count then fails
            // the check below.
            if (iRead <= 0) {
                break;
            }
            iSoFar += iRead;
        }
        if (iSoFar == iTotal) {
            // Only a full body sets the flag and returns, while a short body throws and leaves the
            // flag unset.
            m_fMessageRetrieved = true;
            return new DataInputStream(new ByteArrayInputStream(messageBytes));
        }
        throw new JMSException("Incorrect message format",
                               "0x80040309");
    }

    private static byte[] growBuffer(byte[] buf, int iUsed, int iTotal) {
        // Doubling is done in long so it cannot overflow before the cap at iTotal, and the floor
        // of 1 keeps a zero-length buffer growing.
        int iNewLen = (int) Math.min(iTotal, Math.max((long) buf.length * 2, 1L));
        byte[] newBuf = new byte[iNewLen];
        // Copies only the filled part, since bytes beyond iUsed have not been read yet.
        System.arraycopy(buf, 0, newBuf, 0, iUsed);
        return newBuf;
    }

}
