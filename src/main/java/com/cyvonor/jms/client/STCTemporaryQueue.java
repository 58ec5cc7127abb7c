package com.cyvonor.jms.client;

/**
 * A temporary queue; its name starts with STCMessage.TEMP_MARKER. existing tells that it was
 * created elsewhere, as when it is read back from a reply-to header.
 */
public class STCTemporaryQueue extends STCQueue {
    private STCSession mSession;
    private boolean mIsExisting;

    /**
     * The name is passed on unchecked; nothing here verifies its temporary marker prefix.
     */
    public STCTemporaryQueue(String name, STCSession session, boolean existing) {
        super(name);
        mSession = session;
        mIsExisting = existing;
    }
}
