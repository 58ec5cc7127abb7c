/*
 * Watches one wire for incoming data without a thread of its own. arm registers the wire with the
 * shared AsyncWireMUXMgr, whose single thread polls every registered wire through tryRead. arm
 * takes mAsyncLock, and tryRead releases it when data arrives, the wire closes, or a close is
 * under way. close therefore waits on that lock for any outstanding poll. The Trigger from the
 * latest arm is called from the manager thread, or from the arming thread if the first poll in
 * register already resolves the wire.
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

import javax.jms.JMSException;

public class AsyncWireMUX implements AsyncWire {
    private static Logger sLog = Logger.getLogger(AsyncWireMUX.class);
    private static S18 s18 = S18.get(AsyncWireMUX.class);
    private Wire mWire;
    private SynchronizedInt mState = new SynchronizedInt(READABLE);
    private SynchronizedBoolean mIgnoreIOErrors = new SynchronizedBoolean(false);
    private String mDbgLabel;
    /**
     * Trigger of the current arm, read by tryRead; each arm replaces it.
     */
    private Trigger mTrigger;
    /**
     * Lets tryRead give up on a poll that found nothing, so the manager drops the wire and close
     * can obtain mAsyncLock.
     */
    private volatile boolean mClosing = false;
    private AsyncWireMUXMgr mMgr;
    private Mutex mAsyncLock;
    
    
    /**
     * Constructor for AsyncWireMUX.
     * @param host
     * @param port
     * @param serverConnectionInfo
     * @param dbgLabel
     */
    public AsyncWireMUX(String host, int port, ServerConnectionInfo serverConnectionInfo,String dbgLabel)
        throws JMSException {
        mWire = Wire.AllocateWire(serverConnectionInfo,true,dbgLabel);
        mDbgLabel = dbgLabel;
        mAsyncLock = new Mutex();
    }

    /**
     * On success, mAsyncLock stays held until tryRead resolves the poll. Any JMSException here,
     * including the one from the second state check, releases the lock and is rethrown with a new
     * message.
     */
    public void arm(Trigger trigger) throws JMSException {
        if (mState.get() != READABLE) {
            String msg = s18.msg("x", "Logic fault: cannot arm async wire when state is not READABLE; state is {0}",STATES[mState.get()]);
            throw JMSExc.exc(msg, null);
        }
        
        MTTools.acquireLock(mAsyncLock);
        try {
            
            if (mState.get() != READABLE) {
                String msg = s18.msg("x", "Logic fault: cannot arm mux async wire when state is not READABLE; state is {0}",STATES[mState.get()]);
                throw JMSExc.exc(msg, null);                
            }
            
            if (sLog.isDebugEnabled())
                sLog.debug("Arming mux async wire with trigger " + trigger);
            
            mTrigger = trigger;
            // ARMED is set before register, because register may call tryRead at once, and tryRead
            // sets READABLE or CLOSED.
            mState.set(ARMED);
            AsyncWireMUXMgr.get().register(this);                        
        } catch (JMSException ex) {
            mAsyncLock.release(); 
            String msg = s18.msg("x", "Unexpected exception: arming mux async wire failed: {0}", ex);
            throw new JMSException(msg);
        }        
    }

    /**
     * Returns the out.
     * @return LoggedDataOutputStream
     */
    public  LoggedDataOutputStream getOut() {
        return mWire.getOut();
    }

    /**
     * @see com.cyvonor.jms.sockets.AsyncWire#getIn()
     */
    public LoggedDataInputStream getIn() {
        // Refused unless READABLE, because while ARMED the manager thread reads the same stream.
        if (mState.get() != READABLE)
            throw new IllegalStateException(
                "Can only access input stream if state is READABLE. State = " + STATES[mState.get()]);
        synchronized (this) {
            return mWire.getIn();
        }
    }

    public Wire getWire() {
        return mWire;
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
        // Follows the same order as the dedicated-thread wire: silence errors, run the first close
        // step, set mClosing, then wait on mAsyncLock. A pending poll releases that lock on its
        // next tryRead. A READABLE wire is drained before the final step, a CLOSED one gets only
        // the final step, and the pooled variants apply when poolingOn is set and the wire allows
        // pooling.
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
            mAsyncLock.release();
        }
    }

    /**
     * Polls with the given socket timeout in milliseconds, which is 1 or 10 from the manager. A
     * timeout arrives as InterruptedIOException and leaves the wire armed. End of stream or any
     * other error sets CLOSED and calls Trigger.closed unless close silenced errors. A byte read
     * is pushed back and Trigger.data is called. True is returned, after mAsyncLock is released,
     * whenever the wire should no longer be polled.
     */
    public boolean tryRead(int timeout) {
        boolean closed = false;
        boolean data = false;
        try {
            mWire.setTimeout(timeout);
            PushbackInputStream in = (PushbackInputStream) mWire.getRawIn();
            int b = in.read();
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
        // After a byte or a timeout, the timeout is reset to 0 so reads block without a limit
        // again. It is left unchanged on a closed wire.
        if (!closed)
            mWire.setTimeout(0);

        if (closed) {
            mState.set(CLOSED);
            if (!mIgnoreIOErrors.get())
                mTrigger.closed();
            
            mAsyncLock.release();                           
        } else if (data) {
            mState.set(READABLE);
            mTrigger.data();
            mAsyncLock.release();                
        } else if (mClosing) {
            mState.set(READABLE);
            mAsyncLock.release();
        }
        return data || closed || mClosing;
    }
    
    public void pingServer() {
        mWire.pingServer();
    }

    public void setTimestamp(long timestamp) {
        mWire.setTimestamp(timestamp);
    }        
}
