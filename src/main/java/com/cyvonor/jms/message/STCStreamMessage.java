/*
 * Holds a JMS stream message body as an ordered list of typed values and moves it to and from the
 * wire. Writers append boxed values while the message is writable; readers walk the same list with
 * a cursor that points at the last entry consumed, so reset() is needed between writing and
 * reading. pushBodyToStream writes each entry as a one-byte type code and its value, ending with
 * SENTINEL, and getFromStream reads that layout back into the list. Read methods follow the JMS
 * conversion rules: a narrower number or a String can be read as a wider type, and a failed read
 * leaves the cursor where it was.
 */
package com.cyvonor.jms.message;

import com.cyvonor.jms.sockets.STCDataOutput;

import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

public class STCStreamMessage extends STCMessage implements StreamMessage {

	static final int BODY_HEADER_LEN = 0; // no header in stream message
	/**
	 * Type codes written ahead of each entry; pushBodyToStream and getFromStream must agree on
	 * these values.
	 */
	static final int BOOL = 1;
	static final int BYTE = 2;
	static final int CHAR = 3;
	static final int SHORT = 4;
	static final int INT = 5;
	static final int LONG = 6;
	static final int FLOAT = 7;
	static final int DOUBLE = 8;
	static final int STRING = 9;
	static final int OBJECT = 10;
	static final int BYTES = 11;
	/**
	 * Ends the body on the wire, so getFromStream stops when it reads this code instead of relying
	 * on the length prefix.
	 */
	static final int SENTINEL = 0xC; //12

	/**
	 * Index of the last entry read or written, or -1 before the first; every read method moves it
	 * forward by one before looking at the entry.
	 */
	private int mIndex;
	private int mBytesIndex; // position inside the byte[] field currently being read
	/**
	 * True while a byte[] entry is partly read by readBytes; the other read methods refuse to run
	 * until it is cleared.
	 */
	private boolean mInReadBytes;
	/**
	 * Entries in write order: boxed primitives, Strings (NULLSTRING in place of null) and byte[]
	 * arrays.
	 */
	private ArrayList mStreamList;

	/**
	 * Stored in place of a null String, because pushBodyToStream writes nothing for a null entry;
	 * getValueAtCursor and readString turn it back into null.
	 */
	static final String NULLSTRING = "_$_STC_$_NULL_#_STRING_+";
	
	public STCStreamMessage() {
		super();
		mMyName = "STCStreamMessage";
		mStreamList = new ArrayList(10);
		mIndex = -1;
		// A new message starts in read mode, so writers must call clearBody or use the boolean
		// constructor first.
		mIsReadOnly = true;
	}

	public STCStreamMessage(boolean isReadOnly) {
		this();
		mIsReadOnly = isReadOnly;
	}

	@Override
	public void clearBody() throws JMSException {
		// Both the list and the cursor go back to empty, so the next write lands at index 0.
		mIndex = -1;
		mStreamList.clear();
		mIsReadOnly = false; // not in read mode
	}

	@Override
	public long length() {
		return super.length() + bodyLength();
	}

	@Override
	public void getFromStream(STCLoggedDataInput dis) throws IOException {

		super.getFromStream(dis);
		
		// The flag is consumed only to keep the stream aligned with what pushToStream writes.
		dis.readBoolean("Readonly (ignored"); // not needed at this time
		// This is the body length that pushToStream writes ahead of the body. lRemaining counts
		// bytes still unaccounted for and is only consulted to bound a BYTES length.
		long lRemaining = dis.readInt("Cursor seed"); // accumulate the size, same as cursor
		int iTypeId;
		
		while (true) {
			iTypeId = dis.readByte("TypeID"); // type identifier
			
			if (iTypeId == SENTINEL)
				break;
			
			// Each field costs one byte for its type code plus the bytes of its value, counted in
			// the cases below.
			lRemaining--; // account for type identifier in cursor.
			
			switch (iTypeId) {
			
				case BOOL:
					mStreamList.add(new Boolean(dis.readBoolean("Property value")));
					lRemaining--; // 1 byte
					break;
					
				case BYTE:
					mStreamList.add(new Byte(dis.readByte("Property value")));
					lRemaining--; // 1 byte
					break;
					
				case CHAR:
					mStreamList.add(new Character(dis.readChar("Propety value")));
					lRemaining -= 2; // 2 bytes
					break;
					
				case SHORT:
					mStreamList.add(new Short(dis.readShort("Property value")));
					lRemaining -= 2; // 2 bytes
					break;
					
				case INT:
					mStreamList.add(new Integer(dis.readInt("Property value")));
					lRemaining -= 4; // 4 bytes
					break;
				
				case LONG:
					mStreamList.add(new Long(dis.readLong("Property value")));
					lRemaining -= 8; // 8 bytes
					break;
					
				case FLOAT:
					mStreamList.add(new Float(dis.readFloat("Property value")));
					lRemaining -= 4; // 4 bytes
					break;
					
				case DOUBLE:
					mStreamList.add(new Double(dis.readDouble("Property value")));
					lRemaining -= 8; // 8 bytes
					break;
					
				case STRING:
					// Only the length prefix is counted here; the string bytes are not taken from
					// lRemaining.
					lRemaining -= 4; // reading int
					mStreamList.add(dis.readUTF("Property value"));
					break;
					
				case BYTES:
					int iBytesLen = dis.readInt("number of bytes");
					lRemaining -= 4; // reading int
					// The length is checked before allocating, so a corrupt prefix cannot ask for
					// more bytes than the body claims. Example: with a seed of 20 and a BYTES
					// field first, lRemaining is 20-1-4 = 15, so a length of 16 is rejected.
					if (iBytesLen < 0 || iBytesLen > lRemaining)
						throw new IOException("Invalid length of bytes field in STCStreamMessage: " + iBytesLen);
					byte[] byTmp = new byte[iBytesLen];
					dis.readFully(byTmp,  "Property value");
					lRemaining -= byTmp.length; // number of bytes read
					mStreamList.add(byTmp);
					break;
				
				// An unknown type code adds no entry and reads no value bytes, so the next byte is
				// treated as the following type code.
				default:
					break;
			}
		}
	}
	
	@Override
	public void pushToStream(STCLoggedDataOutput dos) throws IOException {

		super.pushToStream(dos); // dump out the base class stuff	
		dos.writeBoolean(true, "Readonly");  // this is a read-only msg
		// The body goes to a separate buffer first so its length is known and can be written ahead
		// of it.
		STCDataOutput internalOutput = new STCDataOutput(dos.getLogger());
	    
		pushBodyToStream(internalOutput);
		
		dos.writeInt((int)internalOutput.getLength(), "STCStreamMessage:pushToStream:length");
		internalOutput.writeTo(dos); // write the body after its length
	}
	
	void pushBodyToStream(STCDataOutput dos) throws IOException {
		// The instanceof order matches the type codes read back in getFromStream; an entry
		// matching none of them, such as a null byte[], writes nothing at all.
		for (int i = 0; i < mStreamList.size(); i++) {
		
			Object val = mStreamList.get(i);
			
			if (val instanceof Boolean) {
				dos.writeByte(BOOL, "Boolean"); // type of this property
				dos.writeBoolean(((Boolean)val).booleanValue(), "value of Boolean");
			} else if (val instanceof Byte) {
				dos.writeByte(BYTE, "BYTE");
				dos.writeByte(((Byte)val).byteValue(), "value of Byte");
			} else if (val instanceof Character) {
				dos.writeByte(CHAR, "CHAR");
				dos.writeCharPropertyValue(((Character)val).charValue());
			} else if (val instanceof Short) {
				dos.writeByte(SHORT, "SHORT");
				dos.writeShortPropertyValue(((Short)val).shortValue());
			} else if (val instanceof Integer) {
				dos.writeByte(INT, "INT");
				dos.writeInt(((Integer)val).intValue(), "value of Integer");
			} else if (val instanceof Long) {
				dos.writeByte(LONG, "LONG");
				dos.writeLong(((Long)val).longValue(), "value of Long");
			} else if (val instanceof Float) {
				dos.writeByte(FLOAT, "FLOAT");
				dos.writeFloatPropertyValue(((Float)val).floatValue());
			} else if (val instanceof Double) {
				dos.writeByte(DOUBLE, "DOUBLE");
				dos.writeDoublePropertyValue(((Double)val).doubleValue());
			} else if (val instanceof String) {
				dos.writeByte(STRING, "STRING");
				dos.writeUTF((String)val, "value of String");
			} else if (val instanceof byte[]) {
				dos.writeByte(BYTES, "BYTES");
				dos.writeInt(((byte[])val).length, "length");
				dos.write((byte[])val, "value of Bytes");
			} 
		}
		// Always written, even for an empty list, so an empty body is just this one byte.
		dos.writeByte(SENTINEL, "SENTINEL"); // end of property		
	}
	
	/**
	 * Puts the message back in read mode with the cursor before the first entry and drops any
	 * partly read byte[] field; the list itself is kept.
	 */
	public void reset() throws JMSException {
		mIsReadOnly = true;
		mInReadBytes = false;
		mBytesIndex = 0;
		mIndex = -1;
	}

	private long bodyLength() {
		// Each entry adds one byte for its type code plus the size STCMessage.typeLength gives for
		// its value.
		long lLength = 5L; // fixed overhead of the body
		for (int i = 0; i < mStreamList.size(); i++) {
			Object val = mStreamList.get(i);
			lLength += 1; // account for identifier property
			lLength += STCMessage.typeLength(val);
		}
		return lLength;
	}

	public boolean readBoolean() throws JMSException {
		
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read boolean","0x80040307");
		// EOF check on the next index: with 3 entries and mIndex at 1, index 2 is still readable;
		// with mIndex at 2, 2 > 1 and the read fails.
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		
		mIndex++;
		
		Object obj = getValueAtCursor();
		if (obj instanceof Boolean) return ((Boolean)obj).booleanValue();
		// A String converts with Boolean.valueOf, so any text other than "true" (ignoring case)
		// gives false; a NULLSTRING entry arrives here as null and falls through to the type
		// error.
		if (obj instanceof String) return (Boolean.valueOf((String)obj)).booleanValue();
				
		// Stepping back on a type error lets the caller read the same entry again with another
		// method.
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read boolean type in STCStreamMessage","0x80040309");
	}

	public byte readByte() throws JMSException {	
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read byte.","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		
		mIndex++;
		
		Object obj = getValueAtCursor();
		if (obj instanceof Byte) return ((Byte)obj).byteValue();
		if (obj instanceof String) {
			try {
				return (Byte.valueOf((String)obj)).byteValue();
			} catch (NumberFormatException e) {
				// The cursor is restored before the parse error goes out, so the entry can still
				// be read as a String.
				mIndex--;
				throw e;
			}
		}
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read byte type in STCStreamMessage","0x80040309");
	}

	public short readShort() throws JMSException {
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read short.","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");

		mIndex++;
		
		Object obj = getValueAtCursor();
		if (obj instanceof Short) return ((Short)obj).shortValue(); 
 		if (obj instanceof Byte) {
 			// The cursor is stepped back because readByte runs its own checks and advances it
 			// again to this same entry.
 			mIndex--;
 			return readByte();
 		}
		if (obj instanceof String)  {
			try {
				return (Short.valueOf((String)obj)).shortValue();
			} catch (NumberFormatException e) {
				mIndex--;
				throw e;
			}
		}
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read short type in STCStreamMessage","0x80040309");
	}
	
	/**
	 * Shared by most read methods so that a null written through writeString or writeObject reads
	 * back as null.
	 */
	private Object getValueAtCursor() {
		Object ret = mStreamList.get(mIndex);
		if (ret instanceof String) if (NULLSTRING.equals(ret)) ret = null;
		return ret;
	}

	public char readChar() throws JMSException {
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read character.","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		
		mIndex++;
		
		Object ret = getValueAtCursor();
		// A null entry is rejected here with NullPointerException rather than a format error, and
		// the cursor stays on it.
		if (ret == null) throw new NullPointerException("Null value");
		if (ret instanceof Character) return ((Character)ret).charValue(); 
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read character type in STCStreamMessage","0x80040309");
	}

	public int readInt() throws JMSException {
		
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read integer","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");

		mIndex++;
		Object obj = getValueAtCursor();
		if (obj instanceof Integer) return ((Integer)obj).intValue(); 	
 		if (obj instanceof Byte) {
 			mIndex--;
 			return readByte();
 		}
 		if (obj instanceof Short) {
 			mIndex--;
 			return readShort();
 		}
		if (obj instanceof String) {
			try {
				return (Integer.valueOf((String)obj)).intValue();
			} catch (NumberFormatException e) {
				mIndex--;
				throw e;
			}
		}
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read integer type in STCStreamMessage","0x80040309");
	}

	public long readLong() throws JMSException {
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read long","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		
		mIndex++;
		
		Object obj = getValueAtCursor();
		if (obj instanceof Long) return ((Long)obj).longValue();
		// Narrower integer types are passed on down the chain, so a Byte read as long goes
		// readLong, readByte; a Float or Double entry is a type error here.
		if (obj instanceof Byte) {
 			mIndex--;
 			return readByte();
 		}
		if (obj instanceof Short) {
 			mIndex--;
 			return readShort();
 		}
		if (obj instanceof Integer) {
 			mIndex--;
 			return readInt();
 		}
		if (obj instanceof String) {
			try {
				return (Long.valueOf((String)obj)).longValue();
			} catch (NumberFormatException e) {
				mIndex--;
				throw e;
			}
		}
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read long type in STCStreamMessage","0x80040309");
	}
	
	public float readFloat() throws JMSException {
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read float","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		
		mIndex++;
		Object obj = getValueAtCursor();
		if (obj instanceof Float) return ((Float)obj).floatValue(); 
		if (obj instanceof String) {
		try {
			return (Float.valueOf((String)obj)).floatValue();
		} catch (NumberFormatException e) {
			mIndex--;
			throw e;
		}
		}
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read float type in STCStreamMessage","0x80040309");
	}

	public double readDouble() throws JMSException {

		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read double","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		
		mIndex++;
		
		Object obj = getValueAtCursor();
		
		if (obj instanceof Double) return ((Double)obj).doubleValue();
 		// A Float is widened through readFloat, which also accepts a String, so only Float, Double
 		// and String entries can be read as double.
 		if (obj instanceof Float) {
 			mIndex--;
 			return readFloat();
 		}
		if (obj instanceof String)  {
			try {
				return (Double.valueOf((String)obj)).doubleValue();
			} catch (NumberFormatException e) {
				mIndex--;
				throw e;
			}
		}
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read double type in STCStreamMessage","0x80040309");
	}

	public String readString() throws JMSException {
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read String","0x80040307");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		
		mIndex++;
		// Reads the list directly instead of through getValueAtCursor, so NULLSTRING is checked
		// below and a null is returned for it.
		Object obj = mStreamList.get(mIndex);
		if (obj instanceof String) {
			String ret =  ((String)obj);
			if (NULLSTRING.equals(ret)) return null;
			else return  ret;
		}
		if (obj instanceof Boolean) return  ((Boolean)obj).toString(); 
		if (obj instanceof Byte) return  ((Byte)obj).toString(); 
		if (obj instanceof Short) return  ((Short)obj).toString(); 
		if (obj instanceof Character) return  ((Character)obj).toString(); 
		if (obj instanceof Integer) return  ((Integer)obj).toString(); 
		if (obj instanceof Float) return  ((Float)obj).toString(); 
		if (obj instanceof Double) return  ((Double)obj).toString(); 
		if (obj instanceof Long) return  ((Long)obj).toString(); 
		// Only a byte[] or a null entry reaches this point, since every boxed type above converts
		// with toString.
		mIndex--;
		throw new MessageFormatException("Type error encountered when tried to read String type in STCStreamMessage","0x80040309");
	}

	public int readBytes(byte[] value) throws JMSException {
		
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read byte[]","0x80040307");
		// A bytes field that is partly read goes on, even when it is the last entry.
		if (!mInReadBytes && mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		
		byte[] byTemp;
		
		if (mInReadBytes==false) {
			mIndex++;
			Object obj = mStreamList.get(mIndex);
			// A null entry returns -1 with the cursor left past it, so the next read goes to the
			// following entry.
			if (obj == null) return -1;
			
			if (!(obj instanceof byte[])) {
				mIndex--;
				throw new MessageFormatException("Type error encountered when tried to read byte[] type in STCStreamMessage","0x80040309");
			}
			
			byTemp = (byte[])obj;
			
			// An empty array returns 0 and does not enter partial-read mode, so the next call goes
			// on to the next entry.
			if (byTemp.length == 0) return 0;
			mBytesIndex = 0;
		} else {
			byTemp = (byte[])mStreamList.get(mIndex);
			// Reached when the last chunk exactly filled the caller's buffer; this call reports
			// the end with -1 and clears the partial-read state.
			if (mBytesIndex == byTemp.length) {
				mInReadBytes = false;
				return -1; // done reading
			}
		}
		
		int iLen;
		// Chunking: for a 10-byte field and a 4-byte buffer, calls copy 4, 4, then 2 and clear the
		// flag; with a 5-byte buffer, calls copy 5 and 5, keeping the flag, and a third call
		// returns -1.
		if (value.length > byTemp.length - mBytesIndex) {
			iLen = byTemp.length - mBytesIndex; // length of object we're going to get
			mInReadBytes = false;
		} else {
			iLen = value.length;
			// A buffer exactly as large as the rest also stays in read mode, so completion is
			// reported by the -1 on the next call.
			mInReadBytes = true;
		}
		
		for (int i = 0; i < iLen; i++) {
			value[i] = byTemp[mBytesIndex + i];
		}
		
		mBytesIndex += iLen;
		return iLen;
	}	

	public Object readObject() throws JMSException {
		if (!mIsReadOnly) throw new MessageNotReadableException("STCStreamMessage in write-only, cannot read Object","0x80040307");
		if (mInReadBytes) throw new MessageFormatException("Reading of bytes field was not completed in STCStreamMessage","0x80040309");
		if (mIndex > mStreamList.size() - 2) throw new MessageEOFException("STCStreamMessage is EOF","0x80040306");
		
		mIndex++;
		return getValueAtCursor();
	}

	/**
	 * Each write also moves the cursor to the new last entry; reset() must run before reading from
	 * the start.
	 */
	public void writeBoolean(boolean value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write boolean","0x80040308");
		mStreamList.add(new Boolean(value));
		mIndex++;
	}

	public void writeByte(byte value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write byte","0x80040308");
		mStreamList.add(new Byte(value));
		mIndex++;
	}

	public void writeShort(short value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write short","0x80040308");
		mStreamList.add(new Short(value));
		mIndex++;
	}

	public void writeChar(char value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write character","0x80040308");
        mStreamList.add(new Character(value));
        mIndex++;
	}

	public void writeInt(int value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write integer","0x80040308");
		mStreamList.add(new Integer(value));
		mIndex++;
	}

	public void writeLong(long value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write long","0x80040308");
		mStreamList.add(new Long(value));
		mIndex++;
	}

	public void writeFloat(float value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write float","0x80040308");
		mStreamList.add(new Float(value));
		mIndex++;
	}

	public void writeDouble(double value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write double","0x80040308");
		mStreamList.add(new Double(value));
		mIndex++;
	}

	public void writeString(String value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write String","0x80040308");
		mStreamList.add((value == null)? NULLSTRING : value);
		mIndex++;
	}

	public void writeBytes(byte[] value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write byte[]","0x80040308");
		// The caller's array reference is stored as is, so changes the caller makes to it
		// afterwards show up in the message body.
		mStreamList.add(value);
		mIndex++;
	}

	public void writeBytes(byte[] value, int offset, int length) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write byte[] with offset and length","0x80040308");
		
		// Bounds are checked only against the array length; the chosen slice is copied, so the
		// stored entry does not change with the caller's array.
		if (value.length < (offset+length)) throw new MessageFormatException("Size of byte array is not large enough in STCStreamMessage","0x80040309");
		
		byte[] byTemp = new byte[length];
		for (int i=0; i<length; i++) {
			byTemp[i] = value[offset+i];
		}
		mStreamList.add(byTemp);
		mIndex++;
	}

	public void writeObject(Object value) throws JMSException {
		if (mIsReadOnly) throw new MessageNotWriteableException("STCStreamMessage is read-only, cannot write Object","0x80040308");

		if (value instanceof Boolean) writeBoolean(((Boolean)value).booleanValue()); 
		else if (value instanceof Byte) writeByte(((Byte)value).byteValue());
		else if (value instanceof Short) writeShort(((Short)value).shortValue());
		else if (value instanceof Character) writeChar(((Character)value).charValue());
		else if (value instanceof Integer) writeInt(((Integer)value).intValue());
		else if (value instanceof Long) writeLong(((Long)value).longValue());
		else if (value instanceof Float) writeFloat(((Float)value).floatValue());
		else if (value instanceof Double) writeDouble(((Double)value).doubleValue());
		else if (value instanceof String || value == null) writeString((String)value);
		else if (value instanceof byte[]) writeBytes((byte[])value);
		else throw new MessageFormatException("Tried to write an object other than primitive wrappers in STCStreamMessage","0x80040309");
	}

}
