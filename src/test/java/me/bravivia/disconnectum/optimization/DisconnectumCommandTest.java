/*
 * Runs the disconnectum commands through the host's dispatcher and compares the reply lines each
 * one sends. Before each test, Chunky's running tasks are cleared. Tests cover the status line,
 * stop and continue, how mode and preset changes are saved and applied, and which command sources
 * may run the command at all.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.bravivia.disconnectum.optimization.config.ChunkyMode;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.popcraft.chunky.Chunky;
import org.popcraft.chunky.ChunkyProvider;

class DisconnectumCommandTest {
    /**
     * Path of the config file the host writes, read back to confirm what the commands saved.
     */
    private static Path file;

    @BeforeAll
    static void start() {
        TestHost.start(false);
        // The host is started without a config so that this call's returned path can be kept.
        file = TestHost.config(Map.of());
    }

    @BeforeEach
    void noChunkyTaskRuns() {
        ChunkyProvider.get().getGenerationTasks().clear();
    }

    @Test
    void statusReportsTheLoadAndTheHeldWorlds() {
        // A task started here is paused by stop and shown as held in status; continue then resumes
        // it so the world does not stay held for later tests.
        ChunkyProvider.get().getApi().startTask("status");
        TestHost.command("disconnectum chunky stop", 2, null);
        assertEquals(List.of("Disconnectum: tick 0.0 ms, lag 0.0 ms, peak 0.0 ms, healthy, Chunky held: status"),
                TestHost.command("disconnectum status", 2, null));
        TestHost.command("disconnectum chunky continue", 2, null);
    }

    @Test
    void stopPausesRunningTasksAndContinueResumesThem() {
        Chunky chunky = ChunkyProvider.get();
        chunky.getApi().startTask("overworld");
        // The first reply begins with the number of paused tasks, one here.
        assertTrue(TestHost.command("disconnectum chunky stop", 2, null).getFirst().startsWith("Paused 1 Chunky task(s)."));
        assertTrue(chunky.getGenerationTasks().isEmpty());

        assertEquals(List.of("Chunky keeps running. Disconnectum stays quiet for 10 minutes. Stand still to avoid loading more chunks."),
                TestHost.command("disconnectum chunky continue", 2, null));
        assertTrue(chunky.getGenerationTasks().containsKey("overworld"));
    }

    @Test
    void modeAndPresetAreSavedAndInForce() throws Exception {
        assertEquals(List.of("Chunky mode is now OFF (saved to the config file, no restart needed)."),
                TestHost.command("disconnectum chunky mode off", 2, null));
        assertEquals(ChunkyMode.OFF, DisconnectumConfig.get().chunky().mode());
        assertTrue(Files.readString(file).contains("mode = \"OFF\""));

        // The strict preset adds a second line because its Chunky limit of 4 applies only after a
        // restart; the off preset below replies with a single line.
        assertEquals(List.of("Preset 'strict' applied and saved. It takes effect immediately.",
                "Restart the game for the Chunky limit of 4 simultaneous chunks to take effect."),
                TestHost.command("disconnectum preset strict", 2, null));
        assertEquals(40.0, DisconnectumConfig.get().monitor().enterTickMillis());
        assertTrue(Files.readString(file).contains("enterTickMillis = 40.0"));
        assertEquals(1, TestHost.command("disconnectum preset off", 2, null).size());
    }

    @Test
    void onlyOperatorsAndTheSingleplayerOwnerSeeTheCommand() {
        ServerPlayer owner = new ServerPlayer(new GameProfile(UUID.randomUUID(), "Owner"), message -> { });
        ServerPlayer guest = new ServerPlayer(new GameProfile(UUID.randomUUID(), "Guest"), message -> { });
        // Making the owner's profile the singleplayer profile lets the owner run the command at
        // permission level 0.
        TestHost.SERVER.setSingleplayerProfile(owner.getGameProfile());

        // A level 1 guest cannot run the command, which shows up here as an
        // IllegalArgumentException from the dispatcher. A level 2 guest and the owner each get one
        // status reply.
        assertThrows(IllegalArgumentException.class, () -> TestHost.command("disconnectum status", 1, guest));
        assertEquals(1, TestHost.command("disconnectum status", 0, owner).size());
        assertEquals(1, TestHost.command("disconnectum status", 2, guest).size());
    }
}
