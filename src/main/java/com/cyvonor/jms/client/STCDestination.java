package com.cyvonor.jms.client;

import javax.jms.Destination;

/**
 * A named destination; the name is what a message carries on the wire.
 */
public abstract class STCDestination implements Destination {
    private String mName;

    /**
     * The name is stored as given; null is not rejected here.
     */
    protected STCDestination(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
