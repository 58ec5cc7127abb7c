/*
 * Builds a PUBLISH envelope message that names a destination and sends it over a Wire while
 * holding the wire's lock. The message carries the session and pub-sub ids and two flags.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.util.JMSEncoding;

import java.io.IOException;

import javax.jms.JMSException;

class PublishIMessage extends IMessage
{
    String		    mDestinationName;
    long	    		m_lSessionId;
    long     		    m_lPubSubId;
    boolean  		    mIsTopic;
    boolean  		    mIsExistingTempDest;

    /**
     * Leaves mDestinationName null, so pushPubIMsgOfCreate needs the five-argument constructor or
     * the field set first.
     */
    PublishIMessage()
    {
	// publish message type
	mEnvelope.m_bType = PUBLISH;
    } 

    PublishIMessage( String destinationName
                   , long   lSessionId
                   , long   lPubSubId
                   , boolean  isTopic
                   , boolean  isExistingTempDest )
    {
        this();

        mDestinationName = destinationName;
        m_lSessionId = lSessionId;
        m_lPubSubId = lPubSubId;
        mIsTopic = isTopic;
        mIsExistingTempDest = isExistingTempDest;
    } 

    void pushPubIMsgOfCreate( Wire wire )
       	throws IOException, JMSException
    {
        try
        {
            // If the lock is not acquired nothing is written, yet the finally block still calls
            // releaseSynchLock.
            if(wire.acquireSynchLock())
            {
                LoggedDataOutputStream dos = wire.getOut();

                // Set length in the envelope
                // Envelope length starts at base line envelope length [80]
                // plus the fixed fields and string bytes
                // plus null terminator byte

                int iLen = mDestinationName.getBytes( JMSEncoding.getEncoding()).length;

                // The field size must count encoded bytes using the same encoding writeBytes uses.
                // A destination that encodes to 5 bytes gives 8+8+1+1+5+1 = 24 bytes after the
                // envelope.
                mEnvelope.m_lLength = getEnvelopeLength() + (8+8+1+1 + iLen + 1);

                pushEnvelope( dos );

                dos.writeLong( m_lSessionId,    "Session ID"    );
                dos.writeLong( m_lPubSubId,     "Pub sub ID"    );
                dos.writeBoolean( mIsTopic,     "IsTopic"       );
                dos.writeBoolean( mIsExistingTempDest,     "IsExistingTempDest"       );
                dos.writeBytes( mDestinationName,"Destination name");
                dos.writeByte( 0,               "Null terminator");

                dos.flush();
            }
        }
        finally
        {
            wire.releaseSynchLock();
        }
    }
}
