/*
 * One background thread, started when the singleton is created, polls every armed AsyncWireMUX in
 * turn. register tries a wire once and queues it in mNewWires only if that try does not resolve
 * it. The loop moves queued wires into mToWatch, which only the manager thread touches, and
 * removes each wire once tryRead reports it done.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.concurrent.Semaphore;
import com.cyvonor.jms.util.Logger;
import com.cyvonor.jms.util.S18;

import java.util.Iterator;
import java.util.LinkedList;

public class AsyncWireMUXMgr implements Runnable {
    private static Logger sLog = Logger.getLogger(AsyncWireMUXMgr.class);
    private static S18 s18 = S18.get(AsyncWireMUXMgr.class);

    private LinkedList mToWatch = new LinkedList();
    private LinkedList mNewWires = new LinkedList();
    /**
     * Starts with no permits. While nothing is watched, the loop waits on it for LOOPTIME ms and
     * stops only if a permit is obtained.
     */
    private Semaphore mWaitLock = new Semaphore(0);

    public synchronized static AsyncWireMUXMgr get() {
        if (sSingleton == null)
            sSingleton = new AsyncWireMUXMgr();
        return sSingleton;
    }

    private AsyncWireMUXMgr() {
        start();
    }

    public void run() {
        if (sLog.isDebugEnabled())
            sLog.debug("MUX mgr started");

        while (true) {
            synchronized (mNewWires) {
                mToWatch.addAll(mNewWires);
                mNewWires.clear();
            }
            if (!mToWatch.isEmpty()) {
                for (Iterator it = mToWatch.iterator(); it.hasNext();) {
                    AsyncWireMUX w = (AsyncWireMUX) it.next();
                    // Every wire except the last is polled with a 1 ms timeout and the last with
                    // 10 ms. For example, with three pending wires one pass blocks for about
                    // 1+1+10 = 12 ms.
                    int sleeptime = it.hasNext() ? 1 : LOOPTIME;
                    if (w.tryRead(sleeptime))
                        it.remove();
                }
            } else {
                try {
                    boolean shouldStop = mWaitLock.attempt(LOOPTIME);
                    if (shouldStop) {
                        if (sLog.isDebugEnabled())
                            sLog.debug("MUX mgr stopped");
                        break;
                    }
                } catch (InterruptedException ex) {
                    sLog.warn("Received interrupt", ex);
                }
            }
        }
    }

    private void start() {
        if (sLog.isDebugEnabled())
            sLog.debug("Starting MUX mgr");

        new Thread(this, "JMS AsyncWire MUX mgr").start();
    }

    public void register(AsyncWireMUX wire) {
        // Called from arm while the wire's lock is held. A 1 ms poll that already resolves the
        // wire keeps it off the watch list.
        boolean doneAlready = wire.tryRead(NOTIMEOUT);

        if (!doneAlready) {
            synchronized (mNewWires) {
                mNewWires.add(wire);
            }
        }
    }
    private static AsyncWireMUXMgr sSingleton;
    private static final int NOTIMEOUT = 1;
    private static final int LOOPTIME = 10;
   
}
