package me.bravivia.disconnectum.optimization.api;

import net.minecraft.server.MinecraftServer;

/**
 * A background job that can be told to stand down when the server is overloaded and resume once
 * it recovers. Implemented by the built-in Chunky throttle and by anything else registered with
 * {@link DisconnectumApi#registerThrottle}.
 */
public interface BackgroundWorkThrottle {
    /**
     * Called when the server enters the overloaded state. Implementations should pause or hold
     * back their work.
     */
    void onOverloadBegin(MinecraftServer server, ServerLoadSnapshot snapshot);

    /**
     * Called when the server leaves the overloaded state. Work paused by
     * {@link #onOverloadBegin} may be resumed.
     */
    void onOverloadEnd(MinecraftServer server, ServerLoadSnapshot snapshot);

    /**
     * Called periodically with the current load snapshot. Does nothing by default.
     */
    default void onPeriodicTick(MinecraftServer server, ServerLoadSnapshot snapshot) {
    }

    /**
     * Called when the server stops so the implementation can release scheduled work. Does nothing
     * by default.
     */
    default void onServerStopped() {
    }
}
