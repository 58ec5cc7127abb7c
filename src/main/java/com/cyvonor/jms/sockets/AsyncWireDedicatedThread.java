/*
 * Watches one wire for incoming data with a background daemon thread. arm first polls the socket
 * with a 1 ms timeout, and if that finds a byte or end of stream the Trigger fires at once.
 * Otherwise the state becomes ARMED and the background thread blocks reading until data, end of
 * stream or mClosing. That thread is created by the first arm that has to wait and is woken by
 * releasing mActivator. mAsyncLock is held from arm until the read is resolved, so close waits for
 * any pending read before tearing the wire down. The byte read to detect data is pushed back, so
 * getIn still sees the whole message.
 */
package com.cyvonor.jms.sockets;

import com.cyvonor.jms.client.ServerConnectionInfo;
import com.cyvonor.jms.concurrent.Mutex;
import com.cyvonor.jms.concurrent.SynchronizedBoolean;
import com.cyvonor.jms.concurrent.SynchronizedInt;
import com.cyvonor.jms.util.JMSExc;
import com.cyvonor.jms.util.Logger;
import com.cyvonor.jms.util.MTTools;
import com.cyvonor.jms.util.S18;

import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.SocketTimeoutException;

import javax.jms.JMSException;

public class AsyncWireDedicatedThread implements AsyncWire {
    private static Logger sLog = Logger.getLogger(AsyncWireDedicatedThread.class);
    private static S18 s18 = S18.get(AsyncWireDedicatedThread.class);
    private Wire mWire;
    /**
     * Holds READABLE, ARMED or CLOSED. getIn requires READABLE, and ARMED means a read is pending
     * for a trigger.
     */
    private SynchronizedInt mState = new SynchronizedInt(READABLE);
    /**
     * close sets this so that read failures caused by the shutdown are neither logged nor reported
     * through Trigger.closed.
     */
    private SynchronizedBoolean mIgnoreIOErrors = new SynchronizedBoolean(false);
    private String mDbgLabel;
    /**
     * The background read loop checks this between 1 second timeouts, so close can end a blocked
     * wait.
     */
    private volatile boolean mClosing = false;
    /**
     * Held from arm until the armed read resolves. close acquires it, so it cannot tear down the
     * wire while a read is outstanding.
     */
    private Mutex mAsyncLock;

    /**
     * Constructor for AsyncWireDedicatedThread.
     * @param serverConnectionInfo
     * @param dbgLabel
     */
    public AsyncWireDedicatedThread(
        ServerConnectionInfo serverConnectionInfo,
        String dbgLabel)
        throws JMSException {
        mWire = Wire.AllocateWire(serverConnectionInfo, true, dbgLabel);
        mDbgLabel = dbgLabel;
        mAsyncLock = new Mutex();
    }

    /**
     * Runs on the background thread under the object monitor. It loops on single-byte reads with a
     * 1000 ms socket timeout, using each timeout as a chance to check mClosing. End of stream or
     * any exception marks the wire CLOSED. A byte read is pushed back and the trigger gets data.
     * Leaving the loop through mClosing returns to READABLE without any callback.
     */
    private synchronized void triggerRead(Trigger t) {
        if (mState.get() != ARMED)
            sLog.fatal("LOGIC FAULT 1: state = " + STATES[mState.get()] + " by trigger read");

        if (sLog.isDebugEnabled())
            sLog.debug("Async wire waiting for bytes to come in");
        boolean closed = false;
        try {
            PushbackInputStream in = (PushbackInputStream) mWire.getRawIn();
            int b = 0;

            // Tells a real byte apart from leaving the loop because of mClosing. In that case b is
            // still 0 and must not be pushed back.
            boolean readInt = false;
            mWire.setTimeout(1000);
            while (!mClosing) {
                try {
                    b = in.read();
                    readInt = true;
                    mWire.setTimestamp(System.currentTimeMillis());
                    break;  // if we got this far then break out of the loop
                } catch (SocketTimeoutException ex) {
                    // go back to the top and try again
                }

            }
            // Timeout 0 makes reads on the wire block without a limit again.
            mWire.setTimeout(0);
            if (b < 0)
                closed = true;
            else
                if (readInt)
                    in.unread(b);// push back the byte that was read
        } catch (Exception ex) {
            // unexpected exception. Close the wire as if an IOExpception occurred
            // rather than leaving consumers waiting indefinitely.
            if (!mIgnoreIOErrors.get()) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug(
                        "An I/O error occurred on an async read connection. " +
                            "The connection will be closed; any consumers depending on this connection will receive errors. " +
                            "Error info: " + ex,
                        ex);
                }
            }
            closed = true;
        }

        // Notify
        if (closed) {
            mState.set(CLOSED);
            if (!mIgnoreIOErrors.get())
                t.closed();
        } else {
            // When closing, no data callback is made. The state returns to READABLE so that close
            // takes its drain path.
            if (mClosing) {
                mState.set(READABLE);
            } else {
                mState.set(READABLE);
                t.data();
            }
        }
        if (sLog.isDebugEnabled())
            sLog.debug("Async wire done waiting; state = " + mState);
    }

    /**
     * Body of the background thread. Each isDone call handles one armed period.
     */
    private class AsyncTask implements Runnable {
        private Trigger mTrigger;
        public AsyncTask(Trigger t) {
            mTrigger = t;
        }
        /**
         * Blocks on mActivator, which arm releases after setting ARMED and close releases on
         * shutdown. The thread never releases mActivator itself, so each acquire waits for the
         * next arm or close. After handling the read, the finally block releases mAsyncLock.
         * Returns true once the state is CLOSED, which ends the thread.
         */
        public boolean isDone() {
            boolean done = false;
            try {
                MTTools.acquireLock(mActivator);
                synchronized (AsyncWireDedicatedThread.this) {
                    if (mState.get() != CLOSED) {
                        if (mState.get() != ARMED)
                            sLog.fatal(
                                "LOGIC FAULT 3: state = " + STATES[mState.get()] + "; should have been armed (isDone())");
                        triggerRead(mTrigger);
                        done = (mState.get() == CLOSED);

                        // Sanity check: triggerRead should never leave the wire armed
                        if (mState.get() == ARMED) {
                            sLog.fatal(
                                "LOGIC FAULT 4: state = " + STATES[mState.get()] + "; should not have been armed");         
                        }

                    }
                    done = mState.get() == CLOSED;
                }
            } finally {
                mAsyncLock.release();
            }

            return done;
        }
        public void run() {
            if (sLog.isDebugEnabled())
                sLog.debug("JMS AsyncWireDedicatedThread Thread started - " + mDbgLabel);
            // The loop body is empty because isDone does all the work and blocks until the next
            // wake-up.
            while (!isDone()) {
            }
            if (sLog.isDebugEnabled())
                sLog.debug("JMS AsyncWireDedicatedThread Thread exited - " + mDbgLabel);
        }
    }

    /**
     * Probe used by arm: a read with a 1 ms timeout. A timeout surfaces as InterruptedIOException,
     * which SocketTimeoutException extends, and leaves both flags false. The method then returns
     * false with mAsyncLock still held. Data or end of stream fires the trigger here and releases
     * mAsyncLock, and true tells arm that no background wait is needed.
     */
    private synchronized boolean tryRead(Trigger trigger) {
        boolean closed = false;
        boolean data = false;
        try {
            mWire.setTimeout(1);
            PushbackInputStream in = (PushbackInputStream) mWire.getRawIn();
            int b = in.read();
            mWire.setTimestamp(System.currentTimeMillis());
            if (b < 0)
                closed = true;
            else {
                in.unread(b);
                data = true;
            }
        } catch (InterruptedIOException ex) {
        } catch (Exception ex) {
            if (!mIgnoreIOErrors.get()) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug(
                        "An I/O error occurred on an async read connection. " +
                            "The connection will be closed; any consumers depending on this connection will receive errors. " +
                            "Error info: " + ex,
                        ex);
                }
            }
            closed = true;
        }
        if (!closed)
            mWire.setTimeout(0);

        if (closed) {
            mState.set(CLOSED);
            if (!mIgnoreIOErrors.get())
                trigger.closed();
            mAsyncLock.release();
        } else if (data) {
            mState.set(READABLE);
            trigger.data();
            mAsyncLock.release();
        }
        return data || closed;
    }

    /**
     * Fails at once unless the wire is READABLE, then takes mAsyncLock. If arming succeeds, the
     * lock stays held until the background read resolves. The state is checked again under the
     * monitor before it is switched to ARMED.
     */
    public void arm(Trigger trigger) throws JMSException {
        if (mState.get() != READABLE) {
            String msg =
                s18.msg(
                    "x",
                    "Logic fault: cannot arm async wire when state is not READABLE; state is {0}",
                    new Integer(mState.get()));
            throw JMSExc.exc(msg, null);
        }

        MTTools.acquireLock(mAsyncLock);

        if (!tryRead(trigger)) {
            boolean started = false;
            try {
                synchronized (this) {
                    if (mState.get() != READABLE) {
                        String msg =
                            s18.msg(
                                "x",
                                "Logic fault: cannot arm async wire when state is not READABLE; state is {0}",
                                new Integer(mState.get()));
                        throw JMSExc.exc(msg, null);
                    }
                    mState.set(ARMED);

                    if (sLog.isDebugEnabled())
                        sLog.debug("Arming async wire with trigger " + trigger);

                    // On the first arm that has to wait, the mutex is created and acquired here,
                    // so the new thread blocks in isDone until the release just below. Later arms
                    // only release it to wake the existing thread.
                    if (mActivator == null) {
                        mActivator = new Mutex();
                        MTTools.acquireLock(mActivator);
                        if (sLog.isDebugEnabled())
                            sLog.debug("Creating JMS AsyncWireDedicatedThread " + mDbgLabel);
                        // The task keeps this first trigger for the life of the thread. Later arms
                        // wake the thread but do not change which Trigger it calls.
                        Thread t = new Thread(new AsyncTask(trigger), "JMS AsyncWireDedicatedThread " + mDbgLabel);
                        // The thread is a daemon, so a thread left waiting on mActivator does not
                        // keep the JVM running.
                        t.setDaemon(true);

                        t.start();
                    }
                    started = true;
                    mActivator.release();
                }
            } catch (Exception e) {
                String msg = s18.msg("x", "Unexpected exception: arming async wire failed: {0}", e);
                throw new JMSException(msg);
            } finally {
                // If arming failed, nothing else will release mAsyncLock, so it is released here.
                if (!started)
                    mAsyncLock.release();
            }
        }

    }
    /**
     * Created by the first arm that has to wait. Null means no background thread has been started
     * yet.
     */
    private Mutex mActivator;

    /**
     * Returns the out.
     * @return LoggedDataOutputStream
     */
    public LoggedDataOutputStream getOut() {
        return mWire.getOut();
    }

    /**
     * @see com.cyvonor.jms.sockets.AsyncWire#getIn()
     */
    public LoggedDataInputStream getIn() {
        // Reading is refused unless READABLE, because while ARMED the background thread reads the
        // same stream.
        if (mState.get() != READABLE) {
            throw new IllegalStateException(
                "Can only access input stream if state is READABLE. State = " + mState);
        }
        synchronized (this) {
            return mWire.getIn();
        }
    }

    /**
     * @see com.cyvonor.jms.sockets.AsyncWire#isReadable()
     */
    public boolean isReadable() {
        return mState.get() == READABLE;
    }

    /**
     * @see com.cyvonor.jms.sockets.AsyncWire#close(boolean)
     */
    public void close(boolean poolingOn) {
        // Steps run in this order: errors are silenced, the wire's first close step runs, and
        // mClosing lets the background loop stop within about a second. Only then is mAsyncLock
        // awaited. Once it is held, a READABLE wire is drained before the final step, a CLOSED one
        // gets only the final step, and any other state raises IllegalStateException. The pooled
        // variants are used when poolingOn is set and the wire allows socket pooling at the
        // destination.
        mIgnoreIOErrors.set(true);

        if (poolingOn && mWire.socketPoolingAtDestEnabled()) {
            mWire.closeStep1();
        } else {
            mWire.closeStep1DontPool();
        }
        mClosing = true;
        MTTools.acquireLock(mAsyncLock);
        synchronized (this) {
            switch (mState.get()) {
                case READABLE :
                    if (poolingOn && mWire.socketPoolingAtDestEnabled()) {
                        mWire.closeDrain();
                        mWire.closeStep3();
                    } else {
                        mWire.closeDrainDontPool();
                        mWire.closeStep3DontPool();
                    }
                    break;
                case CLOSED :
                    if (poolingOn && mWire.socketPoolingAtDestEnabled()) {
                        mWire.closeStep3();
                    } else {
                        mWire.closeStep3DontPool();
                    }
                    break;
                default :
                    throw new IllegalStateException("mState == " + STATES[mState.get()]);
            }
            mState.set(CLOSED);
            // Wakes the background thread so that its isDone sees CLOSED and the thread ends.
            if (mActivator != null) {
                mActivator.release();
            }
            mAsyncLock.release();
        }
    }

    public void pingServer() {
        mWire.pingServer();
    }

    public void setTimestamp(long timestamp) {
        mWire.setTimestamp(timestamp);
    }

    public Wire getWire() {
        return mWire;
    }

}
