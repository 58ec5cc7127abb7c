package com.cyvonor.jms.message;

import java.io.IOException;

/**
 * Where a message reads its wire form from; every read takes an annotation for the debug log.
 */
public interface STCLoggedDataInput {
    void annotate(StringBuffer value, String annotation);
    /**
     * The only read without an annotation, so this byte is not labelled in the log.
     */
    byte readByteNoAnnotation() throws IOException;
    byte readByte(String annotation) throws IOException;
    boolean readBoolean(String annotation) throws IOException;
    char readChar(String annotation) throws IOException;
    short readShort(String annotation) throws IOException;
    int readInt(String annotation) throws IOException;
    long readLong(String annotation) throws IOException;
    float readFloat(String annotation) throws IOException;
    double readDouble(String annotation) throws IOException;
    /**
     * Each read consumes from the wire in call order; a message's getFromStream must read in the
     * order its pushToStream wrote.
     */
    String readUTF(String annotation) throws IOException;
    void readFully(byte[] b, String annotation) throws IOException;
}
