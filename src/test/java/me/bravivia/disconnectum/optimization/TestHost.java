/*
 * Stands up the mod against test doubles of the server, mod bus and mod container. start builds
 * the mod, collects its commands into a private dispatcher and, if asked, loads a default config.
 * config rewrites a single temporary file with just the given keys, posting Loading the first time
 * and Reloading afterwards. command and tick drive the dispatcher and the game bus; tick sleeps
 * for real so the monitor measures a tick of about workMillis.
 */
package me.bravivia.disconnectum.optimization;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Joins the mod as NeoForge does, once per test JVM (each test class runs in a fresh one). */
final class TestHost {
    static final MinecraftServer SERVER = new MinecraftServer();
    static final IEventBus MOD_BUS = BusBuilder.builder().build();
    static final ModContainer CONTAINER = new ModContainer(Disconnectum.MOD_ID);
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static Path file;

    private TestHost() {
    }

    static void start(boolean loadConfig) {
        // Chunky is added to the mod list before the mod is built, so the mod treats Chunky as
        // present and the tests find a ChunkyThrottle registered.
        ModList.get().add("chunky");
        new Disconnectum(MOD_BUS, CONTAINER);
        // Posting this event fills DISPATCHER with the mod's commands, which command relies on.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
        if (loadConfig) {
            config(Map.of());
        }
    }

    /** Writes a config file of these values, the rest left out, and loads it (later: reloads). */
    static Path config(Map<String, Object> values) {
        ModConfig config = CONTAINER.getConfigs().getFirst();
        try {
            // The first call creates the temporary directory; later calls reuse the same path and
            // count as a reload.
            boolean reload = file != null;
            if (!reload) {
                file = Files.createTempDirectory("disconnectum").resolve(config.getFileName());
            }
            // The old file is deleted so keys from an earlier call do not linger; loading the spec
            // writes the missing keys back with defaults.
            Files.deleteIfExists(file);
            CommentedFileConfig written = CommentedFileConfig.builder(file).sync().build();
            values.forEach(written::set);
            written.save();
            config.getSpec().load(file);
            // Loading and Reloading are the events the mod listens for to rebuild its settings.
            MOD_BUS.post(reload ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
            return file;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Settings under which one 100 ms tick overloads the server and the next calm tick recovers it. */
    static Map<String, Object> fastOverload() {
        // A 100 ms spike threshold with smoothing 1.0 makes tick(100) enter overload, and one
        // recovery tick with no minimum lets the next calm tick leave. The 100 ms lag cap means
        // the start gap that follows a 100 ms sleep exceeds the cap in practice and adds no lag
        // that could hold the overload.
        return Map.of("monitor.spikeTickMillis", 100.0, "monitor.smoothingFactor", 1.0, "monitor.recoveryTicks", 1,
                "monitor.minThrottleMillis", 0, "monitor.lagSampleCapMillis", 100);
    }

    static List<String> command(String input, int permissionLevel, Entity entity) {
        List<String> replies = new ArrayList<>();
        // Each reply is kept as plain text, while the permission level and entity decide whether
        // the command is visible to the source.
        DISPATCHER.execute(input, new CommandSourceStack(reply -> replies.add(reply.getString()), permissionLevel, entity, SERVER));
        return replies;
    }

    static void tick(long workMillis) {
        // The sleep between Pre and Post is the tick's work time as the monitor sees it; an
        // interruption is rethrown unchecked.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(SERVER));
        try {
            Thread.sleep(workMillis);
        } catch (InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(SERVER));
    }
}
