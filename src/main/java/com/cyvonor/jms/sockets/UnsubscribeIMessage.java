/*
 * Reuses the subscribe layout and send logic, changing only the envelope type to UNSUBSCRIBE.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.client.STCDestination;

class UnsubscribeIMessage extends SubscribeIMessage {

    UnsubscribeIMessage()
    {
        this.mEnvelope.m_bType = UNSUBSCRIBE;
    }

    UnsubscribeIMessage(STCDestination topic, long lPubSubId, long lSessionId, String name, boolean blDurable) {
        super(topic.getName(), lPubSubId, lSessionId, name, blDurable);
        // Set after super, because the parent constructor sets the type to SUBSCRIBE.
        this.mEnvelope.m_bType = UNSUBSCRIBE;
    }
    
    public UnsubscribeIMessage(String topic, long lPubSubId, long lSessionId,
    String name, boolean blDurable, boolean isTopic)
    {
        // Passes a null selector, so the selector length goes out as 0 with no selector bytes.
        super(topic,lPubSubId,lSessionId,name,blDurable,null,isTopic);
        this.mEnvelope.m_bType = UNSUBSCRIBE;
    }
}
