/*
 * Reads big-endian primitives and byte runs from an InputStream through a DataInputStream. When
 * debug logging is on, it records each value with a caller-supplied annotation and a type tag in a
 * text buffer. The buffer goes to the logger as one debug line each time endChunk is called, and
 * once more on close. Whether fields are recorded is decided only when the buffer is created, in
 * the constructor and in endChunk, so a log-level change takes effect at the next chunk.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInputStream wrapper, supplemented by rich logging capability
 */
public class LoggedDataInputStream {
    private DataInputStream mDelegate;
    private Logger mLog;
    /**
     * Null means fields are not recorded, and each read tests this field rather than the logger.
     * Otherwise it holds every field read since the last endChunk, one per line.
     */
    private StringBuffer mLogBuffer;
    private static final int NBUF = 4096;
    private static final String ENDFIELD = "\r\n";

    public LoggedDataInputStream(InputStream in, Logger logger) {
        mDelegate = new DataInputStream(in);
        mLog = logger;
        if (mLog.isDebugEnabled()) {
            mLogBuffer = new StringBuffer(NBUF);
        }
    }

    public Logger getLogger() {
        return mLog;
    }

    /**
     * Logs the buffer even when it is empty, giving a bare "Read: " line. It then starts a fresh
     * buffer, or sets it to null, according to the current debug setting.
     */
    public void endChunk() {
        if (mLogBuffer != null) {
            mLog.debug("Read: " + mLogBuffer);
        }
        mLogBuffer = mLog.isDebugEnabled() ? new StringBuffer(NBUF) : null;
    }

    public DataInputStream getDataInputStream() throws IOException {
        return mDelegate;
    }

    /**
     * The delegate is closed first, so if that throws, nothing is logged and the buffer is kept.
     * Afterwards the buffer is null and later reads record nothing.
     */
    public void close() throws IOException {
        mDelegate.close();
        if (mLogBuffer != null && mLogBuffer.length() != 0) {
            mLog.debug("Closed - last read: " + mLogBuffer);
        } else {
            mLog.debug("Closed");
        }
        mLogBuffer = null;
    }

    public void annotate(StringBuffer value, String annotation) {
        if (mLogBuffer != null && value != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(value.toString())
                .append(" [end annotation]")
                .append(ENDFIELD);
        }
    }

    public byte readByte(String annotation) throws IOException {
        byte ret = mDelegate.readByte();
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(ret).append(" [byte]").append(ENDFIELD);
        }
        return ret;
    }

    /**
     * enums is only touched when logging, so it may be null when debug is off. Negative values and
     * values at or above enums.length log as UNKNOWN.
     */
    public byte readByte(String annotation, String[] enums) throws IOException {
        byte ret = mDelegate.readByte();
        if (mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(ret)
                .append(" (= ")
                .append(ret >= 0 && ret < enums.length ? enums[ret] : "UNKNOWN")
                .append(") [byte]")
                .append(ENDFIELD);
        }
        return ret;
    }

    public short readShort(String annotation) throws IOException {
        short ret = mDelegate.readShort();
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(ret).append(" [short]").append(ENDFIELD);
        }
        return ret;
    }

    public long readLong(String annotation) throws IOException {
        long ret = mDelegate.readLong();
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(ret).append(" [long]").append(ENDFIELD);
        }
        return ret;
    }

    public int readInt(String annotation) throws IOException {
        int ret = mDelegate.readInt();
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(ret).append(" [int]").append(ENDFIELD);
        }
        return ret;
    }

    public int read(byte[] b, int off, int len, String annotation) throws IOException {
        // The count may be below len, or -1 at end of stream. The log shows the whole array b, not
        // only the range filled, followed by that count.
        int ret = mDelegate.read(b, off, len);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ");
            STCDataOutput.printByteArray(mLogBuffer, b).append(ret).append(" [bytes]").append(ENDFIELD);
        }
        return ret;
    }
}
