/*
 * An int with atomic reads and updates taken from AtomicInteger.
 */
package com.cyvonor.jms.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

public class SynchronizedInt extends AtomicInteger {
    public SynchronizedInt(int initialValue) {
        super(initialValue);
    }
}
