/*
 * Drives the overload reaction through host ticks and server lifecycle events. Two recording
 * throttles are registered beside the built-in one, and one of them throws from every callback.
 * Each test first posts ServerStoppedEvent and clears the recordings. Tests check the begin, end,
 * periodic and stop callbacks, that OverloadStateChangedEvent listeners receive the same snapshot
 * object the throttles got, that startup grace keeps the server overloaded, and that server start
 * lowers the priority of matching worker threads.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import me.bravivia.disconnectum.optimization.api.BackgroundWorkThrottle;
import me.bravivia.disconnectum.optimization.api.DisconnectumApi;
import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.api.event.OverloadStateChangedEvent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OverloadReactionTest {
    /**
     * Each entry is a throttle name and the callback it received, for example "broken begin".
     */
    private static final List<String> CALLS = new ArrayList<>();
    private static final List<ServerLoadSnapshot> SNAPSHOTS = new ArrayList<>();
    private static final List<OverloadStateChangedEvent> EVENTS = new ArrayList<>();

    @BeforeAll
    static void start() {
        TestHost.start(true);
        DisconnectumApi.registerThrottle(ResourceLocation.fromNamespaceAndPath("test", "recording"), new Recorder("recording", false));
        // The broken throttle throws from each callback, yet the tests expect both throttles'
        // calls to be recorded, so one failing throttle does not stop the others from being
        // notified.
        DisconnectumApi.registerThrottle(ResourceLocation.fromNamespaceAndPath("test", "broken"), new Recorder("broken", true));
        NeoForge.EVENT_BUS.addListener(OverloadStateChangedEvent.class, EVENTS::add);
    }

    @BeforeEach
    void stopServer() {
        // Posting the stop event resets the monitor and throttles, so every test begins idle.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(TestHost.SERVER));
        CALLS.clear();
        SNAPSHOTS.clear();
        EVENTS.clear();
    }

    @Test
    void throttlesAndListenersFollowOverloadRecoveryAndStop() {
        TestHost.config(TestHost.fastOverload());
        TestHost.tick(100);
        // The recordings are sorted because the test does not fix the order in which the two
        // throttles are called.
        assertEquals(List.of("broken begin", "recording begin"), CALLS.stream().sorted().toList());
        assertTrue(EVENTS.getFirst().isOverloaded());
        // The event carries the same snapshot object that the begin callback received.
        assertSame(SNAPSHOTS.getFirst(), EVENTS.getFirst().getSnapshot());
        assertTrue(DisconnectumApi.getLoadSnapshot().overloaded());

        CALLS.clear();
        TestHost.tick(0);
        assertEquals(List.of("broken end", "recording end"), CALLS.stream().sorted().toList());
        assertEquals(List.of(true, false), EVENTS.stream().map(OverloadStateChangedEvent::isOverloaded).toList());

        // Eighteen more calm ticks give the periodic callback a chance to fire at least once.
        for (int tick = 2; tick < 20; tick++) {
            TestHost.tick(0);
        }
        assertTrue(CALLS.contains("recording periodic"));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(TestHost.SERVER));
        assertTrue(CALLS.contains("recording stopped") && CALLS.contains("broken stopped"));
        // After the stop event, the API reports the shared IDLE snapshot again.
        assertSame(ServerLoadSnapshot.IDLE, DisconnectumApi.getLoadSnapshot());
    }

    @Test
    void startupGraceHoldsTheServerOverloaded() {
        Map<String, Object> values = new HashMap<>(TestHost.fastOverload());
        values.put("monitor.startupGraceSeconds", 1);
        TestHost.config(values);
        // Starting and started events with a one-second grace raise a single overload event, and
        // two quick calm ticks do not end the overload, even though recoveryTicks is 1.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(TestHost.SERVER));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(TestHost.SERVER));
        assertEquals(1, EVENTS.size());
        TestHost.tick(0);
        TestHost.tick(0);
        assertTrue(DisconnectumApi.isServerOverloaded());
    }

    @Test
    void serverStartLowersMatchingWorkerThreadsUnlessTheyOrTheModAreDisabled() {
        Thread worker = idleThread("Worker-Main-7");
        Thread other = idleThread("Render-1");
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(TestHost.SERVER));
        // The Worker-Main- thread drops to priority 3 while Render-1 keeps the normal priority 5.
        assertEquals(List.of(3, 5), List.of(worker.getPriority(), other.getPriority()));

        // With either the priority switch or the whole mod turned off, a new worker keeps priority
        // 5.
        for (Map<String, Object> values : List.<Map<String, Object>>of(Map.of("threads.lowerWorkerPriority", false), Map.of("enabled", false))) {
            TestHost.config(values);
            Thread later = idleThread("Worker-Main-8");
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(TestHost.SERVER));
            assertEquals(5, later.getPriority());
        }
    }

    /**
     * A parked daemon thread stays alive for the priority check without holding the JVM open.
     */
    private static Thread idleThread(String name) {
        return Thread.ofPlatform().name(name).daemon().start(LockSupport::park);
    }

    /**
     * A throttle that records each callback it receives and, when broken, throws afterwards.
     */
    private record Recorder(String name, boolean broken) implements BackgroundWorkThrottle {
        @Override
        public void onOverloadBegin(MinecraftServer server, ServerLoadSnapshot snapshot) {
            SNAPSHOTS.add(snapshot);
            record("begin");
        }

        @Override
        public void onOverloadEnd(MinecraftServer server, ServerLoadSnapshot snapshot) {
            record("end");
        }

        @Override
        public void onPeriodicTick(MinecraftServer server, ServerLoadSnapshot snapshot) {
            record("periodic");
        }

        @Override
        public void onServerStopped() {
            record("stopped");
        }

        /**
         * The call is recorded before the throw, so the broken throttle's calls show up too.
         */
        private void record(String call) {
            CALLS.add(name + " " + call);
            if (broken) {
                throw new IllegalStateException("broken throttle");
            }
        }
    }
}
