package me.bravivia.disconnectum.optimization.api;

/**
 * Immutable view of how healthy the server is, captured at one moment.
 *
 * @param smoothedTickMillis  smoothed tick time, in milliseconds
 * @param smoothedLagMillis   smoothed lag, in milliseconds
 * @param peakTickMillis      peak tick time, in milliseconds
 * @param overloaded          whether Disconnectum currently considers the server overloaded
 * @param overloadedForMillis how long the current overload episode has lasted, in milliseconds
 */
public record ServerLoadSnapshot(
        double smoothedTickMillis,
        double smoothedLagMillis,
        double peakTickMillis,
        boolean overloaded,
        long overloadedForMillis
) {
    /**
     * Zero load and not overloaded. It is returned before any load view is bound, so readers never
     * get null.
     */
    public static final ServerLoadSnapshot IDLE = new ServerLoadSnapshot(0.0D, 0.0D, 0.0D, false, 0L);
}
