/*
 * Unit-tests the load monitor singleton, without a host, by feeding tick start and end times from
 * a simulated nanosecond clock. Each tick helper call moves the clock forward by a start gap,
 * starts a tick, ends it tickMillis later and returns the resulting transition. The figures imply
 * that lag is the start gap minus 50 ms; for example, a 65 ms gap gives 15 ms. Tests cover the
 * three ways into overload, recovery streaks, the minimum throttle time, the lag sample cap,
 * startup grace, and an end call with no matching start.
 */
package me.bravivia.disconnectum.optimization;

import static me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor.Transition.ENTERED_OVERLOAD;
import static me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor.Transition.LEFT_OVERLOAD;
import static me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor.Transition.NONE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;
import me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor;
import me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor.Transition;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerLoadMonitorTest {
    /**
     * Nanoseconds per millisecond, used to turn test milliseconds into clock values.
     */
    private static final long MS = 1_000_000L;
    /** Raw samples (no smoothing); enter at 45 ms tick, 15 ms lag or one 1500 ms tick; exit below 35 and 3. */
    private static final DisconnectumConfig.Monitor RAW = monitor(3, 0);

    /**
     * The monitor is a shared singleton, so it is reset before each test.
     */
    private final ServerLoadMonitor monitor = ServerLoadMonitor.INSTANCE;
    private long now;

    @BeforeEach
    void reset() {
        monitor.reset();
        // The clock begins at a large nonzero time rather than at zero.
        now = 1_000_000 * MS;
    }

    @Test
    void overloadIsEnteredByTheTickAverageTheLagAverageOrOneSpike() {
        // A 44 ms tick stays below the 45 ms threshold, and a 45 ms tick enters overload.
        assertEquals(List.of(NONE, ENTERED_OVERLOAD), List.of(tick(0, 44, RAW), tick(50, 45, RAW)));

        monitor.reset();
        // A 65 ms start gap gives 15 ms of lag, which meets the lag threshold even though the
        // ticks take only 1 ms.
        assertEquals(List.of(NONE, ENTERED_OVERLOAD), List.of(tick(0, 1, RAW), tick(65, 1, RAW)));

        monitor.reset();
        // With smoothing 0.01, a single 1500 ms tick enters through the spike threshold while the
        // smoothed tick time moves only to 0.01 × 1500 = 15.0.
        DisconnectumConfig.Monitor calm = new DisconnectumConfig.Monitor(45, 35, 15, 3, 0.01, 1500, 3, 0, 2000, 0);
        assertEquals(ENTERED_OVERLOAD, tick(0, 1500, calm));
        assertEquals(15.0, monitor.snapshot().smoothedTickMillis());
    }

    @Test
    void recoveryNeedsAnUnbrokenStreakOfCalmTicks() {
        // After entering, two calm ticks build a streak, the 40 ms tick (above the 35 ms exit
        // threshold) breaks it, and three calm ticks after it leave overload.
        tick(0, 50, RAW);
        assertEquals(List.of(NONE, NONE, NONE, NONE, NONE, LEFT_OVERLOAD),
                List.of(tick(50, 1, RAW), tick(50, 1, RAW), tick(50, 40, RAW), tick(50, 1, RAW), tick(50, 1, RAW),
                        tick(50, 1, RAW)));
    }

    @Test
    void recoveryWaitsForMinThrottleMillis() {
        // Counted from the end of the entering tick, the second calm tick ends 2951 ms later and
        // the third 3001 ms later, so only the third clears the 3000 ms minimum. The 2950 ms gap
        // also exceeds the lag cap, so it adds no lag.
        DisconnectumConfig.Monitor held = monitor(1, 3000);
        tick(0, 50, held);
        assertEquals(List.of(NONE, NONE, LEFT_OVERLOAD), List.of(tick(50, 1, held), tick(2950, 1, held), tick(50, 1, held)));
    }

    @Test
    void gapsBeyondLagSampleCapMillisAddNoLag() {
        // A 2001 ms gap is over the 2000 ms cap and adds no lag, while a 2000 ms gap still counts,
        // as 2000 − 50 = 1950.
        tick(0, 1, RAW);
        tick(2001, 1, RAW);
        assertEquals(0.0, monitor.snapshot().smoothedLagMillis());
        tick(2000, 1, RAW);
        assertEquals(1950.0, monitor.snapshot().smoothedLagMillis());
    }

    @Test
    void startupGraceHoldsTheOverloadUntilItLapses() {
        DisconnectumConfig.Monitor quick = monitor(1, 0);
        // The grace starts overload at once, and a calm tick cannot leave it; after a 2100 ms gap
        // the grace has lapsed and one calm tick leaves.
        assertEquals(ENTERED_OVERLOAD, monitor.beginStartupGrace(now, 1000));
        assertEquals(List.of(NONE, LEFT_OVERLOAD), List.of(tick(0, 1, quick), tick(2100, 1, quick)));
    }

    @Test
    void aPostWithoutAPreChangesNothingAndResetReturnsToIdle() {
        tick(0, 50, RAW);
        ServerLoadSnapshot before = monitor.snapshot();
        // An end call without a matching start returns NONE and keeps the very same snapshot
        // object.
        assertEquals(NONE, monitor.onTickEnd(now + 500 * MS, RAW));
        assertSame(before, monitor.snapshot());
        monitor.reset();
        assertSame(ServerLoadSnapshot.IDLE, monitor.snapshot());
    }

    /** Starts a tick startGapMillis after the previous start and ends it tickMillis later. */
    private Transition tick(long startGapMillis, long tickMillis, DisconnectumConfig.Monitor config) {
        now += startGapMillis * MS;
        monitor.onTickStart(now, config);
        return monitor.onTickEnd(now + tickMillis * MS, config);
    }

    /**
     * Builds the RAW thresholds with smoothing 1.0 and a 2000 ms lag cap, changing only the
     * recovery streak and the minimum throttle time.
     */
    private static DisconnectumConfig.Monitor monitor(int recoveryTicks, int minThrottleMillis) {
        return new DisconnectumConfig.Monitor(45, 35, 15, 3, 1.0, 1500, recoveryTicks, minThrottleMillis, 2000, 0);
    }
}
