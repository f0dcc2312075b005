/*
 * Connects the shared load monitor to NeoForge server events. Each tick's Pre and Post events time
 * that tick. When the monitor reports entering or leaving overload, every registered throttle is
 * told, the change is logged if configured, and an OverloadStateChangedEvent is posted. The same
 * tick count schedules worker-thread sweeps and once-per-second throttle hooks. Server start opens
 * one startup grace window per run, and server stop clears the monitor, the counters and throttle
 * state so the next run begins fresh.
 */
package me.bravivia.disconnectum.optimization.monitor;

import me.bravivia.disconnectum.optimization.Disconnectum;
import me.bravivia.disconnectum.optimization.api.BackgroundWorkThrottle;
import me.bravivia.disconnectum.optimization.api.DisconnectumApi;
import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.api.event.OverloadStateChangedEvent;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;
import me.bravivia.disconnectum.optimization.throttle.WorkerThreadGovernor;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ServerLoadEvents {
    // Periodic throttle hooks run once per second at the normal tick rate
    private static final int PERIODIC_INTERVAL_TICKS = 20;

    /**
     * The monitor is a process-wide singleton, so its state lives beyond a single server run and
     * must be cleared in onServerStopped.
     */
    private final ServerLoadMonitor monitor = ServerLoadMonitor.INSTANCE;
    private final WorkerThreadGovernor governor = new WorkerThreadGovernor();

    /**
     * Counts only ticks that run while the mod is enabled, starting again from zero after each
     * stop. With scanIntervalTicks of 100, sweeps run at ticks 100, 200 and so on.
     */
    private long tickCounter;
    /**
     * Both the starting and started events call beginStartupGrace; this flag makes only the first
     * call in a run take effect.
     */
    private boolean startupGraceStarted;

    /**
     * Highest priority makes the start timestamp come before other Pre handlers, so their work
     * counts toward the measured tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onTickStart(ServerTickEvent.Pre event) {
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        if (!settings.enabled()) {
            return;
        }

        monitor.onTickStart(System.nanoTime(), settings.monitor());
    }

    /**
     * Lowest priority closes the measurement after other Post handlers have run.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onTickEnd(ServerTickEvent.Post event) {
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        if (!settings.enabled()) {
            return;
        }

        MinecraftServer server = event.getServer();
        ServerLoadMonitor.Transition transition = monitor.onTickEnd(System.nanoTime(), settings.monitor());
        // The monitor returns NONE on most ticks, so dispatch runs only when the overload state
        // actually changes.
        if (transition != ServerLoadMonitor.Transition.NONE) {
            dispatch(server, transition, settings);
        }

        tickCounter++;

        if (tickCounter % settings.threads().scanIntervalTicks() == 0) {
            governor.sweep(settings.threads());
        }

        if (tickCounter % PERIODIC_INTERVAL_TICKS == 0) {
            runPeriodicHooks(server);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onServerStarting(ServerStartingEvent event) {
        beginStartupGrace(event.getServer());
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // A no-op if the starting event already began the grace window. Sweeping here applies
        // thread settings once the server is up.
        beginStartupGrace(event.getServer());
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        if (settings.enabled()) {
            governor.sweep(settings.threads());
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Clearing the grace flag and the tick counter lets a later server start in the same
        // process get its own grace window and schedule.
        monitor.reset();
        startupGraceStarted = false;
        tickCounter = 0;

        for (BackgroundWorkThrottle throttle : DisconnectumApi.getThrottles()) {
            // Each throttle is wrapped on its own, so one that throws does not stop the rest from
            // being notified.
            try {
                throttle.onServerStopped();
            } catch (RuntimeException | LinkageError error) {
                Disconnectum.LOGGER.error("Throttle {} failed while the server stopped", throttle, error);
            }
        }
    }

    private void beginStartupGrace(MinecraftServer server) {
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        int graceSeconds = settings.monitor().startupGraceSeconds();
        // Skipped when the mod is disabled, when grace is zero or negative, or when grace already
        // began this run.
        if (!settings.enabled() || graceSeconds <= 0 || startupGraceStarted) {
            return;
        }

        startupGraceStarted = true;
        // The multiply is done in long, so 30 seconds becomes 30000 ms.
        ServerLoadMonitor.Transition transition = monitor.beginStartupGrace(System.nanoTime(), graceSeconds * 1000L);
        // NONE means the monitor was already overloaded, and listeners have already been told.
        if (transition != ServerLoadMonitor.Transition.NONE) {
            dispatch(server, transition, settings);
        }
    }

    private void dispatch(MinecraftServer server, ServerLoadMonitor.Transition transition,
            DisconnectumConfig.Settings settings) {
        // Callers filter out NONE, so any transition other than ENTERED_OVERLOAD here is
        // LEFT_OVERLOAD.
        boolean overloaded = transition == ServerLoadMonitor.Transition.ENTERED_OVERLOAD;
        // The monitor publishes before returning a transition, so this snapshot already reflects
        // the new state.
        ServerLoadSnapshot snapshot = monitor.snapshot();

        if (settings.logTransitions()) {
            Disconnectum.LOGGER.info(
                    "Server {} (tick {} ms, lag {} ms)",
                    overloaded ? "overloaded, holding back background work" : "recovered, releasing background work",
                    Math.round(snapshot.smoothedTickMillis()),
                    Math.round(snapshot.smoothedLagMillis()));
        }

        for (BackgroundWorkThrottle throttle : DisconnectumApi.getThrottles()) {
            try {
                if (overloaded) {
                    throttle.onOverloadBegin(server, snapshot);
                } else {
                    throttle.onOverloadEnd(server, snapshot);
                }
            } catch (RuntimeException | LinkageError error) {
                Disconnectum.LOGGER.error("Throttle {} failed", throttle, error);
            }
        }

        // Posted after the throttles have run, so event listeners see them already notified.
        NeoForge.EVENT_BUS.post(new OverloadStateChangedEvent(server, snapshot, overloaded));

        if (overloaded) {
            // Entering overload sweeps at once instead of waiting for the next scan interval.
            governor.sweep(settings.threads());
        }
    }

    private void runPeriodicHooks(MinecraftServer server) {
        // Every throttle in this round gets the same snapshot.
        ServerLoadSnapshot snapshot = monitor.snapshot();
        for (BackgroundWorkThrottle throttle : DisconnectumApi.getThrottles()) {
            try {
                throttle.onPeriodicTick(server, snapshot);
            } catch (RuntimeException | LinkageError error) {
                Disconnectum.LOGGER.error("Throttle {} failed", throttle, error);
            }
        }
    }
}
