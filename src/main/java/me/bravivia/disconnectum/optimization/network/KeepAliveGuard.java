package me.bravivia.disconnectum.optimization.network;

import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;
import me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor;

public final class KeepAliveGuard {

    public static final long VANILLA_TIMEOUT_MILLIS = 15_000L;

    private KeepAliveGuard() {
    }

    /**
     * Decides whether a keep-alive timeout should be forgiven instead of closing the connection:
     * always for the singleplayer owner when configured, otherwise only while the current server
     * tick has been running for at least the configured stall time.
     */
    public static boolean shouldForgiveTimeout(boolean isSingleplayerOwner) {
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        // A disabled mod never forgives, not even for the singleplayer owner.
        if (!settings.enabled()) {
            return false;
        }
        DisconnectumConfig.KeepAlive config = settings.keepAlive();

        if (isSingleplayerOwner && config.forgiveSingleplayerOwner()) {
            return true;
        }
        // Measured against the tick still in progress: with serverStallMillis at 5000, a tick 6000
        // ms in forgives and one 3000 ms in does not.
        return config.forgiveServerStalls()
            && ServerLoadMonitor.INSTANCE.currentTickElapsedMillis() >= config.serverStallMillis();
    }
}
