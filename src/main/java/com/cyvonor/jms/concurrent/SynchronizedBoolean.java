/*
 * A boolean with atomic get, set and compare-and-set taken from AtomicBoolean.
 */
package com.cyvonor.jms.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

public class SynchronizedBoolean extends AtomicBoolean {
    public SynchronizedBoolean(boolean initialValue) {
        super(initialValue);
    }
}
