/*
 * Writes big-endian primitives, strings and byte arrays to an OutputStream through a
 * DataOutputStream. When debug logging is on, it records each written field with its annotation
 * and a type tag in a text buffer. Each write reaches the stream before it is recorded, so a write
 * that throws is never logged. flush sends the bytes on and logs the collected fields as one debug
 * line, and close logs the fields recorded since the last flush.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.util.JMSEncoding;
import com.cyvonor.jms.util.Logger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A DataOutputStream wrapper, supplemented by rich logging capability
 */
public class LoggedDataOutputStream {
    /**
     * Set to null by close, which is how a second close is recognised; the write and flush methods
     * need it open.
     */
    private DataOutputStream mDelegate;
    private Logger mLog;
    private StringBuffer mLogBuffer;
    private static final int NBUF = 4096;
    private static final String ENDFIELD = "\r\n";

    public LoggedDataOutputStream(OutputStream out, Logger logger) {
        mDelegate = new DataOutputStream(out);
        mLog = logger;
        if (mLog.isDebugEnabled()) {
            mLogBuffer = new StringBuffer(NBUF);
        }
    }

    public Logger getLogger() {
        return mLog;
    }

    /**
     * Bytes written straight to this stream bypass the log buffer.
     */
    public OutputStream getOutputStream() {
        return mDelegate;
    }

    /**
     * The stream is flushed before logging, so if flushing throws, the recorded fields stay in the
     * buffer for the next flush or close.
     */
    public void flush() throws IOException {
        mDelegate.flush();
        if (mLogBuffer != null) {
            mLog.debug("Written: " + mLogBuffer);
        }
        mLogBuffer = mLog.isDebugEnabled() ? new StringBuffer(NBUF) : null;
    }

    public void close() throws IOException {
        if (mDelegate == null) {
            return;
        } // not open
        mDelegate.close();
        mDelegate = null;
        if (mLogBuffer != null && mLogBuffer.length() != 0) {
            mLog.debug("Closed - last written: " + mLogBuffer);
        } else {
            mLog.debug("Closed");
        }
        mLogBuffer = null;
    }

    public void write(byte[] data, String annotation) throws IOException {
        mDelegate.write(data);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ");
            STCDataOutput.printByteArray(mLogBuffer, data).append("[").append(data.length).append(" bytes]").append(ENDFIELD);
        }
    }

    /**
     * The contents are not printed, only "?" and the range. For a 10-byte array with offset 2 and
     * length 5 the entry reads "name: ? [10 total: 2-7 bytes]", where the end is exclusive.
     */
    public void write(byte[] bytes, int offset, int length, String annotation) throws IOException {
        mDelegate.write(bytes, offset, length);
        if (mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ?")
                .append(" [")
                .append(bytes.length)
                .append(" total: ")
                .append(offset)
                .append("-")
                .append(offset + length)
                .append(" bytes]")
                .append(ENDFIELD);
        }
    }

    public void writeNoAnnotation(byte[] bytes, int offset, int length) throws IOException {
        mDelegate.write(bytes, offset, length);
    }

    /**
     * Writes the bytes without logging them, avoiding the conversion from byte[] to string.
     */
    public void writeNoAnnotation(byte[] bytes) throws IOException {
        mDelegate.write(bytes);
    }

    /**
     * Writes nothing to the stream and only adds an already formatted block to the log; annotation
     * must be non-null when logging is on.
     */
    public void writeAnnotation(StringBuffer annotation) throws IOException {
        if (mLogBuffer != null) {
            mLogBuffer.append("SUB BLOCK {").append(annotation.toString()).append("}").append(ENDFIELD);
        }
    }

    public void writeBoolean(boolean v, String annotation) throws IOException {
        mDelegate.writeBoolean(v);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(v ? "true" : "false").append(" [boolean]").append(ENDFIELD);
        }
    }

    /**
     * Only the low 8 bits of v reach the stream, but the full int is logged: v = 300 writes 44 and
     * logs 300.
     */
    public void writeByte(int v, String annotation) throws IOException {
        mDelegate.writeByte(v);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(v).append(" [byte]").append(ENDFIELD);
        }
    }

    /**
     * enums is read only while logging. Negative values and values at or above enums.length log as
     * UNKNOWN.
     */
    public void writeByte(int v, String annotation, String[] enums) throws IOException {
        // The enum lookup uses the full int, so v = 256 writes byte 0 yet logs UNKNOWN.
        mDelegate.writeByte(v);
        if (mLogBuffer != null) {
            mLogBuffer
                .append(annotation)
                .append(": ")
                .append(v)
                .append(" (= ")
                .append(v >= 0 && v < enums.length ? enums[v] : "UNKNOWN")
                .append(") [byte]")
                .append(ENDFIELD);
        }
    }

    /**
     * The string is encoded with JMSEncoding.getEncoding() and written with no length prefix or
     * terminator. The caller must frame it, as PublishIMessage does with a trailing zero byte.
     */
    public void writeBytes(String s, String annotation) throws IOException {
        byte[] b = s.getBytes(JMSEncoding.getEncoding());
        mDelegate.write(b, 0, b.length);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(s).append(" [string-bytes]").append(ENDFIELD);
        }
    }

    public void writeInt(int v, String annotation) throws IOException {
        mDelegate.writeInt(v);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(v).append(" [int]").append(ENDFIELD);
        }
    }

    public void writeLong(long v, String annotation) throws IOException {
        mDelegate.writeLong(v);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(v).append(" [long]").append(ENDFIELD);
        }
    }

    /**
     * Only the low 16 bits of v are written.
     */
    public void writeShort(int v, String annotation) throws IOException {
        mDelegate.writeShort(v);
        if (mLogBuffer != null) {
            mLogBuffer.append(annotation).append(": ").append(v).append(" [short]").append(ENDFIELD);
        }
    }
}
