/*
 * A topic destination whose topic name is simply the destination's name.
 */
package com.cyvonor.jms.client;

import javax.jms.Topic;

public class STCTopic extends STCDestination implements Topic {
    public STCTopic(String name) {
        super(name);
    }

    public String getTopicName() {
        return getName();
    }
}
