/*
 * Reads typed values from any DataInput in either byte order. When debug logging was on at
 * construction, it records each value with its annotation and a type tag in a text buffer.
 * Big-endian reads go straight to the DataInput. In little-endian mode, multi-byte numbers are
 * read as raw bytes and reassembled by the swap helpers, with floats and doubles rebuilt from
 * their bit patterns. The buffer is never logged or cleared here; callers fetch it through
 * getLogBuffer.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.message.STCLoggedDataInput;
import com.cyvonor.jms.util.Logger;

import java.io.DataInput;
import java.io.IOException;

public class STCDataInputStream implements STCLoggedDataInput {

    /**
     * Affects only char, short, int, long, float and double reads. Booleans, bytes, byte arrays
     * and readUTF ignore it, since the readUTF length prefix is big-endian by the DataInput
     * contract.
     */
    private  boolean m_fBigEndian = true;

    private DataInput mDin;

    // Logging support
    private Logger mLog;
    /**
     * Null when debug was off at construction. Otherwise it grows for this object's whole life,
     * with each field ended by ENDFIELD.
     */
    private StringBuffer mLogBuffer;
    private static final int NBUF = 4096;
    /**
     * The four trailing spaces indent each following field in the log text.
     */
    private static final String ENDFIELD = "\r\n    ";

    public STCDataInputStream(DataInput in, Logger logger) {

	super();

        mDin = in;

	mLog = logger;

        if( mLog.isDebugEnabled() ) {
            mLogBuffer = new StringBuffer(NBUF);
        }
    }

    /**
     * Returns the live buffer itself, so a caller that logs it may also clear it.
     */
    public StringBuffer getLogBuffer() {

        return mLogBuffer;
    }

    public void annotate(StringBuffer value, String annotation) {

        if( mLogBuffer != null && value != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(value.toString())
                .append(" [annotation]")
                .append(ENDFIELD);
        }
    }

    /**
     * Can be changed between reads and applies from the next read on.
     */
    public void setBigEndian(boolean fBigEndian) {

        m_fBigEndian = fBigEndian;
    }

    public boolean getBigEndian() {

        return m_fBigEndian;
    }

    public char readChar(String annotation) throws IOException {

        char ret;
        if(m_fBigEndian) {
            ret = mDin.readChar();
        }
        else {
            // The cast keeps all 16 bits, so bytes {0x41, 0x00} give 'A'.
            ret =(char) swap2Bytes();
        }
        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [char]")
                .append(ENDFIELD);
        }

        return ret;
    }

    public short readShort(String annotation) throws IOException {

        short ret;
        if(m_fBigEndian) {
            ret = mDin.readShort();
        }
        else {
            ret = swap2Bytes();
        }
        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [short]")
                .append(ENDFIELD);
        }

        return ret;
    }

    public int readInt(String annotation) throws IOException {

        int ret;
        if(m_fBigEndian) {
            ret = mDin.readInt();
        }
        else {
            ret = swap4Bytes();
        }
        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [int]")
                .append(ENDFIELD);
        }

        return ret;
    }

    public long readLong(String annotation) throws IOException {

        long ret;
        if(m_fBigEndian) {
            ret = mDin.readLong();
        }
        else {
            ret = swap8Bytes();
        }
        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [long]")
                .append(ENDFIELD);
        }

        return ret;
    }

    public float readFloat(String annotation) throws IOException {

        float ret;
        if(m_fBigEndian) {
            ret = mDin.readFloat();
        }
        else {
            // The four bytes are reassembled as int bits and reinterpreted, not converted
            // numerically.
            ret = Float.intBitsToFloat(swap4Bytes());
        }
        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [float]")
                .append(ENDFIELD);
        }

        return ret;
    }

    public double readDouble(String annotation) throws IOException {

        double ret;
        if(m_fBigEndian) {
            ret = mDin.readDouble();
        }
        else {
            ret = Double.longBitsToDouble(swap8Bytes());
        }
        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [double]")
                .append(ENDFIELD);
        }

        return ret;
    }

    public boolean readBoolean(String annotation) throws IOException {

        boolean ret = mDin.readBoolean();

        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [boolean]")
                .append(ENDFIELD);
        }

        return ret;
    }

    public byte readByte(String annotation) throws IOException {

        byte ret = mDin.readByte();

        if( mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" [byte]")
                .append(ENDFIELD);
        }

        return ret;
    }

    /**
     * Same read as readByte, but never recorded, even with logging on.
     */
    public byte readByteNoAnnotation() throws IOException {

        return mDin.readByte();
    }

    public void readFully(byte[] b, String annotation) throws IOException {

        // Throws EOFException if fewer than b.length bytes remain, in which case nothing is
        // recorded.
        mDin.readFully(b);

        if( mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ");
            STCDataOutput.printByteArray(mLogBuffer, b)
                .append(" [bytes]")
                .append(ENDFIELD);
        }
    }

    /**
     * Not recorded in the log.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {

        mDin.readFully(b, off, len);
    }

    public String readUTF(String annotation) throws IOException {

        String ret = mDin.readUTF();

        if( mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(ret);
            mLogBuffer.append(" [string]").append(ENDFIELD);
        }

        return ret;
    }

    /**
     * Reads two bytes and builds the value from the last byte down, so {0x34, 0x12} becomes
     * 0x1234. The & 0xFF stops a byte such as 0x80 from being sign-extended over the higher bits.
     */
    private short swap2Bytes() throws IOException {

        short sValue = 0;
        byte[] value = new byte[2];

        mDin.readFully(value);

        for(int i=value.length-1; i>=0; i--) {
            if(i != value.length-1) {
                sValue <<= 8;
            }
            sValue |= (value[i] & 0xFF);
        }

        return sValue;
    }

    private int swap4Bytes() throws IOException {

        int iValue = 0;
        byte[] value = new byte[4];

        mDin.readFully(value);

        // Works from the last byte to the first, shifting left before each byte after the first:
        // {0x78, 0x56, 0x34, 0x12} gives 0x12, 0x1234, 0x123456, then 0x12345678.
        for(int i=value.length-1; i>=0; i--) {
            if(i != value.length-1) {
                iValue <<= 8;
            }
            iValue |= (value[i] & 0xFF);
        }

        return iValue;
    }

    private long swap8Bytes() throws IOException {

        long lValue = 0;
        byte[] value = new byte[8];

        mDin.readFully(value);

        // Same reversal over eight bytes. The long accumulator keeps the top byte, so a last byte
        // of 0x80 yields a negative value.
        for(int i=value.length-1; i>=0; i--) {
            if(i != value.length-1) {
                lValue <<= 8;
            }
            lValue |= (value[i] & 0xFF);
        }

        return lValue;
    }
}
