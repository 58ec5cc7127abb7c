/*
 * Holds a bytes message body and moves it between write mode and read mode. Typed writes go
 * through a DataOutputStream into a growing buffer, and reset takes that buffer as the body and
 * opens a DataInputStream over it. Receiving a message fills the body from the wire and opens the
 * same kind of reader. Each typed read or write first checks the mode, then turns an IOException
 * into a JMSException, with running out of data becoming MessageEOFException.
 */
package com.cyvonor.jms.message;

import com.cyvonor.jms.util.JMSExc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * The body is a stream of bytes. mIsReadOnly true means read mode, false write mode; reset turns
 * what was written into the body that is read from its start.
 */
public class STCBytesMessage extends STCMessage implements BytesMessage {

    /**
     * Collects every typed write in write mode; only clearBody empties it, so reset alone leaves
     * it holding what was written.
     */
    private ByteArrayOutputStream mBytesOut = new ByteArrayOutputStream();
    /**
     * Wraps mBytesOut, so values are laid out as DataOutputStream writes them and come back in the
     * same order from DataInputStream reads of the same types.
     */
    private DataOutputStream mOut = new DataOutputStream(mBytesOut);
    /**
     * The body for read mode; it starts empty, so a message built read-only with nothing received
     * is at its end at once.
     */
    private byte[] mBody = new byte[0];
    /**
     * Replaced whenever mBody is, since each stream keeps its own read position.
     */
    private DataInputStream mIn = new DataInputStream(new ByteArrayInputStream(mBody));

    public STCBytesMessage(boolean isReadOnly) {
        super();
        mMyName = "STCBytesMessage";
        // isReadOnly picks the starting mode; true makes reads allowed and writes fail.
        mIsReadOnly = isReadOnly;
    }

    @Override
    public void clearBody() throws JMSException {
        // With both the buffered writes and the body dropped, a following reset, or a push in
        // write mode, gives an empty body.
        mBytesOut.reset();
        mBody = new byte[0];
        mIsReadOnly = false;
    }

    public void reset() throws JMSException {
        // In write mode this takes what was written, e.g. writeInt(42) then reset gives a 4-byte
        // body; in read mode it keeps mBody, so reset just rewinds to the start.
        mBody = getBody();
        mIn = new DataInputStream(new ByteArrayInputStream(mBody));
        mIsReadOnly = true;
    }

    public long getBodyLength() throws JMSException {
        // Allowed only in read mode; the length is the whole body, not the part still unread.
        checkReadable("get body length");
        return mBody.length;
    }

    /**
     * The body as it stands: what was written so far in write mode, the whole body in read mode.
     */
    private byte[] getBody() {
        // toByteArray returns a new array, so writes made after a body is taken do not change it.
        return mIsReadOnly ? mBody : mBytesOut.toByteArray();
    }

    @Override
    public void pushToStream(STCLoggedDataOutput dos) throws IOException {
        // The base message goes first; the body follows as an int length then the bytes, the order
        // getFromStream reads them in.
        super.pushToStream(dos);
        // In write mode no reset is needed before a push: whatever was written so far is sent.
        byte[] body = getBody();
        dos.writeInt(body.length, "Bytes body length");
        dos.write(body, "Bytes body");
    }

    @Override
    public void getFromStream(STCLoggedDataInput dis) throws IOException {
        super.getFromStream(dis);
        // The length read first tells how many body bytes follow; what readBytesFromStream returns
        // becomes the body.
        mBody = readBytesFromStream(dis, dis.readInt("Bytes body length"), "Bytes body");
        // A new stream so reading starts at the first byte of the received body.
        mIn = new DataInputStream(new ByteArrayInputStream(mBody));
        // A received message is read-only until clearBody is called.
        mIsReadOnly = true;
    }

    private void checkReadable(String what) throws JMSException {
        // Read-only mode is the readable one, so every read made in write mode fails here.
        if (!mIsReadOnly) throw new MessageNotReadableException("STCBytesMessage in write-only, cannot " + what, "0x80040307");
    }

    private void checkWriteable(String what) throws JMSException {
        // clearBody is the way from read mode back to write mode.
        if (mIsReadOnly) throw new MessageNotWriteableException("STCBytesMessage is read-only, cannot write " + what, "0x80040308");
    }

    private JMSException readFailed(IOException ex) {
        // DataInputStream throws EOFException when fewer bytes remain than the type needs, e.g.
        // readInt with 2 bytes left, and that becomes MessageEOFException.
        if (ex instanceof EOFException) {
            return new MessageEOFException("STCBytesMessage is EOF", "0x80040306");
        }
        // Any other IOException is wrapped with the original as its cause.
        return JMSExc.exc("STCBytesMessage read failed: " + ex, ex);
    }

    private JMSException writeFailed(IOException ex) {
        // ByteArrayOutputStream itself does not fail, but writeUTF throws for a string whose
        // encoded form exceeds 65535 bytes, and that lands here.
        return JMSExc.exc("STCBytesMessage write failed: " + ex, ex);
    }

    public boolean readBoolean() throws JMSException {
        checkReadable("read boolean");
        try {
            return mIn.readBoolean();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public byte readByte() throws JMSException {
        checkReadable("read byte");
        try {
            return mIn.readByte();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public int readUnsignedByte() throws JMSException {
        checkReadable("read unsigned byte");
        try {
            return mIn.readUnsignedByte();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public short readShort() throws JMSException {
        checkReadable("read short");
        try {
            return mIn.readShort();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public int readUnsignedShort() throws JMSException {
        checkReadable("read unsigned short");
        try {
            return mIn.readUnsignedShort();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public char readChar() throws JMSException {
        checkReadable("read character");
        try {
            return mIn.readChar();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public int readInt() throws JMSException {
        checkReadable("read integer");
        try {
            return mIn.readInt();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public long readLong() throws JMSException {
        checkReadable("read long");
        try {
            return mIn.readLong();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public float readFloat() throws JMSException {
        checkReadable("read float");
        try {
            return mIn.readFloat();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public double readDouble() throws JMSException {
        checkReadable("read double");
        try {
            return mIn.readDouble();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public String readUTF() throws JMSException {
        checkReadable("read String");
        try {
            // Reads the two-byte length that writeUTF put in front, then that many modified UTF-8
            // bytes.
            return mIn.readUTF();
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public int readBytes(byte[] value) throws JMSException {
        // Asks for as many bytes as the array can hold.
        return readBytes(value, value.length);
    }

    /**
     * Reads up to length bytes; -1 once the body has been read to its end.
     */
    public int readBytes(byte[] value, int length) throws JMSException {
        checkReadable("read byte[]");
        try {
            // Unlike the typed reads, a short read is not an error here: it returns the bytes that
            // were left, and -1 only when none remain.
            return mIn.read(value, 0, length);
        } catch (IOException ex) {
            throw readFailed(ex);
        }
    }

    public void writeBoolean(boolean value) throws JMSException {
        checkWriteable("boolean");
        try {
            mOut.writeBoolean(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeByte(byte value) throws JMSException {
        checkWriteable("byte");
        try {
            mOut.writeByte(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeShort(short value) throws JMSException {
        checkWriteable("short");
        try {
            mOut.writeShort(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeChar(char value) throws JMSException {
        checkWriteable("character");
        try {
            mOut.writeChar(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeInt(int value) throws JMSException {
        checkWriteable("integer");
        try {
            mOut.writeInt(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeLong(long value) throws JMSException {
        checkWriteable("long");
        try {
            mOut.writeLong(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeFloat(float value) throws JMSException {
        checkWriteable("float");
        try {
            mOut.writeFloat(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeDouble(double value) throws JMSException {
        checkWriteable("double");
        try {
            mOut.writeDouble(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeUTF(String value) throws JMSException {
        checkWriteable("String");
        try {
            // Writes a two-byte length and then the modified UTF-8 bytes, which readUTF needs to
            // find the string again.
            mOut.writeUTF(value);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    public void writeBytes(byte[] value) throws JMSException {
        // Writes the whole array, from offset 0.
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        checkWriteable("byte[]");
        // Example: a 4-byte array with offset 2 and length 3 needs 5 bytes, so this throws before
        // anything is written.
        if (value.length < (offset + length)) throw new MessageFormatException("Size of byte array is not large enough in STCBytesMessage", "0x80040309");
        try {
            mOut.write(value, offset, length);
        } catch (IOException ex) {
            throw writeFailed(ex);
        }
    }

    /**
     * Writes a primitive wrapper, a String or a byte[] as the matching typed write would.
     */
    public void writeObject(Object value) throws JMSException {
        // A null or any other type matches none of these checks and throws; a String gets
        // writeUTF's length prefix, while a byte[] is written with no length at all.
        if (value instanceof Boolean) writeBoolean(((Boolean) value).booleanValue());
        else if (value instanceof Byte) writeByte(((Byte) value).byteValue());
        else if (value instanceof Short) writeShort(((Short) value).shortValue());
        else if (value instanceof Character) writeChar(((Character) value).charValue());
        else if (value instanceof Integer) writeInt(((Integer) value).intValue());
        else if (value instanceof Long) writeLong(((Long) value).longValue());
        else if (value instanceof Float) writeFloat(((Float) value).floatValue());
        else if (value instanceof Double) writeDouble(((Double) value).doubleValue());
        else if (value instanceof String) writeUTF((String) value);
        else if (value instanceof byte[]) writeBytes((byte[]) value);
        else throw new MessageFormatException("Tried to write an object other than primitive wrappers in STCBytesMessage", "0x80040309");
    }
}
