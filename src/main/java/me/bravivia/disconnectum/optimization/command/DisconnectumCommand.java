/*
 * Builds the /disconnectum command tree: status, chunky continue, chunky stop, chunky mode <mode>
 * and preset <preset>, with one permission check on the root. Each handler does one thing: reads
 * the load monitor's snapshot, drives the shared ChunkyThrottle, or writes the config through
 * DisconnectumConfig. The integer each handler returns is the Brigadier command result: 1 for
 * success, the paused-task count for stop, and 0 for failure. Config writes that throw
 * IllegalStateException are caught and reported as "config not loaded" instead of surfacing as a
 * command error.
 */
package me.bravivia.disconnectum.optimization.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.Locale;

import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.config.ChunkyMode;
import me.bravivia.disconnectum.optimization.config.ConfigPreset;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;
import me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor;
import me.bravivia.disconnectum.optimization.throttle.ChunkyThrottle;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DisconnectumCommand {
    private DisconnectumCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ChunkyThrottle chunkyThrottle) {
        LiteralArgumentBuilder<CommandSourceStack> chunky = Commands.literal("chunky")
                .then(Commands.literal("continue").executes(context -> continueChunky(context, chunkyThrottle)))
                .then(Commands.literal("stop").executes(context -> stopChunky(context, chunkyThrottle)))
                .then(modeCommands());

        LiteralArgumentBuilder<CommandSourceStack> preset = Commands.literal("preset");
        // One literal is created per enum constant when the tree is built, so adding a preset
        // constant adds a subcommand with no other changes.
        for (ConfigPreset value : ConfigPreset.values()) {
            preset.then(Commands.literal(value.commandName())
                    .executes(context -> applyPreset(context, value)));
        }

        // A requires on the root covers every subcommand, so the handlers below never check
        // permissions themselves.
        dispatcher.register(Commands.literal("disconnectum")
                .requires(DisconnectumCommand::canUse)
                .then(Commands.literal("status").executes(context -> printStatus(context, chunkyThrottle)))
                .then(chunky)
                .then(preset));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> modeCommands() {
        LiteralArgumentBuilder<CommandSourceStack> mode = Commands.literal("mode");
        for (ChunkyMode value : ChunkyMode.values()) {
            // Lowercasing with Locale.ROOT keeps the literal independent of the JVM's default
            // locale, which could otherwise change how some letters are lowercased.
            mode.then(Commands.literal(value.name().toLowerCase(Locale.ROOT))
                    .executes(context -> setMode(context, value)));
        }
        return mode;
    }

    private static boolean canUse(CommandSourceStack source) {
        // Level 2 (gamemasters) is enough on any server.
        if (source.hasPermission(Commands.LEVEL_GAMEMASTERS)) {
            return true;
        }
        // Without that level, only the owner of a singleplayer world may use the command, even
        // when cheats are off.
        return source.getEntity() instanceof ServerPlayer player
                && source.getServer().isSingleplayerOwner(player.getGameProfile());
    }

    private static int printStatus(CommandContext<CommandSourceStack> context, ChunkyThrottle chunkyThrottle) {
        ServerLoadSnapshot snapshot = ServerLoadMonitor.INSTANCE.snapshot();
        List<String> held = chunkyThrottle.heldWorlds();
        // With no held worlds the suffix is empty, for example "Disconnectum: tick 20.0 ms, lag
        // 0.0 ms, peak 31.5 ms, healthy". If any worlds are held, ", Chunky held: a, b" is
        // appended.
        String line = String.format(Locale.ROOT,
                "Disconnectum: tick %.1f ms, lag %.1f ms, peak %.1f ms, %s%s",
                snapshot.smoothedTickMillis(),
                snapshot.smoothedLagMillis(),
                snapshot.peakTickMillis(),
                snapshot.overloaded() ? "OVERLOADED for " + snapshot.overloadedForMillis() + " ms" : "healthy",
                held.isEmpty() ? "" : ", Chunky held: " + String.join(", ", held));
        reply(context, Component.literal(line));
        return 1;
    }

    private static int continueChunky(CommandContext<CommandSourceStack> context, ChunkyThrottle chunkyThrottle) {
        // The minutes are read only to fill in the reply text; continueAndMute takes no argument.
        int minutes = DisconnectumConfig.get().chunky().ignoreMinutes();
        chunkyThrottle.continueAndMute();
        reply(context, Component.translatableWithFallback(
                "disconnectum.command.continue",
                "Chunky keeps running. Disconnectum stays quiet for %s minutes. Stand still to avoid loading more chunks.",
                minutes));
        return 1;
    }

    private static int stopChunky(CommandContext<CommandSourceStack> context, ChunkyThrottle chunkyThrottle) {
        // The paused count doubles as the command result, so stopping when nothing is running
        // returns 0.
        int paused = chunkyThrottle.stopRunningTasks();
        reply(context, Component.translatableWithFallback(
                "disconnectum.command.stop",
                "Paused %s Chunky task(s). Disconnectum continues them when the server recovers, or run /disconnectum chunky continue.",
                paused));
        return paused;
    }

    private static int setMode(CommandContext<CommandSourceStack> context, ChunkyMode mode) {
        try {
            // An IllegalStateException is taken to mean the config is not loaded yet and is turned
            // into a failure reply with result 0.
            DisconnectumConfig.setChunkyMode(mode);
        } catch (IllegalStateException exception) {
            return fail(context);
        }
        reply(context, Component.translatableWithFallback(
                "disconnectum.command.mode",
                "Chunky mode is now %s (saved to the config file, no restart needed).",
                mode.name()));
        return 1;
    }

    private static int applyPreset(CommandContext<CommandSourceStack> context, ConfigPreset preset) {
        try {
            DisconnectumConfig.applyPreset(preset);
        } catch (IllegalStateException exception) {
            return fail(context);
        }
        reply(context, Component.translatableWithFallback(
                "disconnectum.command.preset",
                "Preset '%s' applied and saved. It takes effect immediately.",
                preset.commandName()));
        // The preset has already been saved, but a positive Chunky cap only reaches Chunky through
        // the system property set at startup, so the player is also told to restart.
        if (preset.settings().chunkyMaxWorkingCount() > 0) {
            reply(context, Component.translatableWithFallback(
                    "disconnectum.command.restart",
                    "Restart the game for the Chunky limit of %s simultaneous chunks to take effect.",
                    preset.settings().chunkyMaxWorkingCount()));
        }
        return 1;
    }

    private static int fail(CommandContext<CommandSourceStack> context) {
        context.getSource().sendFailure(Component.translatableWithFallback(
                "disconnectum.command.failed",
                "The Disconnectum config is not loaded yet; try again in a moment."));
        // Returning 0 marks the command as unsuccessful to Brigadier.
        return 0;
    }

    private static void reply(CommandContext<CommandSourceStack> context, Component message) {
        // The false argument keeps the reply from being broadcast to other operators and the log,
        // so only the sender sees it.
        context.getSource().sendSuccess(() -> message, false);
    }
}
