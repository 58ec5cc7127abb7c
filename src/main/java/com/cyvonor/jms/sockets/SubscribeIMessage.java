/*
 * Sends a subscribe request. Under the wire's lock the body is staged in an STCDataOutput in a set
 * order: the session and pub/sub ids, then the encoded byte lengths of topic, durable name and
 * selector as 8-byte values, then the durable and topic flags. After those come the topic and,
 * when present, the durable name and selector, each followed by a zero byte. The staged size sets
 * the envelope length before the envelope and body are written and flushed.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.util.JMSEncoding;

import java.io.IOException;

import javax.jms.JMSException;

class SubscribeIMessage extends IMessage {

    long m_lPubSubId;
    long m_lSessionId;
    String mTopic;
    String mDurableName;
    boolean m_blDurable;
    boolean mIsTopic;
    String mSelector;

    final static int PAYLOAD_LENGTH = 33;
    
    SubscribeIMessage()
    {
        mEnvelope.m_bType = SUBSCRIBE;
    }

    SubscribeIMessage(String topic, long lPubSubId, long lSessionId, String name, boolean blDurable) {
        this();
        mTopic = topic;
        m_lPubSubId = lPubSubId;
        m_lSessionId = lSessionId;
        mDurableName = name;
        m_blDurable = blDurable;
    }

    SubscribeIMessage(String topic, long lPubSubId, long lSessionId, String name, boolean blDurable, boolean isTopic) {
        this();
        mTopic = topic;
        m_lPubSubId = lPubSubId;
        m_lSessionId = lSessionId;
        mDurableName = name;
        m_blDurable = blDurable;
        mIsTopic = isTopic;
    }

    SubscribeIMessage(String topic, long lPubSubId, long lSessionId, String name,
    boolean blDurable, String selector, boolean isTopic) {
        this();
        mTopic = topic;
        m_lPubSubId = lPubSubId;
        m_lSessionId = lSessionId;
        mDurableName = name;
        m_blDurable = blDurable;
        mSelector = selector;
        mIsTopic = isTopic;
    }

    void pushToWire(Wire wire) throws IOException, JMSException {
        try {
            if(wire.acquireSynchLock()) {
                LoggedDataOutputStream dos = wire.getOut();
                STCDataOutput      stcOut = new STCDataOutput(dos.getLogger());
                
                //Message specific bytes

                stcOut.writeLong(m_lSessionId,"Session ID");
                stcOut.writeLong(m_lPubSubId,"PubSub ID");
                
                // A null topic or durable name throws a NullPointerException here, which is caught
                // and rethrown as an IOException.
                try {
                    stcOut.writeLong(mTopic.getBytes(JMSEncoding.getEncoding()).length,"Topic name length");
                    stcOut.writeLong(mDurableName.getBytes(JMSEncoding.getEncoding()).length,"Durable name length");
                } catch(Exception e) {
                    throw new IOException("Encoding exception " + e);
                }

                if(mSelector == null) {
                    // A null selector is sent as length 0, and no selector bytes follow.
                    stcOut.writeLong(0,"Selector length");
                } else {
                    try {
                        stcOut.writeLong(mSelector.getBytes(JMSEncoding.getEncoding()).length,"Selector length");
                    }
                    catch (Exception e)
                    {
                        throw new IOException("Encoding exception " + e);
					}
                }

                stcOut.writeByte(m_blDurable?1:0,"isDurable");
                stcOut.writeByte(mIsTopic?1:0, "isTopic");

                // The lengths sent above do not count the zero terminators. A topic "t" with no
                // durable name and no selector gives 8+8+8+8+8+1+1+1+1 = 44 body bytes.
                stcOut.writeBytes(mTopic, "Topic name");
                stcOut.writeByte(0,"Null terminator");

                // A non-durable subscription with an empty name sends no name bytes, which matches
                // its length field of 0.
                if(m_blDurable || mDurableName.length() != 0) {
                    //The subscription name is only written if durable or non-empty.
                    stcOut.writeBytes(mDurableName,"Durable name");
                    stcOut.writeByte(0,"Null terminator");
                }
                if(mSelector != null) {
                    stcOut.writeBytes(mSelector,"Selector");
                    stcOut.writeByte(0,"Null terminator");
                }
                //80 bytes is the length of the envelope
                mEnvelope.m_lLength = getEnvelopeLength() + stcOut.getLength();
                pushEnvelope(dos);
                stcOut.writeTo(dos);

                dos.flush();
            }
        } finally {
            // Released whether or not the lock was acquired and whether or not a step failed.
            wire.releaseSynchLock();
        }
    }
}
