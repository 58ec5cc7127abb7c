package com.cyvonor.jms.sockets;

import static org.junit.Assert.assertTrue;

import com.cyvonor.jms.client.ServerConnectionInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import server.MessageServer;

/**
 * Starts the stand-in message server on 127.0.0.1 at a free port before each test, and stops it
 * after.
 */
public abstract class StandInTestBase {
    protected MessageServer mServer;
    protected ServerConnectionInfo mInfo;
    /**
     * ByteArrayOutputStream is synchronized, so server threads can print while the test reads.
     */
    private ByteArrayOutputStream mServerLines = new ByteArrayOutputStream();

    @Before
    public void startStandIn() throws Exception {
        // Port 0 takes a free port. autoflush sends each line to the buffer as soon as it is
        // printed.
        mServer = new MessageServer(0, new PrintStream(mServerLines, true));
        mServer.start();
        mInfo = new ServerConnectionInfo("127.0.0.1", mServer.getPort());
    }

    @After
    public void stopStandIn() throws Exception {
        // Closes every connection still open, so no wire outlives its test.
        mServer.stop();
    }

    /** What the stand-in has printed so far. */
    protected String serverLines() {
        return mServerLines.toString();
    }

    /** Waits up to five seconds for the stand-in to print the text. */
    protected void awaitServerLine(String text) throws InterruptedException {
        // Polls every 10 ms. On timeout the assertion shows all output so far.
        long end = System.currentTimeMillis() + 5000;
        while (!serverLines().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("stand-in printed no '" + text + "' in:\n" + serverLines(), serverLines().contains(text));
    }

    /** A trigger that counts what fired. */
    static class Recorder implements AsyncWire.Trigger {
        final Semaphore mData = new Semaphore(0);
        final Semaphore mClosed = new Semaphore(0);

        public void data() {
            mData.release();
        }

        public void closed() {
            mClosed.release();
        }

        boolean awaitData() throws InterruptedException {
            return mData.tryAcquire(5, TimeUnit.SECONDS);
        }

        boolean awaitClosed() throws InterruptedException {
            return mClosed.tryAcquire(5, TimeUnit.SECONDS);
        }
    }
}
