/*
 * Tests the Chunky throttle on a host started with a loaded config and two fake players whose
 * incoming messages are collected in lists. Before each test, the throttle's own state and
 * Chunky's running and paused tasks are cleared, and one "overworld" task is started. Tests then
 * drive the throttle either through whole host ticks or by calling its overload and periodic
 * callbacks directly with hand-made snapshots. They check auto-pausing and resuming, the ask-mode
 * warning with its two clickable commands, muting by continue, and dropping a world that keeps
 * failing to resume.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.bravivia.disconnectum.optimization.api.DisconnectumApi;
import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.throttle.ChunkyThrottle;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.popcraft.chunky.Chunky;
import org.popcraft.chunky.ChunkyProvider;

class ChunkyThrottleTest {
    private static final Chunky CHUNKY = ChunkyProvider.get();
    /**
     * Each fake player is built with this list's add as its message callback, so the list's size
     * counts the warnings that player received.
     */
    private static final List<Component> ALEX = new ArrayList<>();
    private static final List<Component> SAM = new ArrayList<>();
    private static ChunkyThrottle throttle;

    @BeforeAll
    static void start() {
        TestHost.start(true);
        // The cast assumes the first throttle listed after start is the Chunky one.
        throttle = (ChunkyThrottle) DisconnectumApi.getThrottles().iterator().next();
        TestHost.SERVER.getPlayerList().getPlayers().add(new ServerPlayer(new GameProfile(UUID.randomUUID(), "Alex"), ALEX::add));
        TestHost.SERVER.getPlayerList().getPlayers().add(new ServerPlayer(new GameProfile(UUID.randomUUID(), "Sam"), SAM::add));
    }

    @BeforeEach
    void oneRunningTask() {
        // The stop callback clears the throttle's own state before Chunky's maps are emptied, so
        // no held world or mute from an earlier test carries over.
        throttle.onServerStopped();
        CHUNKY.getGenerationTasks().clear();
        CHUNKY.getPausedTasks().clear();
        CHUNKY.getApi().startTask("overworld");
        ALEX.clear();
        SAM.clear();
    }

    @Test
    void autoPausesOnOverloadAndContinuesOnRecovery() {
        // With fastOverload, the 100 ms tick reaches the 100 ms spike threshold. The next calm
        // tick recovers because recoveryTicks is 1, and AUTO makes the throttle pause and resume
        // on those transitions.
        Map<String, Object> values = new HashMap<>(TestHost.fastOverload());
        values.put("chunky.mode", "AUTO");
        TestHost.config(values);
        TestHost.tick(100);
        assertEquals(List.of("overworld"), throttle.heldWorlds());
        assertTrue(CHUNKY.getGenerationTasks().isEmpty());
        TestHost.tick(0);
        assertTrue(throttle.heldWorlds().isEmpty());
        assertTrue(CHUNKY.getGenerationTasks().containsKey("overworld"));
    }

    @Test
    void askWarnsEveryPlayerAfterWarnAfterSecondsAndNotAgainWithinWarnRepeatSeconds() {
        TestHost.config(Map.of("chunky.warnAfterSeconds", 10));
        throttle.onPeriodicTick(TestHost.SERVER, overloadedFor(9_999));
        assertTrue(ALEX.isEmpty());
        throttle.onPeriodicTick(TestHost.SERVER, overloadedFor(10_000));
        throttle.onPeriodicTick(TestHost.SERVER, overloadedFor(11_000));
        assertEquals(1, SAM.size());
        assertEquals(1, ALEX.size());

        // The warning's siblings hold the two buttons at indexes 1 and 3, each with a click event
        // that runs the matching subcommand.
        List<Component> parts = ALEX.getFirst().getSiblings();
        assertEquals("[Continue Chunky]", parts.get(1).getString());
        assertEquals("/disconnectum chunky continue", parts.get(1).getStyle().clickEvent().value());
        assertEquals("[Stop Chunky]", parts.get(3).getString());
        assertEquals("/disconnectum chunky stop", parts.get(3).getStyle().clickEvent().value());
        assertTrue(CHUNKY.getGenerationTasks().containsKey("overworld"));
    }

    @Test
    void continueMutesWarningsAndPausing() {
        TestHost.config(Map.of("chunky.warnAfterSeconds", 0));
        // Muting happens before any overload, so later periodic ticks send nothing even with
        // warnAfterSeconds 0, and even an AUTO overload begin leaves the task running.
        throttle.continueAndMute();
        throttle.onPeriodicTick(TestHost.SERVER, overloadedFor(60_000));
        assertTrue(ALEX.isEmpty());

        TestHost.config(Map.of("chunky.mode", "AUTO"));
        throttle.onOverloadBegin(TestHost.SERVER, overloadedFor(0));
        throttle.onPeriodicTick(TestHost.SERVER, overloadedFor(60_000));
        assertTrue(CHUNKY.getGenerationTasks().containsKey("overworld"));
    }

    @Test
    void aWorldThatWillNotContinueIsDroppedAfterFifteenTries() {
        // Pausing and then discarding Chunky's paused tasks leaves the world held with nothing
        // Chunky can resume, so every recovery attempt fails.
        throttle.stopRunningTasks();
        CHUNKY.getPausedTasks().clear();
        // Fourteen failed recoveries still keep the world held; the fifteenth one drops it.
        for (int attempt = 1; attempt < 15; attempt++) {
            throttle.onOverloadEnd(TestHost.SERVER, ServerLoadSnapshot.IDLE);
        }
        assertEquals(List.of("overworld"), throttle.heldWorlds());
        throttle.onOverloadEnd(TestHost.SERVER, ServerLoadSnapshot.IDLE);
        assertTrue(throttle.heldWorlds().isEmpty());
    }

    /**
     * Only the last argument, the overload age in milliseconds, changes between callers; the
     * fourth argument marks the snapshot overloaded.
     */
    private static ServerLoadSnapshot overloadedFor(long millis) {
        return new ServerLoadSnapshot(60.0, 20.0, 90.0, true, millis);
    }
}
