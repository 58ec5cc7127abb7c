package com.cyvonor.jms.util;

import com.cyvonor.jms.concurrent.Mutex;

public class MTTools {
    /**
     * Acquires the mutex, waiting on through interrupts; an interrupt is kept as the thread's
     * interrupted flag once the mutex is held.
     */
    public static void acquireLock(Mutex lock) {
        boolean interrupted = false;
        while (true) {
            try {
                // The flag is restored only after the wait. Setting it inside the loop could make
                // each further acquire fail at once.
                lock.acquire();
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
