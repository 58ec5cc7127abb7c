package com.cyvonor.jms.sockets;

import com.cyvonor.jms.client.ServerConnectionInfo;
import com.cyvonor.jms.util.JMSExc;
import com.cyvonor.jms.util.Logger;
import com.cyvonor.jms.util.PingRunner;
import com.cyvonor.jms.util.S18;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.JMSException;

/**
 * One TCP socket to the message server. Every frame is written under the synch lock. With pooling,
 * a closed wire goes into a pool and is handed out again to the same host and port.
 */
public class Wire {
    private static Logger sLog = Logger.getLogger(Wire.class);
    private static S18 s18 = S18.get(Wire.class);

    // Read timeout of each close drain, so a silent server can't hang a close.
    static final int DRAIN_TIMEOUT = 5000;

    // Idle pooled wires.
    private static LinkedList sPool = new LinkedList();

    private Socket mSocket;
    private ServerConnectionInfo mServerConnectionInfo;
    private boolean mPooling;
    private String mDbgLabel;
    private PushbackInputStream mRawIn;
    private LoggedDataInputStream mIn;
    private LoggedDataOutputStream mOut;
    private ReentrantLock mSynchLock = new ReentrantLock();
    private volatile long mTimestamp;
    private volatile boolean mInCache = false;
    // True once a pooled close has read the server's CLOSE frame; only such a wire is pooled.
    private boolean mDrained = false;

    /**
     * The socket is created unconnected so the catch below can always close it. Any IOException
     * becomes a JMSException naming host:port, which callers and tests match on.
     */
    private Wire(ServerConnectionInfo info, boolean pooling, String dbgLabel) throws JMSException {
        mServerConnectionInfo = info;
        mPooling = pooling;
        mDbgLabel = dbgLabel;
        try {
            mSocket = new Socket();
            // No connect timeout is passed, so this waits as long as the system's connect allows.
            mSocket.connect(new InetSocketAddress(info.getHost(), info.getPort()));
            // mIn reads through this same pushback stream that getRawIn returns, so bytes taken
            // raw are gone from mIn too.
            mRawIn = new PushbackInputStream(mSocket.getInputStream());
            mIn = new LoggedDataInputStream(mRawIn, sLog);
            // Output is buffered: a frame reaches the socket only when the stream is flushed.
            mOut = new LoggedDataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()), sLog);
        } catch (IOException ex) {
            // Closes the half-made socket so a failed connect holds no descriptor.
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            String msg = s18.msg("x", "Could not connect to {0}:{1}: {2}", info.getHost(), Integer.toString(info.getPort()), ex);
            throw JMSExc.exc(msg, ex);
        }
        // A new wire counts as just used, so isExpired stays false for one PING_INTERVAL.
        setTimestamp(System.currentTimeMillis());
        if (sLog.isDebugEnabled())
            sLog.debug("Wire " + mDbgLabel + " connected to " + info.getHost() + ":" + info.getPort());
    }

    /**
     * With pooling, hands out an idle pooled wire to the same host and port if there is one; else
     * opens a new socket.
     */
    public static Wire AllocateWire(ServerConnectionInfo info, boolean pooling, String dbgLabel) throws JMSException {
        if (pooling) {
            // Every scan, add and remove of the pool holds this lock.
            synchronized (sPool) {
                for (Iterator it = sPool.iterator(); it.hasNext();) {
                    Wire w = (Wire) it.next();
                    if (w.mServerConnectionInfo.getHost().equals(info.getHost())
                            && w.mServerConnectionInfo.getPort() == info.getPort()) {
                        // Removed under the lock, so two callers never get the same wire.
                        it.remove();
                        w.mInCache = false;
                        w.mDbgLabel = dbgLabel;
                        if (sLog.isDebugEnabled())
                            sLog.debug("Wire " + dbgLabel + " taken from the pool");
                        return w;
                    }
                }
            }
        }
        // Reached when pooling is off or no pooled wire matches; the new wire keeps the caller's
        // pooling flag.
        return new Wire(info, pooling, dbgLabel);
    }

    public InputStream getRawIn() {
        return mRawIn;
    }

    public LoggedDataInputStream getIn() {
        return mIn;
    }

    public LoggedDataOutputStream getOut() {
        return mOut;
    }

    /**
     * The socket's read timeout in ms; 0 blocks.
     */
    public void setTimeout(int millis) {
        try {
            // On failure the old timeout stays in force; the error is only logged.
            mSocket.setSoTimeout(millis);
        } catch (IOException ex) {
            if (sLog.isDebugEnabled())
                sLog.debug("Wire " + mDbgLabel + ": could not set the read timeout: " + ex, ex);
        }
    }

    /**
     * The write lock of a frame. It is re-entrant and returns true once held.
     */
    public boolean acquireSynchLock() {
        // Waits without regard to interrupts; the result is always true.
        mSynchLock.lock();
        return true;
    }

    /**
     * False on timeout or interrupt; an interrupt is kept as the thread's interrupted flag.
     */
    public boolean attemptSynchLock(long millis) {
        try {
            return mSynchLock.tryLock(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * A release by a thread that does not hold the lock does nothing, so callers may release in
     * finally whether or not the acquire succeeded.
     */
    public void releaseSynchLock() {
        if (mSynchLock.isHeldByCurrentThread()) {
            mSynchLock.unlock();
        }
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Expired once idle for PingRunner.PING_INTERVAL ms.
     */
    public boolean isExpired() {
        // For example, stamped at 1000 with an interval of 500, the wire is expired from 1500 on,
        // inclusive.
        return System.currentTimeMillis() - mTimestamp >= PingRunner.PING_INTERVAL;
    }

    public long getNextPingCheckSchedule() {
        return mTimestamp + PingRunner.PING_INTERVAL;
    }

    /**
     * A failed ping is logged and closes the wire; nothing is thrown.
     */
    public void pingServer() {
        try {
            PingIMessage ping = new PingIMessage(PingIMessage.QUERY);
            // The ping waits no longer than one interval.
            ping.setTimeout(PingRunner.PING_INTERVAL);
            ping.pushToWire(this);
            // The timestamp is renewed only after a ping succeeds.
            setTimestamp(System.currentTimeMillis());
        } catch (Exception ex) {
            sLog.warn(s18.msg("x", "Ping of wire {0} failed; the wire is closed: {1}", mDbgLabel, ex), ex);
            // Closes unpooled, so a wire whose ping failed is never handed out again.
            closeStep3DontPool();
        }
    }

    public boolean inCache() {
        return mInCache;
    }

    public boolean socketPoolingAtDestEnabled() {
        return mPooling;
    }

    /**
     * Pooled close, step 1: asks the server to close.
     */
    public void closeStep1() {
        // Cleared first, so a true left by an earlier close can't pool this wire when this close
        // fails.
        mDrained = false;
        try {
            // A failed request is only logged; the wire is then pooled only if the drain still
            // reads a CLOSE frame.
            new CloseIMessage().pushToWire(this);
        } catch (IOException ex) {
            if (sLog.isDebugEnabled())
                sLog.debug("Wire " + mDbgLabel + ": close request failed: " + ex, ex);
        }
    }

    /**
     * Pooled close, step 2: reads and drops frames up to the server's CLOSE frame.
     */
    public void closeDrain() {
        // Each read waits at most DRAIN_TIMEOUT ms; a timeout ends the drain with mDrained false.
        setTimeout(DRAIN_TIMEOUT);
        try {
            while (true) {
                // A null result is an unknown frame type whose length can't be known, so it can't
                // be skipped and the drain stops.
                IMessage msg = IMessage.getIMessageFromStream(mIn);
                if (msg == null) {
                    throw new JMSException("Unknown frame while draining");
                }
                if (msg.getType() == IMessage.CLOSE) {
                    // mDrained is set only after the CLOSE frame is ended; any exception before it
                    // leaves the wire unpoolable.
                    mIn.endChunk();
                    mDrained = true;
                    break;
                }
                // The body of any other frame is read and dropped so the next header read starts
                // on a frame.
                msg.getBytesFromStream(mIn);
                mIn.endChunk();
            }
        } catch (Exception ex) {
            if (sLog.isDebugEnabled())
                sLog.debug("Wire " + mDbgLabel + ": drain before close failed: " + ex, ex);
        }
        // Reads block again afterwards, whether or not the drain succeeded.
        setTimeout(0);
    }

    /**
     * Pooled close, step 3: puts the wire into the pool, or closes its socket if no drain read the
     * server's CLOSE frame.
     */
    public void closeStep3() {
        // An undrained wire may still hold unread frames, so it is closed rather than reused.
        if (!mDrained) {
            closeStep3DontPool();
            return;
        }
        synchronized (sPool) {
            // Set under the pool lock together with the add, so inCache always matches pool
            // membership.
            mInCache = true;
            sPool.add(this);
        }
        if (sLog.isDebugEnabled())
            sLog.debug("Wire " + mDbgLabel + " put into the pool");
    }

    /**
     * Unpooled close, step 1: shuts the output, so the server sees the end of the stream.
     */
    public void closeStep1DontPool() {
        try {
            // Sends end of stream while the input stays open for the drain.
            mSocket.shutdownOutput();
        } catch (IOException ex) {
            if (sLog.isDebugEnabled())
                sLog.debug("Wire " + mDbgLabel + ": shutdown of output failed: " + ex, ex);
        }
    }

    /**
     * Unpooled close, step 2: reads to the end of the stream.
     */
    public void closeDrainDontPool() {
        setTimeout(DRAIN_TIMEOUT);
        try {
            byte[] buf = new byte[4096];
            // Reads until end of stream (-1) or a timeout; everything read is dropped.
            while (mRawIn.read(buf) >= 0) {
            }
        } catch (IOException ex) {
            if (sLog.isDebugEnabled())
                sLog.debug("Wire " + mDbgLabel + ": drain before close failed: " + ex, ex);
        }
    }

    /**
     * Unpooled close, step 3: closes the socket.
     */
    public void closeStep3DontPool() {
        // Also takes the wire out of the pool if it sits there, for example when a failed ping
        // closes it.
        synchronized (sPool) {
            sPool.remove(this);
            mInCache = false;
        }
        try {
            mSocket.close();
        } catch (IOException ex) {
            if (sLog.isDebugEnabled())
                sLog.debug("Wire " + mDbgLabel + ": close failed: " + ex, ex);
        }
        if (sLog.isDebugEnabled())
            sLog.debug("Wire " + mDbgLabel + " closed");
    }

    /**
     * Pools only when both the caller and this wire allow it. Each branch must run its steps in
     * order: request, drain, then pool or close.
     */
    public void close(boolean poolingOn) {
        if (poolingOn && mPooling) {
            closeStep1();
            closeDrain();
            closeStep3();
        } else {
            closeStep1DontPool();
            closeDrainDontPool();
            closeStep3DontPool();
        }
    }
}
