/*
 * Keeps Chunky's world generation from adding load while the server is overloaded, driven by the
 * BackgroundWorkThrottle load callbacks. In AUTO mode, running tasks are paused through a lazily
 * built ChunkyBridge and their worlds are recorded in heldWorlds. In the other modes except OFF,
 * players are warned instead and answer through continueAndMute or stopRunningTasks. Held worlds
 * are resumed when an overload ends, when a periodic tick sees no overload, or while a mute is
 * active.
 */
package me.bravivia.disconnectum.optimization.throttle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.bravivia.disconnectum.optimization.Disconnectum;
import me.bravivia.disconnectum.optimization.api.BackgroundWorkThrottle;
import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.config.ChunkyMode;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class ChunkyThrottle implements BackgroundWorkThrottle {

    private static final String CHUNKY_MOD_ID = "chunky";
    /** Failed resume attempts after which a held world is dropped. */
    private static final int MAX_RESUME_ATTEMPTS = 15;

    /**
     * Maps each paused world to its number of failed resume attempts, which starts at 0 when the
     * world is paused.
     */
    private final Map<String, Integer> heldWorlds = new ConcurrentHashMap<>();
    private ChunkyBridge bridge;
    private boolean bridgeFailed;
    private boolean muted;
    /**
     * A deadline on the System.nanoTime clock, compared by subtraction so the check stays correct
     * if the counter wraps around.
     */
    private long mutedUntilNanos;
    private boolean warned;
    private long nextWarningNanos;

    @Override
    public void onOverloadBegin(MinecraftServer server, ServerLoadSnapshot snapshot) {
        if (DisconnectumConfig.get().chunky().mode() == ChunkyMode.AUTO && !isMuted()) {
            pauseRunningTasks();
        }
    }

    @Override
    public void onOverloadEnd(MinecraftServer server, ServerLoadSnapshot snapshot) {
        // Clearing the flag lets the next overload warn as soon as warnAfterSeconds is reached,
        // without waiting for the repeat interval.
        warned = false;
        resumeHeldTasks();
    }

    @Override
    public void onPeriodicTick(MinecraftServer server, ServerLoadSnapshot snapshot) {
        ChunkyMode mode = DisconnectumConfig.get().chunky().mode();
        if (mode == ChunkyMode.OFF) {
            return;
        }
        // While muted, nothing we paused should stay paused.
        if (isMuted() && !heldWorlds.isEmpty()) {
            resumeHeldTasks();
        }
        if (!snapshot.overloaded()) {
            // Not overloaded; do not leave Chunky paused.
            if (!heldWorlds.isEmpty()) {
                resumeHeldTasks();
            }
            return;
        }
        if (mode == ChunkyMode.AUTO) {
            if (!isMuted()) {
                pauseRunningTasks();
            }
            return;
        }
        // Reached only in a mode other than OFF and AUTO, while the server is overloaded.
        warnIfChunkyIsRunning(server, snapshot);
    }

    @Override
    public void onServerStopped() {
        heldWorlds.clear();
        muted = false;
        warned = false;
    }

    public int continueAndMute() {
        muted = true;
        // ignoreMinutes is scaled to nanoseconds in long arithmetic, so 5 minutes adds
        // 300_000_000_000 ns.
        mutedUntilNanos = System.nanoTime()
            + DisconnectumConfig.get().chunky().ignoreMinutes() * 60_000_000_000L;
        int before = heldWorlds.size();
        resumeHeldTasks();
        // Counts the worlds that left the held set, including ones dropped at the retry limit. For
        // example, 3 held worlds with 2 resumed and 1 failing for the 15th time return 3.
        return before - heldWorlds.size();
    }

    public int stopRunningTasks() {
        // An explicit stop ends any active mute.
        muted = false;
        return pauseRunningTasks();
    }

    public List<String> heldWorlds() {
        return List.copyOf(heldWorlds.keySet());
    }

    private boolean isMuted() {
        if (muted && System.nanoTime() - mutedUntilNanos >= 0L) {
            muted = false;
        }
        return muted;
    }

    private void warnIfChunkyIsRunning(MinecraftServer server, ServerLoadSnapshot snapshot) {
        DisconnectumConfig.Chunky config = DisconnectumConfig.get().chunky();
        long now = System.nanoTime();
        // Warns only after the overload has lasted warnAfterSeconds and while not muted. A setting
        // of 10 needs overloadedForMillis of at least 10000. After a first warning, it also waits
        // until nextWarningNanos has passed.
        if (snapshot.overloadedForMillis() < config.warnAfterSeconds() * 1000L
            || isMuted()
            || (warned && now - nextWarningNanos < 0L)) {
            return;
        }
        ChunkyBridge chunky = bridge();
        if (chunky == null || chunky.runningWorlds().isEmpty()) {
            return;
        }
        warned = true;
        nextWarningNanos = now + config.warnRepeatSeconds() * 1_000_000_000L;
        ChunkyWarning.broadcast(server, snapshot, config.ignoreMinutes());
    }

    private int pauseRunningTasks() {
        ChunkyBridge chunky = bridge();
        if (chunky == null) {
            return 0;
        }
        int paused = 0;
        for (String world : chunky.runningWorlds()) {
            if (chunky.pause(world)) {
                paused++;
                // putIfAbsent keeps the failure count of a world that is already held and logs
                // only its first pause. The return value still counts every successful pause in
                // this call.
                if (heldWorlds.putIfAbsent(world, 0) == null) {
                    Disconnectum.LOGGER.info("Paused Chunky task for {} while the server catches up", world);
                }
            }
        }
        return paused;
    }

    private void resumeHeldTasks() {
        ChunkyBridge chunky = bridge();
        if (chunky == null) {
            // With the API unusable nothing will ever resume them; do not keep retrying forever.
            heldWorlds.clear();
            return;
        }
        // Loops over a copy of the keys because entries are removed inside the loop.
        for (String world : new ArrayList<>(heldWorlds.keySet())) {
            if (chunky.resume(world)) {
                heldWorlds.remove(world);
                Disconnectum.LOGGER.info("Continued Chunky task for {}", world);
                continue;
            }
            // merge adds one failure per call, so the first failure turns 0 into 1. At
            // MAX_RESUME_ATTEMPTS the world is dropped and left for a manual continue.
            int attempts = heldWorlds.merge(world, 1, Integer::sum);
            if (attempts >= MAX_RESUME_ATTEMPTS) {
                heldWorlds.remove(world);
                Disconnectum.LOGGER.warn("Gave up continuing Chunky task for {}; use /chunky continue", world);
            }
        }
    }

    private ChunkyBridge bridge() {
        // The bridge is built at most once. bridgeFailed stops further attempts once Chunky is
        // found absent or its API cannot be resolved, and from then on callers get null.
        if (bridge == null && !bridgeFailed) {
            if (!ModList.get().isLoaded(CHUNKY_MOD_ID)) {
                bridgeFailed = true;
                return null;
            }
            try {
                bridge = ChunkyBridge.create(ChunkyThrottle.class.getClassLoader());
            } catch (ReflectiveOperationException | LinkageError exception) {
                bridgeFailed = true;
                Disconnectum.LOGGER.warn("Chunky is installed but its API could not be used; throttling disabled", exception);
            }
        }
        return bridge;
    }
}
