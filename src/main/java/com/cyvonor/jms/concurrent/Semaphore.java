package com.cyvonor.jms.concurrent;

import java.util.concurrent.TimeUnit;

public class Semaphore {
    private java.util.concurrent.Semaphore mPermits;

    public Semaphore(long initialPermits) {
        // The count is narrowed to int, so large values wrap, e.g. 4294967297 becomes 1.
        mPermits = new java.util.concurrent.Semaphore((int) initialPermits);
    }

    /**
     * Takes a permit, waiting at most millis; false when none came in that time.
     */
    public boolean attempt(long millis) throws InterruptedException {
        return mPermits.tryAcquire(millis, TimeUnit.MILLISECONDS);
    }
}
