package com.cyvonor.jms.concurrent;

/**
 * A one-permit lock that any thread may release. A release while it is free leaves it free, so
 * permits never add up.
 */
public class Mutex {
    private java.util.concurrent.Semaphore mPermit = new java.util.concurrent.Semaphore(1);

    public void acquire() throws InterruptedException {
        mPermit.acquire();
    }

    /**
     * Synchronized so that two concurrent releases cannot both see zero permits and together leave
     * two.
     */
    public synchronized void release() {
        if (mPermit.availablePermits() == 0) {
            mPermit.release();
        }
    }
}
