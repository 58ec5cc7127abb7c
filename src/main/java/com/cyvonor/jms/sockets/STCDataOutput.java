/*
 * Buffers a message body as an ordered list of byte pieces so that its total length is known
 * before anything reaches a stream. Each write method turns one value into big-endian bytes, or
 * keeps a caller's array, and appends it to the list. It also adds the piece's size to a running
 * total and, when the logger has debug on, appends a text line describing the value. A caller
 * reads getLength to fill in a header, writes that header, and then calls a writeTo method to copy
 * the pieces out in the order they were added.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.message.STCLoggedDataOutput;
import com.cyvonor.jms.util.JMSEncoding;
import com.cyvonor.jms.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class STCDataOutput implements STCLoggedDataOutput
{

    /**
     * Scratch buffer used only by writeUTF; it is reset on each call, so it never holds more than
     * one string.
     */
    private ByteArrayOutputStream   mByteArray  = new ByteArrayOutputStream();
    private DataOutput              mStringStream = new DataOutputStream(mByteArray);

    /**
     * Pieces in write order, each either a byte[] or an STCBytes slice. The writeTo methods cast
     * anything that is not a byte[] to STCBytes, so no other kind may be added. Arrays are kept by
     * reference, so a caller must not change an array it passed in before the buffer is written
     * out.
     */
    private List<Object>            mList = new ArrayList<Object>();

    /**
     * Sum of the byte counts of every piece in mList, kept in step by each write method so
     * getLength needs no walk over the list.
     */
    private long                    mTotalLen = 0L;

    /**
     * Debug text for the whole body. It is null when the logger is absent or debug is off, and
     * that turns off every annotation branch.
     */
    private StringBuffer            mLogBuffer;

    private static final int        NBUF = 4096;
    private static final String     ENDFIELD = "\r\n    ";
    private Logger                  mLog;
    /**
     * Only writeUTF checks this limit: once the log text reaches 4096 characters, further UTF
     * strings are not logged, while other value types still are.
     */
    private static final int        MAXBUFSIZE = 4096;

    static  Method  sFloatToRawIntBits     = null;
    static  Method  sDoubleToRawLongBits   = null;

    static {
        Class[]         params = new Class[1];

        try {
            params[0] = float.class;
            
            sFloatToRawIntBits = Float.class.getMethod("floatToRawIntBits", params);
        }
        catch(NoSuchMethodException ex)  {}
        catch(SecurityException ex2)  {}
        
        try {
            params[0] = double.class;
            
            sDoubleToRawLongBits = Double.class.getMethod("doubleToRawLongBits", params);
        }
        catch(NoSuchMethodException ex)  {}
        catch(SecurityException ex2)  {}
    }
    
    /**
     * Returns the IEEE 754 bits of a float, for example 0x3F800000 for 1.0f. Through the reflected
     * method any value is converted, NaN included. Only the fallback path, taken when the method
     * is missing or the call throws, refuses NaN with an IOException; floatToIntBits gives the raw
     * bits for every other value.
     */
    private static int floatToRawIntBits(float value) throws IOException {
        final Object[]  params = new Object[1];
        
        try {
            if (sFloatToRawIntBits != null ) {
                params[0] = new Float(value);
                
                return (Integer) sFloatToRawIntBits.invoke(null, params);
            }
        } catch (final Exception ex)  {
            if (Float.isNaN(value))  throw new IOException("The float value is NaN:" + value);
            
            return Float.floatToIntBits(value);
        }
        
        if (Float.isNaN(value))  throw new IOException("The float value is NaN:" + value);
        
        return Float.floatToIntBits(value);
    }
    
    /**
     * Same scheme as floatToRawIntBits for doubles: the reflected raw conversion when available,
     * otherwise NaN is refused and doubleToLongBits is used, for example 0x3FF0000000000000 for
     * 1.0.
     */
    private static long doubleToRawLongBits(double value) throws IOException {
        final Object[]  params = new Object[1];
        
        try  {
            if (sDoubleToRawLongBits != null ) {
                params[0] = new Double(value);
                
                return ((Long) sDoubleToRawLongBits.invoke(null, params)).longValue();
            }
        } catch (final Exception ex)  {
            if (Double.isNaN(value))  throw new IOException("The double value is NaN:" + value);
            
            return Double.doubleToLongBits(value);
        }
        
        if (Double.isNaN(value))  throw new IOException("The Double value is NaN:" + value);
        
        return Double.doubleToLongBits(value);
    }

    /**
     * The debug buffer is created only here, so whether this instance logs is fixed at
     * construction.
     */
    public STCDataOutput(Logger logger)
    {
        mLog = logger;
        if (mLog != null && mLog.isDebugEnabled())
            mLogBuffer = new StringBuffer(NBUF);
    }

    public long getLength()
    {
        return mTotalLen;
    }

    /**
     *  Append the immutable part bytes
     */
    @Override
	public void write(byte[] bytes, int offset, int length, String annotation) throws IOException
    {
        // Only a reference to the caller's array and the slice bounds are kept; no bytes are
        // copied until writeTo.
        mList.add(new STCBytes(bytes, offset, length));
        mTotalLen += length;

        if (mLogBuffer != null)
            mLogBuffer.append(annotation).append(": ? [").append(bytes.length).append(" total: ").append(offset).append('-').append(offset + length)
                    .append(" bytes]").append(ENDFIELD);
    }

    @Override
	public void writeFloatPropertyValue(float floatValue) throws IOException
    {
        byte[]  value = new byte[4];
        int     bits = floatToRawIntBits(floatValue);
                
        // Highest byte first, so 1.0f becomes 3F 80 00 00.
        value[0] = (byte)(bits >> 24);
        value[1] = (byte)(bits >> 16);
        value[2] = (byte)(bits >> 8);
        value[3] = (byte)bits;
        
        mList.add(value);
        
        mTotalLen += 4L;
        
        if (mLogBuffer != null)
            mLogBuffer.append("Property value = ").append(floatValue).append(" [float]").append(ENDFIELD);
    }

    @Override
	public void writeShortPropertyValue(int shortValue) throws IOException
    {
        byte[]  value = new byte[2];
        
        // Only the low 16 bits are kept, high byte first: 0x1234 gives 12 34, and 0x12345 gives 23
        // 45 because the higher bits are dropped.
        value[0] = (byte)(shortValue >> 8);
        value[1] = (byte)shortValue;
        
        mList.add(value);
        
        mTotalLen += 2L;

        if (mLogBuffer != null)
            mLogBuffer.append("Property value = ").append(shortValue).append(" [short]").append(ENDFIELD);
    }

    @Override
	public void writeBytes(String string, String annotation) throws IOException {
        // Encoded with the shared JMS encoding, with no length prefix or terminator; the total
        // grows by encoded bytes, not by characters.
        byte[]  value = string.getBytes(JMSEncoding.getEncoding());
        
        mList.add(value);
        
        mTotalLen += value.length;

        if (mLogBuffer != null)
            mLogBuffer.append(annotation).append(": ").append(string).append(" [string-bytes]").append(ENDFIELD);
    }

    @Override
	public void writeCharPropertyValue(int charValue) throws IOException
    {
        byte[]  value = new byte[2];
        
        value[0] = (byte)(charValue >> 8);
        value[1] = (byte)charValue;
        
        mList.add(value);
        
        mTotalLen += 2L;

        if (mLogBuffer != null)
            mLogBuffer.append("Property value = ").append(charValue).append(" [char]").append(ENDFIELD);
    }

    @Override
	public void writeByte(int byteValue, String annotation) throws IOException
    {
        byte[]  value = new byte[1];
        
        // Keeps only the low 8 bits, so 300 (0x12C) is sent as 0x2C.
        value[0] = (byte)byteValue;
        
        mList.add(value);
        
        mTotalLen += 1L;

        if (mLogBuffer != null)
            mLogBuffer.append(annotation).append(": ").append(byteValue).append(" [byte]").append(ENDFIELD);
    }

    @Override
	public void writeBoolean(boolean flag, String annotation) throws IOException {
        byte[]         value = new byte[1];
        
        if (flag) value[0] = 1; else value[0] = 0;
        
        mList.add(value);
        
        mTotalLen += 1L;

        if (mLogBuffer != null)
            mLogBuffer.append(annotation).append(": ").append(flag ? "true" : "false").append(" [boolean]").append(ENDFIELD);
    }

    @Override
	public void writeLong(long longValue, String annotation) throws IOException {
        byte[]         value = new byte[8];
        
        value[0] = (byte)(longValue >> 56);
        value[1] = (byte)(longValue >> 48);
        value[2] = (byte)(longValue >> 40);
        value[3] = (byte)(longValue >> 32);
        value[4] = (byte)(longValue >> 24);
        value[5] = (byte)(longValue >> 16);
        value[6] = (byte)(longValue >> 8);
        value[7] = (byte)longValue;
        
        mList.add(value);
        
        mTotalLen += 8L;

        if (mLogBuffer != null)
            mLogBuffer.append(annotation).append(": ").append(longValue).append(" [long]").append(ENDFIELD);
    }

    @Override
	public void writeUTF(String string, String annotation) throws IOException {
        byte[]         value;
        
        // The reset means the output holds only this string. toByteArray returns a copy, so later
        // reuse of the scratch buffer does not change the stored piece.
        mByteArray.reset();
        // Writes a two-byte length prefix and then modified UTF-8, and that prefix is counted in
        // the total: "abc" adds the 5 bytes 00 03 61 62 63. A string longer than 65535 encoded
        // bytes throws here, before anything is added.
        mStringStream.writeUTF(string);
        
        value = mByteArray.toByteArray();
        
        mList.add(value);
        
        mTotalLen += mByteArray.size();

        if (mLogBuffer != null && mLogBuffer.length() < MAXBUFSIZE)
            mLogBuffer.append(annotation).append(": ").append(string).append(" [UTF String]").append(ENDFIELD);
    }

    @Override
	public void writeInt(int intValue, String annotation) throws IOException {
        byte[]          value = new byte[4];
        
        value[0] = (byte)(intValue >> 24);
        value[1] = (byte)(intValue >> 16);
        value[2] = (byte)(intValue >> 8);
        value[3] = (byte)intValue;
        
        mList.add(value);
        
        mTotalLen += 4L;

        if (mLogBuffer != null)
            mLogBuffer.append(annotation).append(": ").append(intValue).append(" [int]").append(ENDFIELD);
    }

    @Override
	public void writeChars(String string) throws IOException
    {
        throw new IOException("Not implemented");
    }
    
    /**
     *  Append the immutable part bytes
     */
    @Override
	public void write(byte[] bytes, String annotation) throws IOException
    {
        mList.add(bytes);
        mTotalLen += bytes.length;

        if (mLogBuffer != null)
            mLogBuffer.append(annotation).append(": ").append(bytes).append(" [int]").append(ENDFIELD);
    }
    
    @Override
	public void writeDouble(double doubleValue) throws IOException
    {
        byte[]          value = new byte[8];
        long            bits = doubleToRawLongBits(doubleValue);
                
        value[0] = (byte)(bits >> 56);
        value[1] = (byte)(bits >> 48);
        value[2] = (byte)(bits >> 40);
        value[3] = (byte)(bits >> 32);
        value[4] = (byte)(bits >> 24);
        value[5] = (byte)(bits >> 16);
        value[6] = (byte)(bits >> 8);
        value[7] = (byte)bits;
        
        mList.add(value);
        
        mTotalLen += 8L;
    }
    
    /**
     * Formats at most the first 16 bytes. Each byte is shown in hex from its signed value with no
     * padding, so 0x0A prints as a and 0xFF as -1. Then come three spaces and the same bytes as
     * characters, with anything below a space, including every byte from 0x80 up, shown as '?'.
     */
    public static StringBuffer printByteArray(StringBuffer buf, byte[] bytes)
    {
        int     n = Math.min(bytes.length, 16);
        
        for (int i = 0; i < n; i++) buf.append(Integer.toString(bytes[i], 16)).append(' ');
        
        buf.append("   ");
        
        for (int i = 0; i < n; i++)
        {
            byte    b = bytes[i];
            
            if (b >= ' ' && b <= '\u007f')
                buf.append((char)b);
            else buf.append('?');
        }
        
        return buf;
    }
    
    @Override
	public void writeByteArrayPropertyValue(byte[] bytes) throws IOException
    {
        mList.add(bytes);
        
        mTotalLen += bytes.length;
        
        if (mLogBuffer != null)
            printByteArray(mLogBuffer.append("Property value = {"), bytes).append("} [").append(bytes.length).append(" bytes]").append(ENDFIELD);
    }

    @Override
	public void writeDoublePropertyValue(double doubleValue) throws IOException
    {
        byte[]          value = new byte[8];
        long            bits = doubleToRawLongBits(doubleValue);
        
        value[0] = (byte)(bits >> 56);
        value[1] = (byte)(bits >> 48);
        value[2] = (byte)(bits >> 40);
        value[3] = (byte)(bits >> 32);
        value[4] = (byte)(bits >> 24);
        value[5] = (byte)(bits >> 16);
        value[6] = (byte)(bits >> 8);
        value[7] = (byte)bits;
        
        mList.add(value);
        
        mTotalLen += 8L;

        if (mLogBuffer != null)
            mLogBuffer.append("Property value = ").append(doubleValue).append(" [double]").append(ENDFIELD);
    }
    
    /**
     * Copies every piece in the order added, without logging or flushing; the list is kept, so the
     * same body can be written again.
     */
    public void writeTo(OutputStream out) throws IOException
    {
        for (int i = 0; i < mList.size(); i++)
        {
            Object  o = null;
            
            if ((o = mList.get(i)) instanceof byte[]) out.write((byte[])o);
            else
            {
                STCBytes    b = (STCBytes)o;
                
                out.write(b.mBytes,b.mOffset,b.mLen);
            }
        }
    }
     
    /**
     * Forwards each piece to another logged output with a fixed annotation, "Object" for whole
     * arrays and "length" for slices; this buffer's own log text is not passed on.
     */
    @Override
	public void writeTo(STCLoggedDataOutput out) throws IOException
    {
        for (int i = 0; i < mList.size(); i++)
        {
            Object  o = null;
            
            if ((o = mList.get(i)) instanceof byte[]) out.write((byte[])o,"Object");
            else
            {
                STCBytes    b = (STCBytes)o;
                
                out.write(b.mBytes,b.mOffset,b.mLen,"length");
            }
        }
    }
    
    /**
     * Writes the pieces without per-piece annotations, then hands over the collected log text as
     * one annotation.
     */
    public void writeTo(LoggedDataOutputStream outContainer) throws IOException
    {
        for (int i = 0; i < mList.size(); i++)
        {
            Object  o = null;
            
            if ((o = mList.get(i)) instanceof byte[]) outContainer.writeNoAnnotation((byte[])o);
            else
            {
                final STCBytes    b = (STCBytes)o;
                
                outContainer.writeNoAnnotation(b.mBytes,b.mOffset,b.mLen);
            }
        }
        
        if (mLogBuffer != null)
            outContainer.writeAnnotation(mLogBuffer);
        
        // Once the buffer is dropped, later writes on this instance are not logged and a second
        // call does not repeat the annotation.
        mLogBuffer = null;
    }
    
    @Override
	public void writeAnnotation(StringBuffer annotation) throws IOException
    {
        // Nests another output's log text inside this one as a SUB BLOCK entry; no bytes are added
        // to the body.
        if (mLogBuffer != null)
            mLogBuffer.append("SUB BLOCK {").append(annotation.toString()).append('}').append(ENDFIELD);
    }
    
    @Override
	public Logger getLogger()
    {
        return mLog;
    }
    
    /**
     * A slice of a caller's array, held by reference together with its start offset and length.
     */
    private class STCBytes
    {
        byte[]          mBytes;
        int             mOffset;
        int             mLen;
        
        STCBytes(byte[] bytes, int offset, int length)
        {
            mBytes   = bytes;
            mOffset = offset;
            mLen      = length;
        }
    }
}
