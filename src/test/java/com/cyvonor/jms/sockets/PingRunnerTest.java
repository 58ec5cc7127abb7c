package com.cyvonor.jms.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvonor.jms.client.ConnectionImpl;
import com.cyvonor.jms.util.PingRunner;

import org.junit.Test;

public class PingRunnerTest extends StandInTestBase {

    @Test
    public void idleWiresArePingedBusyOnesSkippedAndShutdownClosesThem() throws Exception {
        Wire idle = Wire.AllocateWire(mInfo, false, "idle");
        Wire busy = Wire.AllocateWire(mInfo, false, "busy");
        PingRunner runner = new PingRunner(new ConnectionImpl.ConnectionCacheEntry("cache-key"), 0);
        runner.addSocket(idle);
        runner.addSocket(busy);
        assertTrue(runner.getName(), runner.getName().contains("cache-key"));
        // This thread holds the busy wire's lock, so the runner's zero wait fails and skips it.
        busy.acquireSynchLock();
        long busySchedule = busy.getNextPingCheckSchedule();
        long idleSchedule = idle.getNextPingCheckSchedule();
        // The pause lets the clock move on, so the idle wire's next check can be strictly later
        // than the one read before.
        Thread.sleep(5);
        runner.start();
        awaitServerLine("#1 PING 81");
        assertFalse(serverLines().contains("#2 PING"));
        assertEquals(busySchedule, busy.getNextPingCheckSchedule());
        assertTrue(idle.getNextPingCheckSchedule() > idleSchedule);

        busy.releaseSynchLock();
        awaitServerLine("#2 PING 81");

        runner.shutdown();
        runner.join(5000);
        assertFalse(runner.isAlive());
        assertEquals(0, runner.getSocketCount());
        awaitServerLine("#1 closed");
        awaitServerLine("#2 closed");
    }
}
