/*
 * Implements the base JMS message for this client. Header values live in one Hashtable keyed by
 * two-letter codes, and each getter returns a default when its key is absent. Application
 * properties live in a second Hashtable, read through TypeConversions and written through typed
 * setters that honour the read-only flag. Both tables are written to an STCLoggedDataOutput as a
 * length-prefixed section name, a count, and name/type-tag/value entries. getFromStream reads them
 * back in the same order: JMS section first, then user section. Separate helpers estimate the
 * serialized length, move long strings in blocks, and copy a message from another JMS provider
 * into the matching STC type.
 */
package com.cyvonor.jms.message;

import com.cyvonor.jms.client.STCDestination;
import com.cyvonor.jms.client.STCMessageConsumer;
import com.cyvonor.jms.client.STCQueue;
import com.cyvonor.jms.client.STCSession;
import com.cyvonor.jms.client.STCTemporaryQueue;
import com.cyvonor.jms.client.STCTemporaryTopic;
import com.cyvonor.jms.client.STCTopic;
import com.cyvonor.jms.util.JMSEncoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 *  The <CODE>STCMessage</CODE> class.
 *  @see javax.jms.Message
 */

public class STCMessage implements Message {

    public static final long ROLLBACK_MARKER = -1;

	//non-JMS header values
	public static final long NULL_MESSAGE = -2;
   
    public static final int LONG_SIZE = 8;
    public static final int INT_SIZE = 4;
    public static final int SHORT_SIZE = 2;
    public static final int BOOLEAN_SIZE = 1;
    public static final int BYTE_SIZE = 1;
    public static final int FLOAT_SIZE = 4;
    public static final int DOUBLE_SIZE = 8;
    public static final int CHAR_SIZE = 2;

    public static final long PRIORITY_BITS = 0xF000000000000000L;

    /**
     * Keys into mJMSProperties; these are also the property names written to the stream for the
     * header section.
     */
    private static final String CORRELATION_ID = "CI";
    private static final String DELIVERY_MODE = "DM";
    private static final String REDELIVERYCOUNT = "DN";
    private static final String EXPIRATION = "EX";
    private static final String MESSAGE_ID = "MI";
    private static final String PRIORITY = "PR";
    private static final String REDELIVERED = "RD";
    private static final String REPLYTO = "RT";
    private static final String TIMESTAMP = "TS";
    private static final String TYPE = "TY";
    
    private static final String DESTINATION = "DN";

    private static final String CORRELATION_ID_VALUE = "DCI";
    private static final String MESSAGE_ID_VALUE = "DMI";
    /**
     * Values returned by the getters when the matching header key has never been set.
     */
    private static final boolean REDELIVERED_VALUE = false;
    private static final String TYPE_VALUE = "DTY";

    /**
     * First character of a stored reply-to string. It tells getJMSReplyTo whether to rebuild a
     * topic or a queue.
     */
    private static final char TOPIC_MARKER = 'T';
    private static final char QUEUE_MARKER = 'Q';
	public static final String TEMP_MARKER = "STCTemporary";

    /**
     * 2 equals DeliveryMode.PERSISTENT, so a message whose delivery mode was never set reports
     * persistent.
     */
    private static final int DEFAULT_DELIVERY_MODE = 2;
    private static final int DEFAULT_PRIORITY = 4;
    private static final long DEFAULT_TIME_TO_LIVE = 0;

    /**
     * Checked by every property setter, which throws MessageNotWriteableException while it is
     * true. Only the constructor and clearProperties assign it here.
     */
    boolean mIsReadOnly = false;
    boolean mIs4Char = false;
    
    private STCMessageConsumer mConsumer;
    private STCSession mReceivingSession;
	//	Callback interface for acknowledging the sending of the message to the server
	public interface AcknowledgeCallback {
		public void ack() throws JMSException;
	}
	/**
	 * Set by setAcknowledgeCallback. acknowledge() fails with a JMSException until it is non-null.
	 */
	private AcknowledgeCallback mAcknowledgeCallback;
    private long mSequenceNumber;
    private long mTTL;
    /**
     * True only after the public setJMSExpiration. setInternalJMSExpiration stores the same header
     * without touching it, so callers can tell an application-set expiration from an internal one.
     */
    private boolean mJMSExpirationSet;
    /**
     * Holds the Destination object that getJMSDestination returns. The header table keeps only the
     * destination's name string.
     */
    private Destination mDestination;
    // JMS Header Settable Values
    private Hashtable mJMSProperties = new Hashtable(10);
    /**
     * Application properties. This is the only table consulted by propertyExists, getPropertyNames
     * and getObjectProperty, and the only one cleared by clearProperties.
     */
    private Hashtable mUserProperties = new Hashtable(3);
    
    private String mConsumerKey;
    private String mSessionKey;
    
    private int mJMSSize;
    private int mUserSize;
    
    /**
     * Byte size of the int length or count prefix that the writers put before a name, a table or a
     * string. The length estimates add it wherever such a prefix is written.
     */
    static final int HEADER_LEN = 4;
    /**
     * Section names written, length-prefixed, before the header table and the user table.
     */
    static final String JMS_NAME = "JMSProperties";
    static final String USER_NAME = "MessageProperties";
    private boolean mIsBigEndian = true;
	// flag marking the message as unsupported non-persistent
	private boolean mUnsupportedNonPersistent;

    /**
     * Written by pushClassname and counted by headerLength. Both use this same field, so the
     * length estimate follows whatever value it is given.
     */
    protected String mMyName = "STCMessage";
    /**
     * The smallest normal and the largest finite double.
     */
    public static final double SERVERDOUBLEMIN = Double.MIN_NORMAL;
    public static final double SERVERDOUBLEMAX = Double.MAX_VALUE;
    // maximum number of characters per block of a big string
    static final int UTFMINMAX = 21845;
    // size of the blocks in which byte data is read from a stream
    private static final int READ_CHUNK_SIZE = 8192;

    public STCMessage() {
        this(false);
    }
    /**
     * Passing true makes every property setter throw until clearProperties is called.
     */
    public STCMessage(boolean isReadOnly) {
        this.mIsReadOnly = isReadOnly;
         
    }
    
    public boolean isNullMessage(){ return false; }
    public boolean isRollbackMessage(){ return false; }

	/**
	 * Kept only in this field, not in mJMSProperties, so pushJMSProperties does not serialize it.
	 */
	public long getTTL() {
	  return mTTL;
	}
	
	public void setTTL( long ttl ) {
	  mTTL = ttl;
	}

    /**
     * Resolves a property name for the typed getters. A null or empty name throws
     * IllegalArgumentException. JMSXDeliveryCount is computed from the redelivered flag.
     * JMSXGroupID and JMSXGroupSeq come from the user table. Any other JMSX name, and any name
     * starting with JMS_STC, yields null. Every other name is looked up in the user table.
     */
    private Object internalGetProperty(String name) throws JMSException
    {
        if (name == null || name.equals(""))
        {
            throw new java.lang.IllegalArgumentException("Property name can not " +
                                                          "be null or empty");
        }
        
        Object ret = null;
        // weed out JMS properties first
        if (name.startsWith("JMSX")) 
        {
            if (name.equals("JMSXDeliveryCount"))
            {
                // Redelivered true gives 2 and false gives 1, so the count never exceeds 2
                // whatever the real number of deliveries.
                ret = getJMSRedelivered() ? new Integer(2) : new Integer(1);
            }
            else if (name.equals("JMSXGroupID"))
            {
                ret = mUserProperties.get(name);
            }
            else if (name.equals("JMSXGroupSeq"))
            {
                ret = mUserProperties.get(name);
            }
            else
            {
                ret = null;
            }
        }
        else
        {
            // now check STC  properties
            if (name.startsWith("JMS_STC"))
            {
            	ret = null;
            }
            else
            {
                ret = mUserProperties.get(name);
            }
        }
        return ret;
        
    }
    
        
    /**
     * Returns the live table rather than a copy, so changes made through it skip the read-only
     * check and verifyName.
     */
    public Hashtable getJMSProperties() { return mJMSProperties; }
    public boolean getJMSExpirationSet() { return mJMSExpirationSet; }
    public Hashtable getUserProperties() { return mUserProperties; }

    /**
     * The mask clears the top four bits, the same bits PRIORITY_BITS covers. For example, a stored
     * 0xF000000000000005 returns 5, while the setter stores the value unmasked.
     */
    public long getSequenceNumber() { return mSequenceNumber & 0xFFFFFFFFFFFFFFFL; }
    public void setSequenceNumber(long seqNumber) { mSequenceNumber = seqNumber; }
    
    public void setSession(STCSession session) {mReceivingSession = session;}
    public void setAcknowledgeCallback(AcknowledgeCallback callback) { mAcknowledgeCallback = callback; }
    public void setSessionKey(String sessionKey) { mSessionKey = sessionKey; }
    public void setConsumerKey(String consumerKey) { mConsumerKey = consumerKey;}
    public String getSessionKey() {return mSessionKey;}
    public String getConsumerKey() { return mConsumerKey;}
    
    /**
     * Falls back to MESSAGE_ID_VALUE when no ID was set, so this never returns null.
     */
    public String getJMSMessageID() throws JMSException {
        String value = (String)mJMSProperties.get(MESSAGE_ID);
        if (value != null) {
            return value;
        }
        else {
            return MESSAGE_ID_VALUE;
        }
    }

    public void setJMSMessageID(String id) throws JMSException {
        mJMSProperties.put(MESSAGE_ID, id);
    }

    /**
     * Unlike the other header getters, this has no default and throws a JMSException if no
     * timestamp was ever set.
     */
    public long getJMSTimestamp() throws JMSException {
        Long value = (Long)mJMSProperties.get(TIMESTAMP);
        if (value != null) {
            return value.longValue();
        }
        else {
            throw new javax.jms.JMSException("Timestamp not set");
        }
    }

    public void setJMSTimestamp(long timestamp) throws JMSException {
        mJMSProperties.put(TIMESTAMP, new Long(timestamp));
    }

    /**
     * Converts between the stored String and bytes using the platform default charset. An unset ID
     * therefore yields the bytes of CORRELATION_ID_VALUE.
     */
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        return getJMSCorrelationID().getBytes();
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
        setJMSCorrelationID(new String(correlationID));
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException {
        mJMSProperties.put(CORRELATION_ID, correlationID);
    }

    public String getJMSCorrelationID() throws JMSException {
        String value = (String)mJMSProperties.get(CORRELATION_ID);
        if (value == null) {
            return CORRELATION_ID_VALUE;
        }
        else {
            return value;
        }
    }
    
    /**
     * Rebuilds a destination from the stored string by reading its marker character. 'T' gives a
     * topic and any other marker gives a queue. If the text after the marker starts with
     * TEMP_MARKER, a temporary variant is built instead.
     */
    public javax.jms.Destination getJMSReplyTo() throws JMSException {
        String value = (String)mJMSProperties.get(REPLYTO);
        if (value == null) {
            return null;
        }
        // For example, "TSTCTemporaryX" becomes an STCTemporaryTopic named "STCTemporaryX", and
        // "Qorders" becomes an STCQueue named "orders".
        if (value.charAt(0) == TOPIC_MARKER) {
            if (value.startsWith(TEMP_MARKER, 1)) {
            	return new STCTemporaryTopic(value.substring(1), null, true);
            }
            else {
                return new STCTopic(value.substring(1));
            }
        }
        else {
            if (value.startsWith(TEMP_MARKER, 1)) {
            	return new STCTemporaryQueue(value.substring(1), null, true);
            }
            else {
                return new STCQueue(value.substring(1));
            }
        }
    }

    /**
     * Null clears the value. Topic is checked next, so any other destination is cast to Queue. The
     * stored string is the marker char plus the name; for example, 'Q' and "orders" give "Qorders".
     */
    public void setJMSReplyTo(javax.jms.Destination replyTo) throws JMSException {
        if (replyTo == null) {
            mJMSProperties.remove(REPLYTO);
        }
        else if (replyTo instanceof Topic) {
            mJMSProperties.put(REPLYTO, TOPIC_MARKER + ((Topic)replyTo).getTopicName());
        }
        else {
            mJMSProperties.put(REPLYTO, QUEUE_MARKER + ((Queue)replyTo).getQueueName());
        }
    }

    public javax.jms.Destination getJMSDestination() throws JMSException {
        return mDestination;

    }

    /**
     * The cast requires an STCDestination. Its name goes into the header table, which is what gets
     * serialized, while the object itself is kept for getJMSDestination. Null removes both.
     */
    public void setJMSDestination(javax.jms.Destination destination) throws JMSException {
        if (destination == null){
            mJMSProperties.remove(DESTINATION);
            mDestination = null;
        }
        else {
            mJMSProperties.put(DESTINATION, ((STCDestination)destination).getName());  
            mDestination = destination;
        }
    }

    /**
     * Absent means DEFAULT_DELIVERY_MODE, which is PERSISTENT. A stored 1 maps back to PERSISTENT,
     * and any other stored value maps to NON_PERSISTENT.
     */
    public int getJMSDeliveryMode() throws JMSException {
        Integer value = (Integer)mJMSProperties.get(DELIVERY_MODE);
        if (value == null) {
            return DEFAULT_DELIVERY_MODE;
        }
        else {
            // stored as 1 for persistent, 0 otherwise
            if (value.intValue() == 1) {
                return DeliveryMode.PERSISTENT;
            }
            else {
                return DeliveryMode.NON_PERSISTENT;
            }
        }
    }

    /**
     * Only DeliveryMode.PERSISTENT stores 1. NON_PERSISTENT and any out-of-range value all store 0
     * and read back as NON_PERSISTENT.
     */
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        int mode;
        if (deliveryMode == DeliveryMode.PERSISTENT) {
            mode = 1;
        }
        else {
            mode = 0;
        }
        mJMSProperties.put(DELIVERY_MODE, new Integer(mode));
    }

    /**
     * False when never set.
     */
    public boolean getJMSRedelivered() throws JMSException {
        Boolean value = (Boolean)mJMSProperties.get(REDELIVERED);
        if (value == null) {
            return REDELIVERED_VALUE;
        }
        else {
            return value.booleanValue();
        }
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        mJMSProperties.put(REDELIVERED, redelivered ? Boolean.TRUE: Boolean.FALSE);
    }

    public String getJMSType() throws JMSException {
        String value = (String)mJMSProperties.get(TYPE);
        if (value == null) {
            return TYPE_VALUE;
        }
        else {
            return value;
        }
    }

    public void setJMSType(String type) throws JMSException {
        mJMSProperties.put(TYPE, type);
    }

    /**
     * Zero when never set; by the JMS convention, zero means the message does not expire.
     */
    public long getJMSExpiration() throws JMSException {
        Long value = (Long)mJMSProperties.get(EXPIRATION);
        if (value == null) {
            return 0;
        }
        else {
            return value.longValue();
        }
    }

    /**
     * Marks the expiration as application-set. setInternalJMSExpiration below writes the same
     * header key but leaves mJMSExpirationSet as it was.
     */
    public void setJMSExpiration(long expiration) throws JMSException {
        mJMSProperties.put(EXPIRATION, new Long(expiration));
        mJMSExpirationSet = true;
    }

    public void setInternalJMSExpiration(long expiration) {
        mJMSProperties.put(EXPIRATION, new Long(expiration));        
    }

    /**
     * Returns DEFAULT_PRIORITY (4) when unset. The setter stores any int without a range check.
     */
    public int getJMSPriority() throws JMSException {
        Integer value = (Integer)mJMSProperties.get(PRIORITY);
        if (value == null) {
            return DEFAULT_PRIORITY;
        }
        else {
            return value.intValue();
        }
    }

    public void setJMSPriority(int priority) throws JMSException {
        mJMSProperties.put(PRIORITY, new Integer(priority));
    }

    /**
     * Clears only user properties and makes them writable again. Header values in mJMSProperties
     * are kept.
     */
    public void clearProperties() throws JMSException {
        mUserProperties.clear();
        mIsReadOnly = false;
    }

    /**
     * Checks only the user table. For example, JMSXDeliveryCount reports false here even though
     * getIntProperty returns 1 or 2 for it.
     */
    public boolean propertyExists(String name) throws JMSException {

        
        return(mUserProperties.containsKey(name));

    }

    /**
     * The typed getters resolve the name through internalGetProperty and convert with
     * TypeConversions. A type mismatch is rethrown as MessageFormatException. A
     * NumberFormatException from parsing a String value is unchecked and passes through as is.
     */
    public boolean getBooleanProperty(String name) throws JMSException, MessageFormatException {
        try {
            return TypeConversions.toBoolean(internalGetProperty(name));
        }
        catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public byte getByteProperty(String name) throws JMSException, MessageFormatException {
        try {
            return TypeConversions.toByte(internalGetProperty(name));
        }
        catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public short getShortProperty(String name) throws JMSException, MessageFormatException {
        try {
            return TypeConversions.toShort(internalGetProperty(name));
        }
        catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public int getIntProperty(String name) throws JMSException, MessageFormatException {
        try {
            return TypeConversions.toInt(internalGetProperty(name));
        }
        catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public long getLongProperty(String name) throws JMSException, MessageFormatException  {
        try {
            return TypeConversions.toLong(internalGetProperty(name));
        }
        catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public float getFloatProperty(String name) throws JMSException, MessageFormatException  {
        try {
            return TypeConversions.toFloat(internalGetProperty(name));
        }
        catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }

    public double getDoubleProperty(String name) throws JMSException, MessageFormatException  {
        try {
            return TypeConversions.toDouble(internalGetProperty(name));
        }
        catch (MessageValueException mE) {
            throw new MessageFormatException(mE.getMessage());
        }
    }


    /**
     * Performs no type check: any stored value is rendered with toString, and a missing property
     * returns null.
     */
    public String getStringProperty(String name) throws JMSException {

        return TypeConversions.toString(internalGetProperty(name));
    }

    /**
     * Reads the user table directly, bypassing internalGetProperty. Derived names such as
     * JMSXDeliveryCount are not computed here.
     */
    public Object getObjectProperty(String name) throws JMSException  {
        return mUserProperties.get(name);
    }

    /**
     * Enumerates only user property names, in the table's own order.
     */
    public Enumeration getPropertyNames() throws JMSException  {
        return mUserProperties.keys();
    }

    /**
     * Each typed setter validates the name before checking the read-only flag. A null or empty
     * name therefore throws IllegalArgumentException even on a read-only message.
     */
    public void setBooleanProperty(String name, boolean value) throws JMSException  {
       verifyName(name);
       if (mIsReadOnly) {
               throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write boolean", "0x80040308");
       }
       mUserProperties.put(name, value ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setByteProperty(String name, byte value) throws JMSException {
        verifyName(name);
        if (mIsReadOnly) {
            throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write byte", "0x80040308");
        }
        mUserProperties.put(name, new Byte(value));

    }

    public void setShortProperty(String name, short value) throws JMSException  {
        verifyName(name);
        if (mIsReadOnly) {
            throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write short", "0x80040308");
        }
        mUserProperties.put(name, new Short(value));
    
    }
    
    public void setIntProperty(String name, int value) throws JMSException {
        verifyName(name);
        if (mIsReadOnly) {
           throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write integer", "0x80040308");
        }
        mUserProperties.put(name, new Integer(value));
    }

    public void setLongProperty(String name, long value) throws JMSException  {
        verifyName(name);
        if (mIsReadOnly) {
               throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write long", "0x80040308");
        }
        mUserProperties.put(name, new Long(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException  {
        verifyName(name);
        if (mIsReadOnly) {
               throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write float", "0x80040308");
        }
        mUserProperties.put(name, new Float(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException  {
        verifyName(name);
        if (mIsReadOnly) {
           throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write double", "0x80040308");
        }
        // clamp double values to the range the server accepts
        if ((Math.abs(value) > 0) && Math.abs(value) < SERVERDOUBLEMIN ) {
            value = (value > 0 ? 1.0D : -1.0D) * SERVERDOUBLEMIN;
        }
        else if (Math.abs(value) > Double.MAX_VALUE) {
            value = (value > 0 ? 1.0D : -1.0D) * Double.MAX_VALUE;
        }
        mUserProperties.put(name, new Double(value));
    }

    public void setStringProperty(String name, String value) throws JMSException
    {
        verifyName(name);
        if (mIsReadOnly) {
               throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write String", "0x80040308");
        }
        mUserProperties.put(name, value);
    }

    /**
     * Dispatches on the wrapper type to the typed setter, which repeats the checks and, for
     * Double, applies the clamping. Character, byte[] and null values all fall to the final branch
     * and throw MessageFormatException, even though the stream format has tags for the first two.
     */
    public void setObjectProperty(String name, Object value) throws JMSException  {
        verifyName(name);
        if (mIsReadOnly) {
               throw new javax.jms.MessageNotWriteableException("STCMessage in read-only, cannot write Object", "0x80040308");
        }
        if (value instanceof Boolean) {
            setBooleanProperty(name, ((Boolean)value).booleanValue());
        }
        else if (value instanceof Byte) {
            setByteProperty(name, ((Byte)value).byteValue());
        }
        else if (value instanceof Short) {
            setShortProperty(name, ((Short)value).shortValue());
        }
        else if (value instanceof Integer) {
            setIntProperty(name, ((Integer)value).intValue());
        }
        else if (value instanceof Long) {
            setLongProperty(name, ((Long)value).longValue());
        }
        else if (value instanceof Float) {
            setFloatProperty(name, ((Float)value).floatValue());
        }
        else if (value instanceof Double) {
            setDoubleProperty(name, ((Double)value).doubleValue());
        }
        else if (value instanceof String) {
            setStringProperty(name, (String)value);
        }
        else {
            throw new MessageFormatException("Tried to write an object other than primitive wrappers in STCMapMessage", "0x80040309");
        }
    }

    /**
     * Delegates to the callback registered with setAcknowledgeCallback, so acknowledgement works
     * only once that has been set.
     */
    public void acknowledge() throws JMSException {
        if(mAcknowledgeCallback == null) throw new JMSException("Can only acknowledge a sent message.", "0x80040300");
        mAcknowledgeCallback.ack();
    }

    public void clearBody() throws JMSException {};

    /**
     * Writes no body in this class. Classname and property sections are written by the separate
     * push methods.
     */
    public void pushToStream(STCLoggedDataOutput dos) throws IOException {
    }
    
    /**
     * The int length followed by the name's bytes; headerLength counts the same two parts.
     */
    public void pushClassname(STCLoggedDataOutput dos) throws IOException {
        
        dos.writeInt(mMyName.length(),"Name (classname) length");
        dos.writeBytes(mMyName,"Name (classname)");
        
    }

        
    /**
     * The section name, then the header table. getFromStream expects this section before the user
     * section.
     */
    public void pushJMSProperties(STCLoggedDataOutput dos) throws IOException {

        dos.writeInt(JMS_NAME.length(),"JMS_NAME.length()");
        dos.writeBytes(JMS_NAME,"JMS_NAME");
        pushPropertiesToStream(dos, mJMSProperties);
               
    }

    public void pushUserProperties(STCLoggedDataOutput dos) throws IOException {
        
        dos.writeInt(USER_NAME.length(),"USER_NAME.length()");
        dos.writeBytes(USER_NAME,"USER_NAME");
        pushPropertiesToStream(dos, mUserProperties);
        
    }

    /**
     * Writes the entry count first. For an empty table it writes only that zero, which the reader
     * takes as zero entries.
     */
    static final void pushPropertiesToStream(STCLoggedDataOutput dos, Hashtable hTable) throws IOException {
        
        dos.writeInt(hTable.size(),"Number of properties");
        if( hTable.size() == 0 )
            return;

        String name;
        Enumeration enumKey = hTable.keys();
        Enumeration enumValue = hTable.elements();
        Object obj;
        // Pairs the n-th key with the n-th value of two separate enumerations, so it depends on
        // both walking the table in the same order. The table must not change while the loop runs.
        while( enumKey.hasMoreElements() ) {
            name = (String)enumKey.nextElement();
            obj = enumValue.nextElement();
            dos.writeUTF(name,"Property name");
            pushPropertyValueToStream(dos, obj);
            
        }
    }

    /**
     * Writes an int type tag, then the value: 1 boolean, 2 byte, 3 short, 4 int, 12 long, 6 float,
     * 7 double, 8 string, 10 byte array (preceded by its length), 11 char. getObjectFromStream
     * must use the same numbers.
     */
    static final void  pushPropertyValueToStream(STCLoggedDataOutput dos, Object obj)  throws IOException
    {
        if( obj instanceof Boolean ){
            dos.writeInt(1,"Boolean TypeID");
            dos.writeBoolean(((Boolean)obj).booleanValue(),"Property value");
        }
        else if( obj instanceof Byte ){
            dos.writeInt(2,"Byte TypeID");
            dos.writeByte(((Byte)obj).byteValue(),"Property value");
        }
        else if( obj instanceof Short ){
            dos.writeInt(3,"Short TypeID");
            dos.writeShortPropertyValue(((Short)obj).shortValue());
        }
        else if( obj instanceof Integer ){
            dos.writeInt(4,"Integer TypeID");
            dos.writeInt(((Integer)obj).intValue(),"Property value");
        }             
        else if( obj instanceof Long ){
            dos.writeInt(12,"Long TypeID");
            dos.writeLong(((Long)obj).longValue(),"Property value");
        }             
        else if( obj instanceof Float ){
            dos.writeInt(6,"Float TypeID");
            dos.writeFloatPropertyValue(((Float)obj).floatValue());
        }             
        else if( obj instanceof Double ){
            dos.writeInt(7,"Double TypeID");
            dos.writeDoublePropertyValue(((Double)obj).doubleValue());
        }             
        else if( obj instanceof String ){
            dos.writeInt(8,"String TypeID");
            dos.writeUTF((String)obj,"Property value");
        }             
        else if( obj instanceof byte[] ){
            dos.writeInt(10,"byte[] TypeID");
            dos.writeInt(((byte[])obj).length,"byte[] length");
            dos.writeByteArrayPropertyValue((byte[])obj);
        }             
        else if( obj instanceof Character ) {
            dos.writeInt(11,"Character TypeID");
            dos.writeCharPropertyValue(((Character)obj).charValue());
        }                
        else
            dos.writeInt(9,"Unknown TypeID");
       
    }

    /**
     * Reads what pushJMSProperties and pushUserProperties write, in that order: a section name, a
     * count, then name/value pairs for each table. Entries are put into the existing tables, so
     * they add to or overwrite any properties already present.
     */
    public void getFromStream(STCLoggedDataInput dis) throws IOException
    {
		// Reads the length-prefixed section name that precedes the header table and discards it.
		getStringFromStream(dis);
		
        // read the JMS properties if they exist
        int theJMSSize = dis.readInt("JMS size");
    	// Entry names are read with readUTF, matching the writeUTF used for names in
    	// pushPropertiesToStream.
    	for (int i = 0; i < theJMSSize; i++) {
			String name = getCharStringFromStream(dis, this);   
            Object obj = getObjectFromStream(dis, this);
			mJMSProperties.put(name, obj);
		} // end for

		// Discards the user section's name before its count.
		getStringFromStream(dis);

        int userSize = dis.readInt("User size");
        // read the User properties if they exist
    	for (int j = 0; j < userSize; j++) {
			String name = getCharStringFromStream(dis, this);
            Object obj = getObjectFromStream(dis, this);
			mUserProperties.put(name, obj);
		} // end for

    }
    
    /**
     * Estimates the header section as int prefix plus section-name characters plus the table
     * estimate. With an empty table this is 4 + 13 + 4 = 21.
     */
    public int getJMSLength()
    {
        int iLen = HEADER_LEN;
        iLen += JMS_NAME.length();
        iLen += getPropertiesLength(mJMSProperties);
        return iLen; 
    }
    
    public int getUserLength()
    {
        int iLen = HEADER_LEN;
        iLen += USER_NAME.length();         								//user header
        iLen += getPropertiesLength(mUserProperties);
        return iLen; 
    }

    /**
     * Per entry, adds an int prefix, two bytes per name character, an int type tag and the value's
     * size. For example, a table holding only "a" mapped to an Integer gives 4 + 4 + 2 + 4 + 4 =
     * 18.
     */
    public static final int getPropertiesLength(Hashtable hTable)
    {
        int iLen = HEADER_LEN;
        if( hTable.size() == 0 )
            return iLen;
            
        Enumeration enumKey = hTable.keys();
        Enumeration enumValue = hTable.elements();
        String element;
        while( enumKey.hasMoreElements() ) {
            //propertyName+int type
            iLen +=  HEADER_LEN;
            Object value = enumValue.nextElement();
            element = (String)enumKey.nextElement();
            iLen +=  element.length()*2;
            iLen += INT_SIZE;
            iLen +=	typeLength( value );
          
        }	
        
        return iLen;
    }
    
    /**
     * Adds the classname header and both sections. For an empty STCMessage this is 14 + 21 + 25 =
     * 60.
     */
    public long length()
    {
        int iLen = headerLength();
        iLen += getJMSLength();
        iLen += getUserLength();
        
        return iLen;
          
    }

    public int headerLength() {
        return HEADER_LEN + mMyName.length(); //Classname

    }
    
    /**
     * Counts strings at two bytes per character plus the int prefix. Unknown types count as zero,
     * matching the payload-free tag 9.
     */
    public static final int typeLength(Object obj)
    {
        if( obj instanceof Boolean || obj instanceof Byte )
            return BYTE_SIZE;
        else if( obj instanceof Short ) 
            return SHORT_SIZE;
        else if( obj instanceof Character ) 
            return CHAR_SIZE;
        else if( obj instanceof Integer || obj instanceof Float) {
            return INT_SIZE;
        }           
        else if( obj instanceof Double || obj instanceof Long) 
            return LONG_SIZE;
        else if( obj instanceof String ) 
            return HEADER_LEN + ((String)obj).length()*2;
        else if( obj instanceof byte[] ) 
                return HEADER_LEN + ((byte[])obj).length;
        else
            return 0;
    }
    
    public static final String getCharStringFromStream(STCLoggedDataInput dis, STCMessage msg) throws IOException {
        return dis.readUTF("getCharStringFromStream()");
    }
    
    /**
     * Reads an int length followed by that many bytes, one at a time, and decodes them with
     * JMSEncoding's charset. A negative length throws IOException instead of building a string.
     */
    public static final String getStringFromStream(STCLoggedDataInput dis) throws IOException {
        
        int len = dis.readInt("String length");
        if (len < 0) {
            throw new IOException("Invalid string length: " + len);
        }
       	// Caps the initial capacity at READ_CHUNK_SIZE, so a large declared length does not
       	// allocate everything before the bytes actually arrive.
       	ByteArrayOutputStream name = new ByteArrayOutputStream(Math.min(len, READ_CHUNK_SIZE));
        for (int i = 0; i < len; i++) {
        	name.write(dis.readByteNoAnnotation());
        }
        String strName = new String(name.toByteArray(), JMSEncoding.getEncoding());
        dis.annotate(new StringBuffer(strName), "String - getStringFromStream()");
        return strName;
    }
    
    
    /**
     * Reverses pushPropertyValueToStream, reading the int type tag and then the matching value.
     * Unknown tags, including 9, read no payload and return null.
     */
    public static final Object getObjectFromStream(STCLoggedDataInput dis, STCMessage msg) throws IOException {
        Object obj = null;
        
        switch( dis.readInt("TypeID") ){
            case 1:
                obj = dis.readBoolean("Property value") ? Boolean.TRUE : Boolean.FALSE;
                break;
            case 2:
                obj = new Byte(dis.readByte("Property value")); break;
            case 3:
                obj = new Short(dis.readShort("?")); break;
            case 4:
                obj = new Integer(dis.readInt("Property value")); break;
            case 5:
            // Accepts both 5 and 12 as long, though the writer emits only 12.
            case 12:
                obj = new Long(dis.readLong("Property value")); break;
            case 6:
                obj = new Float(dis.readFloat("Property value")); break;
            case 7:
                obj = new Double(dis.readDouble("Property value")); break;
            case 8:
                obj = getCharStringFromStream(dis, msg);
                break;
            case 10:
                obj = readBytesFromStream(dis, dis.readInt("number of bytes"), "Property value"); break;
            case 11:
            	obj = new Character(dis.readChar("Property value")); break;
            default:
                break;
        }
        return obj;
    }

    /**
     * Reads len bytes in chunks of at most READ_CHUNK_SIZE. Memory grows only as data is actually
     * read, not from the declared length alone. Negative lengths throw IOException, and zero
     * returns an empty array.
     */
    static byte[] readBytesFromStream(STCLoggedDataInput dis, int len, String annotation) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid byte array length: " + len);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(len, READ_CHUNK_SIZE)];
        int remaining = len;
        // For len 20000 the chunks are 8192, 8192 and then a new 3616-byte array for the
        // remainder.
        while (remaining > 0) {
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            dis.readFully(chunk, annotation);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    /**
     * Splits a string into blocks of UTFMINMAX characters, each written with writeUTF after a
     * block count. Null writes a count of 0, which getBigSizeString turns back into null. A
     * non-null string always writes at least one block, so an empty string round-trips as empty.
     */
    static final void pushBigSizeString( STCLoggedDataOutput dos, String value ) throws IOException {

		int count = 1;
		if( value == null ) {
			dos.writeInt(0,"Big string size");
			return;
		}
		else
			count += (value.length()/UTFMINMAX);
		
		dos.writeInt( count, "Big string block count" );
		for( int i=0; i<count; i++ ) {
			String s = null;
			int index = i*UTFMINMAX;
			// For a 50000-character string, count is 1 + 50000 / 21845 = 3, and the blocks hold
			// 21845, 21845 and 6310 characters. An exact multiple such as 43690 ends with an empty
			// final block.
			if( i< count -1 )
				s = value.substring( index, index + UTFMINMAX );
			else
				s = value.substring( index, value.length() );
			dos.writeUTF( s, "Bigsize string datablock" );
		}
	}
	
    /**
     * Concatenates count readUTF blocks. Zero gives null and a negative count throws, keeping null
     * distinct from the empty string.
     */
    static final String getBigSizeString( STCLoggedDataInput in ) throws IOException {
		int count = in.readInt("Big string size");
		if( count == 0 )
			return null;
		if( count < 0 )
			throw new IOException("Invalid big string block count: " + count);
		StringBuffer buffer = new StringBuffer(UTFMINMAX);
		for( int i=0; i<count; i++ ){
			buffer.append(in.readUTF("getBigSizeString()"));
		}
		return buffer.toString();
	}
    
// Testing Stuff
    public void showProperties() {
        
        showProperties(mJMSProperties);
        showProperties(mUserProperties);
    }
    
    
    /**
     * Prints each entry to standard output. Values of types not listed, such as byte[], are
     * skipped silently.
     */
    public void showProperties(Hashtable h) {
        Enumeration key = h.keys();
        Enumeration value = h.elements();
        Object obj;
        String name;
        while (key.hasMoreElements()) {
            name = (String)key.nextElement();
            obj = value.nextElement();
            if (obj instanceof Boolean) {
                System.out.println("    name: " + name + ", value: " + (Boolean)obj);
            }
            else if (obj instanceof Byte) {
                System.out.println("    name: " + name + ", value: " + (Byte)obj);
            }
            else if (obj instanceof Short) {
                System.out.println("    name: " + name + ", value: " + (Short)obj);
            }
            else if (obj instanceof Integer) {
                System.out.println("    name: " + name + ", value: " + (Integer)obj);
            }
            else if (obj instanceof Long) {
                System.out.println("    name: " + name + ", value: " + (Long)obj);
            }
            else if (obj instanceof Float) {
                System.out.println("    name: " + name + ", value: " + (Float)obj);
            }
            else if (obj instanceof Double) {
                System.out.println("    name: " + name + ", value: " + (Double)obj);
            }
            else if (obj instanceof String) {
                System.out.println("    name: " + name + ", value: " + (String)obj);
            }
	    else if (obj instanceof Character) {
		System.out.println( "    name: " + name + ", value: " + ((Character)obj));
	    }

        }
    }
// End testing Stuff


    public static class TypeConversions {
        /**
         * TypeConversions applies the property conversion rules: each target accepts only the
         * listed narrower wrappers or a String to parse, and other types raise
         * MessageValueException. Here a String is parsed with Boolean.valueOf, so "true" in any
         * case gives true and any other text gives false. Null also gives false.
         */
        public static boolean toBoolean(Object value) throws MessageValueException {
            boolean ret = false;
            if (value == null) {
                ret = Boolean.valueOf((String)null).booleanValue();
            }
            else if (value instanceof Boolean) {
                ret = ((Boolean)value).booleanValue();
            }
            else if (value instanceof String) {
                ret = Boolean.valueOf((String)value).booleanValue();
            }
            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Boolean.");
            }

            return ret;

        }

        /**
         * Only Byte or String is accepted. A null value goes to Byte.valueOf, which throws
         * NumberFormatException, so a missing property does not read as zero.
         */
        public static byte toByte(Object value) throws MessageValueException {
            byte ret = 0;
            if (value == null) {
                ret = Byte.valueOf((String)null).byteValue();
            }
            else if (value instanceof Byte) {
                ret = ((Byte)value).byteValue();
            }
            else if (value instanceof String) {
                ret = Byte.valueOf((String)value).byteValue();
            }

            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Byte.");
            }

            return ret;

        }

        /**
         * Byte widens to short. A String such as "40000", which lies out of range, throws
         * NumberFormatException.
         */
        public static short toShort(Object value) throws MessageValueException {
            short ret = 0;
            if (value == null) {
                ret = Short.valueOf((String)null).shortValue();
            }
            else if (value instanceof Byte || value instanceof Short) {
                ret = ((Number)value).shortValue();
            }
            else if (value instanceof String) {
                ret = Short.valueOf((String)value).shortValue();
            }
            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Short.");
            }

            return ret;

        }

        /**
         * Accepts Byte, Short and Integer, widening each. Long is rejected because it could lose
         * value, and a null value throws NumberFormatException.
         */
        public static int toInt(Object value) throws MessageValueException {
            int ret = 0;
            if (value == null) {
                ret = Integer.valueOf((String)null).intValue();
            }
            else if (value instanceof Byte || value instanceof Short || value instanceof Integer) {
                ret = ((Number)value).intValue();
            }
            else if (value instanceof String) {
                return Integer.valueOf((String)value).intValue();
            }
            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Integer.");
            }

            return ret;

        }

        /**
         * Accepts all four integral wrappers. Float, Double and Character values raise
         * MessageValueException.
         */
        public static long toLong(Object value) throws MessageValueException {
            long ret = 0;
            if (value == null) {
                ret = Long.valueOf((String)null).longValue();
            }
            else if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
                ret = ((Number)value).longValue();
            }
            else if (value instanceof String) {
                ret = Long.valueOf((String)value).longValue();
            }
            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Long.");
            }

            return ret;

        }

        /**
         * Only Float or String is accepted. Parsing a null string throws rather than returning
         * zero.
         */
        public static float toFloat(Object value) throws MessageValueException {
            float ret = 0;
            if (value == null) {
                ret = Float.valueOf((String)null).floatValue();
            }
            else if (value instanceof Float) {
                ret = ((Float)value).floatValue();
            }
            else if (value instanceof String) {
                ret = Float.valueOf((String)value).floatValue();
            }
            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Float.");
            }

            return ret;

        }

        /**
         * Float widens to double. Integral wrappers are rejected, and a null value throws rather
         * than returning zero.
         */
        public static double toDouble(Object value) throws MessageValueException {
            double ret = 0;
            if (value == null) {
                ret = Double.valueOf((String)null).doubleValue();
            }
            else if (value instanceof Float || value instanceof Double) {
                ret = ((Number)value).doubleValue();
            }
            else if (value instanceof String) {
                ret =  Double.valueOf((String)value).doubleValue();
            }
            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Double.");
            }

            return ret;

        }

        /**
         * A byte[] is decoded with the platform default charset. Null stays null instead of
         * becoming the text "null".
         */
        public static String toString(Object value) {
            String ret = null;
            if (value != null) {
                if (value instanceof byte[]) {
                    ret =  new String((byte[])value);
                }
                else {
                    ret = value.toString();
                }
            }
            return ret;

        }

        /**
         * A null value throws NullPointerException on unboxing. Only a Character converts.
         */
        public static char toChar(Object value) throws MessageValueException {
            char ret = 0;
            if (value == null) {
                ret = ((Character)null).charValue();
            }
            else if (value instanceof Character) {
                ret = ((Character)value).charValue();
            }
            else {
                throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to Character.");
            }

            return ret;

        }

        /**
         * Null stays null. Any non-array value raises MessageValueException.
         */
        public static byte[] toBytes(Object value) throws MessageValueException {
            byte[] ret = null;
            if (value != null) {
                if (value instanceof byte[]) {
                    ret =  (byte[])value;
                }
                else {
                    throw new MessageValueException("Type " + value.getClass().getName() + " can't be converted to byte[].");
                }
            }
            return ret;

        }



    }

    /**
     * Checked exception raised by TypeConversions. The typed property getters translate it into
     * MessageFormatException.
     */
    public static class MessageValueException extends Exception {
        public MessageValueException(String s) {
            super(s);
        }
    }


    /**
     * Builds the STC message type that matches the source's JMS type and copies its body. Only
     * expiration, correlation ID, message ID, reply-to, type and user properties are copied;
     * timestamp, priority, delivery mode, destination and redelivered are not. A source that is
     * itself an STCMessage returns defaults rather than null, so those defaults are stored
     * explicitly in the copy.
     */
    public static STCMessage cloneMessageToSTCMessage(Message msg)
        throws JMSException {

        STCMessage stcmsg  = null;

        if (msg instanceof TextMessage) {

			STCTextMessage tMsg = new STCTextMessage(false);
			tMsg.setText(((TextMessage)msg).getText());
            stcmsg = tMsg;

        } else if (msg instanceof BytesMessage) {

            BytesMessage tmpMsg = (BytesMessage) msg;
            // Rewinds the source before reading. After the loop its read position is left at the
            // end of the body.
            tmpMsg.reset();
            STCBytesMessage bMsg  = new STCBytesMessage(false);
            int volume = 50000;
            byte[] value = new byte[volume];
            int numReads = 0;
            // Copies through a 50000-byte buffer, writing only the numReads bytes actually filled,
            // until readBytes returns -1.
            while (true) {
                numReads = tmpMsg.readBytes(value, value.length);
                if (numReads == -1) {
                    break;
                } else {
                    bMsg.writeBytes(value, 0, numReads);
                }
            }
            stcmsg = bMsg;

        } else if (msg instanceof StreamMessage) {

            StreamMessage tmpMsg = (StreamMessage) msg;
            tmpMsg.reset();
            STCStreamMessage sMsg  = new STCStreamMessage(false);

            // The loop has no exit condition; copying ends only when the source throws
            // MessageEOFException. Any other exception propagates and no message is returned.
            try {
                while (true) {
                    sMsg.writeObject(tmpMsg.readObject());
                }
            }
            catch ( MessageEOFException me) {
                stcmsg = sMsg;
            }

        } else if (msg instanceof MapMessage) {

            MapMessage tmpMsg = (MapMessage) msg;
            STCMapMessage mMsg = new STCMapMessage(false);
            // Copies entries one by one through setObject. Value restrictions are whatever
            // STCMapMessage.setObject enforces.
            Enumeration it = tmpMsg.getMapNames();
            while (it.hasMoreElements()) {

                String name = (String) it.nextElement();
                mMsg.setObject(name,tmpMsg.getObject(name));

            }
            stcmsg = mMsg;

        } else if (msg instanceof ObjectMessage) {
			STCObjectMessage oMsg = new STCObjectMessage(false);
			oMsg.setObject(((ObjectMessage)msg).getObject());
			stcmsg = oMsg;
        } else if (msg instanceof Message) {
            // Any other Message gets a plain STCMessage with no body; only the headers and
            // properties below are copied.
            stcmsg = new STCMessage(false);

        }

        // Copied only when non-zero. setJMSExpiration also marks the copy's expiration as
        // application-set.
        if (msg.getJMSExpiration() != 0){
            stcmsg.setJMSExpiration(msg.getJMSExpiration());
        }

        // Each string header is copied only when the source returns non-null, which leaves the
        // copy's own defaults in place otherwise.
        String temp = msg.getJMSCorrelationID();
        if (temp != null){
			stcmsg.setJMSCorrelationID(temp);
        }

        temp = msg.getJMSMessageID();
        if (temp != null){
        	stcmsg.setJMSMessageID(temp);
        }

 		if (msg.getJMSReplyTo() != null){
	        stcmsg.setJMSReplyTo(msg.getJMSReplyTo());
		}

        temp = msg.getJMSType();
        if (temp != null){
			stcmsg.setJMSType(temp);
        }

		// Goes through setObjectProperty, so a source property that is not a primitive wrapper or
		// String aborts the copy with MessageFormatException.
		Enumeration it = msg.getPropertyNames();

		while (it.hasMoreElements()) {

			String name = (String) it.nextElement();
			stcmsg.setObjectProperty(name,msg.getObjectProperty(name));

		}

        return stcmsg;
    }

    /**
     * Shared by all property setters. It throws the unchecked IllegalArgumentException, not a
     * JMSException.
     */
    protected void verifyName(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name cannot be empty or null");
        }
    }

	/**
	 * Kept only as a flag here; nothing in this class reads it except isUnsupportedNonPersistent.
	 */
	public void setUnsupportedNonPersistent(boolean b) {
		mUnsupportedNonPersistent = b;
	}

	public boolean isUnsupportedNonPersistent() {
		return mUnsupportedNonPersistent;
	}
}
