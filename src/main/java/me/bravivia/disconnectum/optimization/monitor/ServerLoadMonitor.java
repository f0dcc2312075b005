package me.bravivia.disconnectum.optimization.monitor;

import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.api.ServerLoadView;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;

/**
 * Estimates how loaded the server is from its own tick cadence. Call
 * {@link #onTickStart} and {@link #onTickEnd} once per tick.
 *
 * <p>Two measurements are kept, both smoothed with an exponential moving
 * average:
 *
 * <ul>
 *   <li><b>Tick time</b> – how long the tick body took. A sustained slow tick
 *       is the clearest signal that the tick thread is overworked.</li>
 *   <li><b>Lag</b> – how far the tick loop overran its 50 ms budget,
 *       measured from one tick start to the next. This catches
 *       pressure the tick timer alone can miss.</li>
 * </ul>
 *
 * <p>Overload has hysteresis: it ends only after a streak of calm ticks,
 * so throttles are not flapped on and off.
 */
public final class ServerLoadMonitor implements ServerLoadView {

    public static final ServerLoadMonitor INSTANCE = new ServerLoadMonitor();

    /**
     * 50 ms is the budget for one tick at 20 ticks per second.
     */
    private static final long TARGET_TICK_NANOS = 50_000_000L;
    private static final double NANOS_PER_MILLI = 1_000_000.0;

    /** Peak decay per tick, so the peak tracks "recent" rather than all-time worst. */
    private static final double PEAK_DECAY_PER_TICK = 0.98;

    /**
     * The snapshot is replaced as a whole record, never mutated, so readers on other threads
     * always see one consistent set of values.
     */
    private volatile ServerLoadSnapshot snapshot = ServerLoadSnapshot.IDLE;

    private boolean hasPreviousTickStart;
    private long previousTickStartNanos;
    /**
     * Only these two fields are read off the tick thread, by currentTickElapsedMillis. All other
     * state is touched only from the tick callbacks.
     */
    private volatile long tickStartNanos;
    private volatile boolean inTick;

    private double smoothedTickMillis;
    private double smoothedLagMillis;
    private double peakTickMillis;

    private boolean overloaded;
    private long overloadedSinceNanos;
    private int calmTicks;

    private boolean holdActive;
    private long holdUntilNanos;

    private ServerLoadMonitor() {}

    @Override
    public ServerLoadSnapshot snapshot() {
        return snapshot;
    }

    /**
     * Milliseconds that the tick in progress right now has been running, or
     * {@code 0} outside a tick. Lock-free and safe to read from any thread.
     */
    public double currentTickElapsedMillis() {
        if (!inTick) {
            return 0.0D;
        }

        return (System.nanoTime() - tickStartNanos) / NANOS_PER_MILLI;
    }

    public void onTickStart(long nowNanos, DisconnectumConfig.Monitor config) {
        // The first tick after start or reset has no earlier start, so it adds no lag sample.
        if (hasPreviousTickStart) {
            long loopNanos = nowNanos - previousTickStartNanos;
            // The vanilla tick loop sleeps off its budget every tick, so absolute
            // loop durations reflect nothing but the tick rate. Only the excess
            // beyond the 50 ms target is real lag, and a gap beyond the
            // configured sample cap is ignored.
            if (loopNanos <= config.lagSampleCapMillis() * 1_000_000L) {
                // Example: an 80 ms gap between tick starts gives 30 ms of lag. A 45 ms gap gives
                // 0.
                double lagMillis = Math.max(0L, loopNanos - TARGET_TICK_NANOS) / NANOS_PER_MILLI;
                smoothedLagMillis = smooth(smoothedLagMillis, lagMillis, config.smoothingFactor());
            }
        }

        hasPreviousTickStart = true;
        previousTickStartNanos = nowNanos;
        tickStartNanos = nowNanos;
        inTick = true;
    }

    public Transition onTickEnd(long nowNanos, DisconnectumConfig.Monitor config) {
        if (!inTick) {
            // A Post with no matching Pre must not affect the average
            return Transition.NONE;
        }

        // Elapsed time is taken before inTick is cleared, while tickStartNanos still belongs to
        // this tick.
        double tickMillis = (nowNanos - tickStartNanos) / NANOS_PER_MILLI;
        inTick = false;

        smoothedTickMillis = smooth(smoothedTickMillis, tickMillis, config.smoothingFactor());
        // Example: a 100 ms peak followed by a 10 ms tick becomes 98 ms. With no new highs it
        // halves in about 34 ticks.
        peakTickMillis = Math.max(peakTickMillis * PEAK_DECAY_PER_TICK, tickMillis);

        Transition transition = evaluate(
                nowNanos,
                tickMillis >= config.spikeTickMillis(),
                config);
        // Publishing after evaluate lets the snapshot carry the overloaded flag this tick just
        // decided.
        publish(nowNanos);
        return transition;
    }

    /**
     * Forces an overloaded state for a fixed window, used to hold off background
     * work while the server starts. The state ends only once the window has
     * lapsed and the usual recovery conditions are met.
     */
    public Transition beginStartupGrace(long nowNanos, long durationMillis) {
        holdActive = true;
        holdUntilNanos = nowNanos + durationMillis * 1_000_000L;
        // If the server is already overloaded, the hold is still extended, but no second
        // ENTERED_OVERLOAD is reported.
        if (overloaded) {
            return Transition.NONE;
        }

        enterOverload(nowNanos);
        publish(nowNanos);
        return Transition.ENTERED_OVERLOAD;
    }

    /** Drops all accumulated state; called when the server stops. */
    public void reset() {
        inTick = false;
        hasPreviousTickStart = false;
        smoothedTickMillis = 0.0D;
        smoothedLagMillis = 0.0D;
        peakTickMillis = 0.0D;
        overloaded = false;
        calmTicks = 0;
        holdActive = false;
        snapshot = ServerLoadSnapshot.IDLE;
    }

    private Transition evaluate(long nowNanos, boolean spike, DisconnectumConfig.Monitor config) {
        if (!overloaded) {
            boolean pressure = spike
                    || smoothedTickMillis >= config.enterTickMillis()
                    || smoothedLagMillis >= config.enterLagMillis();
            if (!pressure) {
                return Transition.NONE;
            }

            enterOverload(nowNanos);
            return Transition.ENTERED_OVERLOAD;
        }

        // Recovery uses the lower clear thresholds, plus a spike-free streak.
        double exitTick = Math.min(config.exitTickMillis(), config.enterTickMillis());
        double exitLag = Math.min(config.exitLagMillis(), config.enterLagMillis());
        boolean calm = !spike && smoothedTickMillis < exitTick && smoothedLagMillis < exitLag;
        // A single tick that is not calm resets the streak to zero.
        calmTicks = calm ? calmTicks + 1 : 0;

        boolean heldLongEnough = nowNanos - overloadedSinceNanos >= config.minThrottleMillis() * 1_000_000L;
        // Comparing by difference rather than by value stays correct if System.nanoTime wraps
        // around.
        boolean holdOver = !holdActive || nowNanos - holdUntilNanos >= 0L;
        if (calmTicks >= config.recoveryTicks() && heldLongEnough && holdOver) {
            overloaded = false;
            // The hold is dropped on recovery, so a later overload is not held by an expired grace
            // window.
            holdActive = false;
            return Transition.LEFT_OVERLOAD;
        }

        return Transition.NONE;
    }

    private void enterOverload(long nowNanos) {
        overloaded = true;
        overloadedSinceNanos = nowNanos;
        calmTicks = 0;
    }

    private void publish(long nowNanos) {
        long overloadedForMillis = overloaded ? (nowNanos - overloadedSinceNanos) / 1_000_000L : 0L;
        snapshot = new ServerLoadSnapshot(
                smoothedTickMillis,
                smoothedLagMillis,
                peakTickMillis,
                overloaded,
                overloadedForMillis);
    }

    private static double smooth(double previous, double sample, double factor) {
        // Example: previous 40, sample 60 and factor 0.2 give 44. A factor of 1 gives the raw
        // sample with no smoothing.
        return previous + (sample - previous) * factor;
    }

    public enum Transition {
        NONE,
        ENTERED_OVERLOAD,
        LEFT_OVERLOAD
    }
}
