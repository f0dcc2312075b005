/*
 * Defines the mod's NeoForge config spec and publishes an immutable Settings snapshot of it, so
 * other code reads get() rather than live config values. The static initializer defines two
 * top-level switches and four sections (monitor, chunky, threads, keepAlive), builds SPEC, then
 * takes a first snapshot. The snapshot is rebuilt when a config event for this spec arrives and
 * right after applyPreset or setChunkyMode write and save values. Any code that sets a value must
 * call buildSettings afterwards, or get() keeps returning the old snapshot.
 */
package me.bravivia.disconnectum.optimization.config;

import java.util.List;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class DisconnectumConfig {

    /**
     * Declared first because static initializers run in textual order and every later definition
     * uses it.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Initialized before the static block runs, so this and LOG_TRANSITIONS sit at the top level,
     * outside every pushed section.
     */
    private static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Master switch. When false, Disconnectum does nothing at all.")
            .define("enabled", true);

    private static final ModConfigSpec.BooleanValue LOG_TRANSITIONS = BUILDER
            .comment("Log one line each time the server enters or leaves the overloaded state.")
            .define("logTransitions", true);

    /**
     * Left blank here so the static block can define them between push and pop, which places each
     * entry inside its section.
     */
    private static final ModConfigSpec.DoubleValue ENTER_TICK_MILLIS;
    private static final ModConfigSpec.DoubleValue EXIT_TICK_MILLIS;
    private static final ModConfigSpec.DoubleValue ENTER_LAG_MILLIS;
    private static final ModConfigSpec.DoubleValue EXIT_LAG_MILLIS;
    private static final ModConfigSpec.DoubleValue SMOOTHING_FACTOR;
    private static final ModConfigSpec.DoubleValue SPIKE_TICK_MILLIS;
    private static final ModConfigSpec.IntValue RECOVERY_TICKS;
    private static final ModConfigSpec.IntValue MIN_THROTTLE_MILLIS;
    private static final ModConfigSpec.IntValue LAG_SAMPLE_CAP_MILLIS;
    private static final ModConfigSpec.IntValue STARTUP_GRACE_SECONDS;

    private static final ModConfigSpec.EnumValue<ChunkyMode> CHUNKY_MODE;
    private static final ModConfigSpec.IntValue CHUNKY_WARN_AFTER_SECONDS;
    private static final ModConfigSpec.IntValue CHUNKY_WARN_REPEAT_SECONDS;
    private static final ModConfigSpec.IntValue CHUNKY_IGNORE_MINUTES;
    private static final ModConfigSpec.IntValue CHUNKY_MAX_WORKING_COUNT;

    private static final ModConfigSpec.BooleanValue THREADS_ENABLED;
    private static final ModConfigSpec.IntValue THREADS_PRIORITY;
    private static final ModConfigSpec.IntValue THREADS_SCAN_INTERVAL_TICKS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> THREADS_NAME_PREFIXES;

    private static final ModConfigSpec.BooleanValue KEEP_ALIVE_FORGIVE_OWNER;
    private static final ModConfigSpec.BooleanValue KEEP_ALIVE_FORGIVE_STALLS;
    private static final ModConfigSpec.IntValue KEEP_ALIVE_STALL_MILLIS;
    private static final ModConfigSpec.BooleanValue KEEP_ALIVE_CLIENT_FAST_REPLY;

    /**
     * Built once at the end of the static block; onConfigEvent compares against it by identity.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Volatile so a snapshot replaced on one thread is seen by other threads calling get() without
     * locking; a snapshot is replaced whole, never changed in place.
     */
    private static volatile Settings current;

    static {
        BUILDER.comment("When the server counts as overloaded. Background work is held back while it is.")
                .push("monitor");
        // The spec does not check the exit threshold against the enter one; each preset keeps exit
        // below enter, as in BALANCED's 45 and 35 ms, so that entering and leaving overload do not
        // happen at the same value.
        ENTER_TICK_MILLIS = BUILDER
                .comment("Smoothed tick duration (ms) at or above which the server counts as overloaded. 50 ms is the vanilla limit.")
                .defineInRange("enterTickMillis", 45.0, 5.0, 5000.0);
        EXIT_TICK_MILLIS = BUILDER
                .comment("Smoothed tick duration (ms) the server must drop below before it counts as recovered.")
                .defineInRange("exitTickMillis", 35.0, 1.0, 5000.0);
        ENTER_LAG_MILLIS = BUILDER
                .comment("Smoothed loop lag (ms behind schedule) at or above which the server counts as overloaded.",
                        "Catches load that happens between ticks, such as chunk work queued on the server thread.")
                .defineInRange("enterLagMillis", 15.0, 1.0, 5000.0);
        EXIT_LAG_MILLIS = BUILDER
                .comment("Smoothed loop lag (ms) the server must drop below before it counts as recovered.")
                .defineInRange("exitLagMillis", 3.0, 0.0, 5000.0);
        SMOOTHING_FACTOR = BUILDER
                .comment("Weight of the newest tick in the moving average. Lower is calmer, higher reacts faster.")
                .defineInRange("smoothingFactor", 0.1, 0.01, 1.0);
        SPIKE_TICK_MILLIS = BUILDER
                .comment("A single tick at least this long (ms) triggers overload immediately, without waiting for the average.")
                .defineInRange("spikeTickMillis", 1500.0, 100.0, 60000.0);
        // The default of 40 ticks is two seconds at 20 ticks per second.
        RECOVERY_TICKS = BUILDER
                .comment("Consecutive calm ticks required before the overload ends (20 ticks = 1 second).")
                .defineInRange("recoveryTicks", 40, 1, 2400);
        MIN_THROTTLE_MILLIS = BUILDER
                .comment("Minimum time (ms) background work stays paused once the server became overloaded.",
                        "Prevents rapid pause/resume flapping.")
                .defineInRange("minThrottleMillis", 3000, 0, 600000);
        LAG_SAMPLE_CAP_MILLIS = BUILDER
                .comment("Gaps between ticks longer than this (ms) are ignored by the lag average.",
                        "They are almost always the game being paused, not real load. Long ticks are still caught by spikeTickMillis.")
                .defineInRange("lagSampleCapMillis", 2000, 100, 60000);
        STARTUP_GRACE_SECONDS = BUILDER
                .comment("Treat the server as overloaded for this many seconds after it starts. Only useful together with",
                        "chunky.mode = AUTO, so auto-resumed Chunky tasks wait for the world to settle. 0 disables it.")
                .defineInRange("startupGraceSeconds", 0, 0, 600);
        // Every pop must match a push; an unbalanced pair would place the next section's entries
        // under the wrong path.
        BUILDER.pop();

        BUILDER.comment("Integration with the Chunky pre-generator (optional dependency).").push("chunky");
        CHUNKY_MODE = BUILDER
                .comment("ASK  = never touch Chunky by itself; show a clickable warning (continue or stop) when it runs",
                        "      while the server is overloaded.",
                        "AUTO = pause Chunky automatically while overloaded and continue it afterwards.",
                        "OFF  = leave Chunky alone.")
                .defineEnum("mode", ChunkyMode.ASK);
        CHUNKY_WARN_AFTER_SECONDS = BUILDER
                .comment("ASK mode: the server must stay overloaded this long (seconds) before the warning appears.",
                        "Keeps short hiccups, for example right after joining a world, from nagging you.")
                .defineInRange("warnAfterSeconds", 10, 0, 600);
        CHUNKY_WARN_REPEAT_SECONDS = BUILDER
                .comment("ASK mode: minimum time (seconds) between two warnings.")
                .defineInRange("warnRepeatSeconds", 90, 10, 3600);
        CHUNKY_IGNORE_MINUTES = BUILDER
                .comment("Minutes without warnings or automatic pausing after you choose 'Continue Chunky'.")
                .defineInRange("ignoreMinutes", 10, 1, 240);
        // gameRestart flags the entry as applying only after a restart, so applyPreset can change
        // the stored value without any effect in the running game.
        CHUNKY_MAX_WORKING_COUNT = BUILDER
                .comment("Maximum number of chunks Chunky requests at the same time (Chunky's own default is 50).",
                        "Applied through the 'chunky.maxWorkingCount' system property only if you have not set it yourself.",
                        "0 leaves Chunky untouched. Takes effect after a full game restart.")
                .gameRestart()
                .defineInRange("maxWorkingCount", 8, 0, 512);
        BUILDER.pop();

        BUILDER.comment("Lower the priority of background worker threads so the server and render threads win the CPU.")
                .push("threads");
        THREADS_ENABLED = BUILDER
                .comment("Enable worker thread priority lowering.")
                .define("lowerWorkerPriority", true);
        THREADS_PRIORITY = BUILDER
                .comment("Java priority given to matching threads (1 lowest, 5 normal). 3 maps to 'below normal' on Windows.",
                        "On Linux and macOS the JVM ignores Java thread priorities unless started with special flags.")
                .defineInRange("workerPriority", 3, 1, 5);
        THREADS_SCAN_INTERVAL_TICKS = BUILDER
                .comment("How often (ticks) to look for new worker threads. The pool creates and retires threads over time.")
                .defineInRange("scanIntervalTicks", 100, 20, 2400);
        // The validator rejects entries that are not strings or are blank, the supplier gives the
        // value for a newly added element, and an empty list is accepted.
        THREADS_NAME_PREFIXES = BUILDER
                .comment("Threads whose name starts with one of these prefixes are lowered. Minecraft's shared background pool",
                        "(chunk generation among other things) is called 'Worker-Main-N'; Chunky threads start with 'Chunky-'.")
                .defineListAllowEmpty("threadNamePrefixes", List.of("Worker-Main-", "Chunky-"), () -> "Worker-Main-",
                        value -> value instanceof String text && !text.isBlank());
        BUILDER.pop();

        BUILDER.comment("Protection against 'Timed out' disconnects caused by lag instead of a broken connection.")
                .push("keepAlive");
        KEEP_ALIVE_FORGIVE_OWNER = BUILDER
                .comment("Never disconnect the singleplayer owner (or LAN host) for a keep-alive timeout.",
                        "Inside one JVM there is no network, so a missed reply can only mean the game was starved of CPU or memory.")
                .define("forgiveSingleplayerOwner", true);
        KEEP_ALIVE_FORGIVE_STALLS = BUILDER
                .comment("Do not time other players out when the timeout check runs inside a server tick that has been",
                        "running for at least serverStallMillis. The server thread could not process their reply during that time.")
                .define("forgiveServerStalls", true);
        // Presets stay inside this 500 to 14000 range, from 2000 for STRICT to 5000 for RELAXED.
        KEEP_ALIVE_STALL_MILLIS = BUILDER
                .comment("How long (ms) the current server tick must have been running for the stall protection to apply.")
                .defineInRange("serverStallMillis", 3000, 500, 14000);
        KEEP_ALIVE_CLIENT_FAST_REPLY = BUILDER
                .comment("Client side, remote servers only: answer keep-alive packets straight from the network thread so a",
                        "frozen render thread cannot make the server drop you. Singleplayer is not affected.")
                .define("clientFastReply", true);
        BUILDER.pop();

        // Must follow every define call, since the spec is built from the entries defined so far.
        SPEC = BUILDER.build();
        // The spec is not loaded yet at class initialization, so read returns defaults here; this
        // makes sure get() never returns null before the first config event.
        current = buildSettings();
    }

    private DisconnectumConfig() {}

    /**
     * Callers should keep the returned object for a whole decision, because a later call may
     * return a newer snapshot with different values.
     */
    public static Settings get() {
        return current;
    }

    public static void onConfigEvent(ModConfigEvent event) {
        // Every mod's config events can reach this handler, so events for other specs are ignored.
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        current = buildSettings();
    }

    /**
     * Writes only the eleven values a preset covers; logTransitions, smoothing, recovery, throttle
     * and lag cap, the Chunky warning timings, thread enable, scan interval and prefixes, and the
     * keep-alive switches keep their current values.
     */
    public static void applyPreset(ConfigPreset preset) {
        ConfigPreset.Values values = preset.settings();
        ENABLED.set(values.enabled());
        ENTER_TICK_MILLIS.set(values.enterTickMillis());
        EXIT_TICK_MILLIS.set(values.exitTickMillis());
        ENTER_LAG_MILLIS.set(values.enterLagMillis());
        EXIT_LAG_MILLIS.set(values.exitLagMillis());
        SPIKE_TICK_MILLIS.set(values.spikeTickMillis());
        STARTUP_GRACE_SECONDS.set(values.startupGraceSeconds());
        CHUNKY_MODE.set(values.chunkyMode());
        CHUNKY_MAX_WORKING_COUNT.set(values.chunkyMaxWorkingCount());
        THREADS_PRIORITY.set(values.workerPriority());
        KEEP_ALIVE_STALL_MILLIS.set(values.serverStallMillis());
        // Saves to disk before the rebuild so the file and the snapshot agree.
        SPEC.save();
        // Rebuilds at once so get() shows the preset without waiting for a config event.
        current = buildSettings();
    }

    /** Switches the Chunky mode, persists it and refreshes {@link #get()} at once. */
    public static void setChunkyMode(ChunkyMode mode) {
        CHUNKY_MODE.set(mode);
        SPEC.save();
        current = buildSettings();
    }

    /**
     * Copies every config value into the immutable {@link Settings} snapshot.
     */
    private static Settings buildSettings() {
        // Arguments must follow the Monitor record's component order, as all values are
        // positional.
        Monitor monitor = new Monitor(
                read(ENTER_TICK_MILLIS),
                read(EXIT_TICK_MILLIS),
                read(ENTER_LAG_MILLIS),
                read(EXIT_LAG_MILLIS),
                read(SMOOTHING_FACTOR),
                read(SPIKE_TICK_MILLIS),
                read(RECOVERY_TICKS),
                read(MIN_THROTTLE_MILLIS),
                read(LAG_SAMPLE_CAP_MILLIS),
                read(STARTUP_GRACE_SECONDS));
        Chunky chunky = new Chunky(
                read(CHUNKY_MODE),
                read(CHUNKY_WARN_AFTER_SECONDS),
                read(CHUNKY_WARN_REPEAT_SECONDS),
                read(CHUNKY_IGNORE_MINUTES),
                read(CHUNKY_MAX_WORKING_COUNT));
        Threads threads = new Threads(
                read(THREADS_ENABLED),
                read(THREADS_PRIORITY),
                read(THREADS_SCAN_INTERVAL_TICKS),
                List.copyOf(read(THREADS_NAME_PREFIXES)));
        KeepAlive keepAlive = new KeepAlive(
                read(KEEP_ALIVE_FORGIVE_OWNER),
                read(KEEP_ALIVE_FORGIVE_STALLS),
                read(KEEP_ALIVE_STALL_MILLIS),
                read(KEEP_ALIVE_CLIENT_FAST_REPLY));
        // The master switch and logTransitions are kept at the top of Settings, next to the four
        // section records.
        return new Settings(read(ENABLED), read(LOG_TRANSITIONS), monitor, chunky, threads, keepAlive);
    }

    /**
     * Returns the configured value once the spec is loaded, otherwise the spec's default.
     */
    private static <T> T read(ModConfigSpec.ConfigValue<T> value) {
        // isLoaded is false during static initialization and until the file is read; reading get()
        // on an unloaded spec would throw, so the default is used.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Immutable snapshot of the whole config, rebuilt whole by buildSettings; fields hold the
     * values as read, in the units their names give.
     */
    public record Settings(
            boolean enabled,
            boolean logTransitions,
            Monitor monitor,
            Chunky chunky,
            Threads threads,
            KeepAlive keepAlive) {
    }

    /**
     * Times are in milliseconds unless the name says ticks or seconds; enter and exit pairs form
     * the overload thresholds.
     */
    public record Monitor(
            double enterTickMillis,
            double exitTickMillis,
            double enterLagMillis,
            double exitLagMillis,
            double smoothingFactor,
            double spikeTickMillis,
            int recoveryTicks,
            int minThrottleMillis,
            int lagSampleCapMillis,
            int startupGraceSeconds) {
    }

    /**
     * warnAfterSeconds and warnRepeatSeconds are in seconds, ignoreMinutes in minutes;
     * maxWorkingCount 0 means Chunky is not touched.
     */
    public record Chunky(
            ChunkyMode mode,
            int warnAfterSeconds,
            int warnRepeatSeconds,
            int ignoreMinutes,
            int maxWorkingCount) {
    }

    /**
     * workerPriority is a Java thread priority from 1 to 5; namePrefixes is never null and may be
     * empty.
     */
    public record Threads(
            boolean enabled,
            int workerPriority,
            int scanIntervalTicks,
            List<String> namePrefixes) {
    }

    /**
     * serverStallMillis is the minimum running time of the current tick before the stall rule
     * applies.
     */
    public record KeepAlive(
            boolean forgiveSingleplayerOwner,
            boolean forgiveServerStalls,
            int serverStallMillis,
            boolean clientFastReply) {
    }
}
