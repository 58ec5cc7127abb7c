/*
 * Declares the output a message writes its wire form to, giving most writes a debug-log annotation
 * and handing out the logger. In the message classes here, a body's size goes through writeInt and
 * its bytes through write(bytes, annotation), in that order, so a reader can take the length
 * first.
 */
package com.cyvonor.jms.message;

import com.cyvonor.jms.util.Logger;

import java.io.IOException;

/**
 * Where a message writes its wire form; every write takes an annotation for the debug log.
 */
public interface STCLoggedDataOutput {
    void write(byte[] bytes, int offset, int length, String annotation) throws IOException;
    void write(byte[] bytes, String annotation) throws IOException;
    /**
     * These property-value writes, like writeChars and writeDouble, take no annotation argument.
     */
    void writeFloatPropertyValue(float floatValue) throws IOException;
    void writeShortPropertyValue(int shortValue) throws IOException;
    void writeCharPropertyValue(int charValue) throws IOException;
    void writeDoublePropertyValue(double doubleValue) throws IOException;
    void writeByteArrayPropertyValue(byte[] bytes) throws IOException;
    void writeBytes(String string, String annotation) throws IOException;
    void writeByte(int byteValue, String annotation) throws IOException;
    void writeBoolean(boolean flag, String annotation) throws IOException;
    void writeLong(long longValue, String annotation) throws IOException;
    void writeUTF(String string, String annotation) throws IOException;
    void writeInt(int intValue, String annotation) throws IOException;
    void writeChars(String string) throws IOException;
    void writeDouble(double doubleValue) throws IOException;
    void writeTo(STCLoggedDataOutput out) throws IOException;
    void writeAnnotation(StringBuffer annotation) throws IOException;
    Logger getLogger();
}
