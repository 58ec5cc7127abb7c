/*
 * A queue destination whose queue name is simply the destination's name.
 */
package com.cyvonor.jms.client;

import javax.jms.Queue;

public class STCQueue extends STCDestination implements Queue {
    public STCQueue(String name) {
        super(name);
    }

    public String getQueueName() {
        return getName();
    }
}
