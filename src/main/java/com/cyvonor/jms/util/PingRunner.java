package com.cyvonor.jms.util;

import com.cyvonor.jms.client.ConnectionImpl;
import com.cyvonor.jms.sockets.Wire;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Daemon thread that pings the expired Wire sockets in its set and sleeps until the earliest
 * scheduled ping check.
 */
public class PingRunner extends Thread {
    private static Logger sLog = Logger.getLogger(PingRunner.class);
    private static S18 s18 = S18.get(PingRunner.class);

    public static int PING_INTERVAL = 0;

    // This is the list of sockets being managed.
    private Set m_sockets = Collections.synchronizedSet(new HashSet(1000));

    // If this is true, the thread is running.
    private boolean m_running = false;

    // If this is true, the thread is started and running.
    private boolean m_started = false;

    // The thread is enabled, but set to not do anything.
    private boolean mDisabled = false;

    private int mPingTimeout = PING_INTERVAL;
    private long mNextWakeupTime = PING_INTERVAL + System.currentTimeMillis();

    // A simple counter to assign a unique name for this ping thread.
    private static int RunnerNo = 0;

    // If true, the thread is in a sleep enabled block of code.
    private boolean mSleeping = false;

    // Number of this runner, used in the thread name.
    private int mRunner = 0;

    // The total number of sockets under management by all PingRunner instances.
    public static int sObjectCount = 0;

    // The number of active and cached sockets.
    private int mActiveCount = 0; // Not in cache, actively connected.

    private int mCachedCount = 0; // In cache.

    private ConnectionImpl.ConnectionCacheEntry mConnectionCacheEntry = null;

    public static int getRunnerCount() {
        return RunnerNo;
    }

    public PingRunner(ConnectionImpl.ConnectionCacheEntry cacheEntry, int pingTimeout) {
        super("JMS Ping R" + RunnerNo);
        mRunner = RunnerNo++;
        setDaemon(true);
        mConnectionCacheEntry = cacheEntry;
        mPingTimeout = pingTimeout;
        // A non-positive timeout leaves the first wakeup at PING_INTERVAL from construction.
        if (mPingTimeout > 0) {
            this.mNextWakeupTime = mPingTimeout + System.currentTimeMillis();
        }
        this.m_started = true;
        if (sLog.isDebugEnabled()) {
            sLog.debug("PingRunner started");
        }
        setName();
    }

    public synchronized void startup() {
        m_running = true;
    }

    public void shutdown() {
        Set sockets = null;
        synchronized (this.m_sockets) {
            // Sockets are closed from a copy, so the set lock is not held while each close runs.
            sockets = new HashSet(this.m_sockets);
        }
        for (Iterator it = sockets.iterator(); it.hasNext();) {
            Wire soc = (Wire) it.next();
            soc.close(false);
        }
        removeAll();
        synchronized (this) {
            m_running = false;
            try {
                m_started = false;
                // Running runner may be inside a sleep.
                if (mSleeping) {
                    // Interrupt only while sleeping, so a socket check already in progress is not
                    // cut short.
                    interrupt();
                }
            } catch (SecurityException se) {
                // Ignored; the runner stops at its next wakeup.
            }
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("PingRunner shut down");
        }
    }

    synchronized boolean isStarted() {
        return this.m_started;
    }

    public synchronized boolean running() {
        return this.m_running;
    }

    public void setName() {
        synchronized (this.m_sockets) {
            if (mConnectionCacheEntry != null) {
                // The timeout is shown in whole seconds, e.g. 30000 ms gives "30s", 1500 ms gives
                // "1s".
                setName("JMS Ping R" + mRunner + " " + mConnectionCacheEntry.getCacheKey() + " " + (mPingTimeout / 1000) + "s "
                        + getSocketInfo());
            } else {
                setName("JMS Ping R" + mRunner + " ** " + (mPingTimeout / 1000) + "s " + getSocketInfo());
            }
        }
    }

    public void addSocket(Wire socket) {
        synchronized (this.m_sockets) {
            m_sockets.add(socket);
            // sObjectCount is shared by all runners, so it is changed under the class lock.
            synchronized (PingRunner.class) {
                sObjectCount++;
            }
            setName();
        }
    }

    public void removeSocket(Wire socket) {
        synchronized (this.m_sockets) {
            m_sockets.remove(socket);
            synchronized (PingRunner.class) {
                sObjectCount--;
            }
            setName();
        }
    }

    public int getSocketCount() {
        synchronized (this.m_sockets) {
            return m_sockets.size();
        }
    }

    public static synchronized int getTotalSocketCount() {
        return sObjectCount;
    }

    public String getSocketInfo() {
        synchronized (this.m_sockets) {
            // For example, "3A 2C (5)" means 3 active, 2 cached, and 5 in the set at the last
            // check.
            return mActiveCount + "A " + mCachedCount + "C (" + m_sockets.size() + ")";
        }
    }

    private void checkSockets() {
        Set sockets = null;
        // Start with one full timeout from now; sockets that are not expired can only move the
        // wakeup earlier.
        mNextWakeupTime = mPingTimeout + System.currentTimeMillis();
        synchronized (this.m_sockets) {
            // Work on a copy so pinging does not block addSocket or removeSocket.
            sockets = new HashSet(this.m_sockets);
        }
        Iterator it = null;
        Wire soc = null;
        int activeCount = 0;
        int cachedCount = 0;
        int activePingCount = 0;
        int cachedPingCount = 0;
        long lNextPingCheckSchedule = 0;

        for (it = sockets.iterator(); it.hasNext();) {
            soc = (Wire) it.next();
            if (soc.inCache()) {
                cachedCount++;
            } else {
                activeCount++;
            }
            if (soc != null) {
                if (soc.isExpired()) {
                    try {
                        // A zero wait skips a busy socket instead of stalling the other sockets.
                        if (soc.attemptSynchLock(0L)) {
                            soc.pingServer();
                            if (soc.inCache()) {
                                cachedPingCount++;
                            } else {
                                activePingCount++;
                            }
                        } else {
                            // The socket is busy; check again as soon as possible.
                            mNextWakeupTime = System.currentTimeMillis();
                        }
                    } finally {
                        soc.releaseSynchLock();
                    }
                } else {
                    // Wake up no later than the earliest scheduled ping check.
                    lNextPingCheckSchedule = soc.getNextPingCheckSchedule();
                    mNextWakeupTime = mNextWakeupTime > lNextPingCheckSchedule ? lNextPingCheckSchedule : mNextWakeupTime;
                }
            }
        }
        // Rename only when the counts change, not on every pass.
        if (mActiveCount != activeCount || mCachedCount != cachedCount) {
            mActiveCount = activeCount;
            mCachedCount = cachedCount;
            setName();
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("PingRunner pinged " + activePingCount + " active sockets, pinged " + cachedPingCount
                    + " cached sockets - managing " + mActiveCount + " active sockets, " + mCachedCount + " cached sockets");
        }
    }

    public void removeAll() {
        synchronized (this.m_sockets) {
            // Subtract before clearing, because the shared total must drop by this set's size.
            synchronized (PingRunner.class) {
                sObjectCount -= m_sockets.size();
            }
            m_sockets.clear();
            setName();
        }
    }

    public synchronized void setSleeping(boolean sleeping) {
        this.mSleeping = sleeping;
    }

    @Override
    public void run() {
        startup();
        long sleep = 0;
        // Sleep until the next scheduled check; fall back to two seconds when
        // that time is too close or beyond the ping timeout.
        while (isStarted()) {
            try {
                sleep = mNextWakeupTime - System.currentTimeMillis();
                setSleeping(true);
                // For example, with a 30000 ms timeout, a wakeup 12000 ms away sleeps 12000 ms.
                // One 500 ms away, overdue, or over 30000 ms sleeps 2000 ms. A timeout of 0 always
                // sleeps 2000 ms.
                if (sleep > 2000L && sleep <= mPingTimeout) {
                    Thread.sleep(sleep);
                } else {
                    Thread.sleep(2000L);
                }
                setSleeping(false);
                // interrupted() also clears the flag, so the next sleep is not cut short.
                if (isStarted() && !mDisabled && !interrupted()) {
                    // If we got kicked because we are supposed to
                    // shut down, then check for this so we don't:
                    // 1. hold up the main thread trying to shut down
                    // 2. do work that is ignored because we are
                    // shutting down anyway.
                    checkSockets();
                }
                // While disabled, keep pushing the wakeup one timeout ahead so the loop idles.
                if (mDisabled) {
                    mNextWakeupTime = mPingTimeout + System.currentTimeMillis();
                }
            } catch (InterruptedException ie) {
                interrupted(); // Clear the interrupted flag.
            } finally {
                setSleeping(false);
            }
        }

        synchronized (this) {
            // Wakes one thread waiting on this runner's monitor once the loop has ended.
            notify();
        }
    }

    public void disablePingThread() {
        mDisabled = true;
    }

    public void enablePingThread() {
        mDisabled = false;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public int getPingTimeoutInterval() {
        return mPingTimeout;
    }

    public static void main(String[] args) {
    }
}
