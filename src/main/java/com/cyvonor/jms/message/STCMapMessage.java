/*
 * Holds a map message body as a Hashtable from names to values. Setters check the name and the
 * read-only flag before storing, and getters pass the stored value to TypeConversions, turning a
 * MessageValueException into MessageFormatException. On the wire the body follows the base message
 * as a count of entries and then name and value pairs, which getFromStream reads back into the
 * table.
 */
package com.cyvonor.jms.message;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

/**
 * The body is a table of named values, carried on the wire in the same form as the properties.
 * Values convert on reading as property values do.
 */
public class STCMapMessage extends STCMessage implements MapMessage {

    /**
     * Values are stored as set: wrapper objects, Strings or byte arrays; the table keeps no order,
     * so getMapNames enumerates in Hashtable order.
     */
    private Hashtable mMap = new Hashtable();

    public STCMapMessage(boolean isReadOnly) {
        super();
        mMyName = "STCMapMessage";
        // isReadOnly picks whether setters are allowed from the start.
        mIsReadOnly = isReadOnly;
    }

    @Override
    public void clearBody() throws JMSException {
        // Empties the table and makes it writable again, the only way back from read-only.
        mMap.clear();
        mIsReadOnly = false;
    }

    @Override
    public void pushToStream(STCLoggedDataOutput dos) throws IOException {
        super.pushToStream(dos);
        // The body goes through the same writer as the properties; getFromStream expects a count
        // and then name and value pairs.
        pushPropertiesToStream(dos, mMap);
    }

    @Override
    public void getFromStream(STCLoggedDataInput dis) throws IOException {
        super.getFromStream(dis);
        // That many entries follow; a count of zero leaves the table unchanged.
        int size = dis.readInt("Map size");
        for (int i = 0; i < size; i++) {
            String name = getCharStringFromStream(dis, this);
            // Entries are added to the table as it stands; a name that comes twice keeps its last
            // value, since Hashtable.put replaces.
            mMap.put(name, getObjectFromStream(dis, this));
        }
        // A received message is read-only until clearBody is called.
        mIsReadOnly = true;
    }

    public boolean getBoolean(String name) throws JMSException {
        try {
            // TypeConversions decides which stored types convert; a failed conversion comes back
            // as MessageValueException and is rethrown below.
            return TypeConversions.toBoolean(mMap.get(name));
        } catch (MessageValueException mE) {
            // Only the message text is carried into the new exception.
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public byte getByte(String name) throws JMSException {
        try {
            return TypeConversions.toByte(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public short getShort(String name) throws JMSException {
        try {
            return TypeConversions.toShort(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public char getChar(String name) throws JMSException {
        try {
            return TypeConversions.toChar(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public int getInt(String name) throws JMSException {
        try {
            return TypeConversions.toInt(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public long getLong(String name) throws JMSException {
        try {
            return TypeConversions.toLong(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public float getFloat(String name) throws JMSException {
        try {
            return TypeConversions.toFloat(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public double getDouble(String name) throws JMSException {
        try {
            return TypeConversions.toDouble(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public String getString(String name) throws JMSException {
        // No catch is needed here: toString is called without a MessageValueException to handle.
        return TypeConversions.toString(mMap.get(name));
    }

    public byte[] getBytes(String name) throws JMSException {
        try {
            return TypeConversions.toBytes(mMap.get(name));
        } catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public Object getObject(String name) throws JMSException {
        // Returns the stored object itself; for a byte[] that is the array held in the table, not
        // a copy.
        return mMap.get(name);
    }

    public Enumeration getMapNames() throws JMSException {
        return mMap.keys();
    }

    public boolean itemExists(String name) throws JMSException {
        return mMap.containsKey(name);
    }

    private void put(String name, Object value, String what) throws JMSException {
        // The name is checked before the mode, so a bad name fails even on a read-only message.
        verifyName(name);
        if (mIsReadOnly) throw new MessageNotWriteableException("STCMapMessage is read-only, cannot write " + what, "0x80040308");
        mMap.put(name, value);
    }

    public void setBoolean(String name, boolean value) throws JMSException {
        // Uses the shared Boolean constants rather than making new objects.
        put(name, value ? Boolean.TRUE : Boolean.FALSE, "boolean");
    }

    public void setByte(String name, byte value) throws JMSException {
        put(name, new Byte(value), "byte");
    }

    public void setShort(String name, short value) throws JMSException {
        put(name, new Short(value), "short");
    }

    public void setChar(String name, char value) throws JMSException {
        put(name, new Character(value), "character");
    }

    public void setInt(String name, int value) throws JMSException {
        put(name, new Integer(value), "integer");
    }

    public void setLong(String name, long value) throws JMSException {
        put(name, new Long(value), "long");
    }

    public void setFloat(String name, float value) throws JMSException {
        put(name, new Float(value), "float");
    }

    public void setDouble(String name, double value) throws JMSException {
        put(name, new Double(value), "double");
    }

    public void setString(String name, String value) throws JMSException {
        put(name, value, "String");
    }

    public void setBytes(String name, byte[] value) throws JMSException {
        // Stores the caller's array itself, so later changes to it show in the message; the offset
        // form below copies.
        put(name, value, "byte[]");
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
        // Example: a 10-byte array with offset 8 and length 3 needs 11 bytes and throws; offset 2
        // and length 3 copies bytes 2 to 4 into a new 3-byte array.
        if (value.length < (offset + length)) throw new MessageFormatException("Size of byte array is not large enough in STCMapMessage", "0x80040309");
        byte[] byTemp = new byte[length];
        System.arraycopy(value, offset, byTemp, 0, length);
        put(name, byTemp, "byte[]");
    }

    /**
     * Takes a primitive wrapper, a String or a byte[].
     */
    public void setObject(String name, Object value) throws JMSException {
        // A null value matches no check and throws MessageFormatException; a byte[] is stored
        // without a copy.
        if (value instanceof Boolean || value instanceof Byte || value instanceof Short || value instanceof Character
                || value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double
                || value instanceof String || value instanceof byte[]) {
            put(name, value, "Object");
        } else {
            throw new MessageFormatException("Tried to write an object other than primitive wrappers in STCMapMessage", "0x80040309");
        }
    }
}
