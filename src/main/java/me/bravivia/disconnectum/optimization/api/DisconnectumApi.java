package me.bravivia.disconnectum.optimization.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Public entry point for the Disconnectum reaction layer. Other mods can read the load view and
 * register background throttles without depending on Disconnectum's internal classes.
 */
public final class DisconnectumApi {
    /**
     * Concurrent map, so mods can register or unregister from any thread while the throttles are
     * being listed.
     */
    private static final Map<ResourceLocation, BackgroundWorkThrottle> THROTTLES = new ConcurrentHashMap<>();

    /**
     * Volatile, so a rebind is visible to every reading thread. Until a view is bound, the default
     * reports IDLE and is never overloaded.
     */
    private static volatile ServerLoadView loadView = () -> ServerLoadSnapshot.IDLE;

    private DisconnectumApi() {
    }

    /**
     * Returns the most recent load snapshot, or {@link ServerLoadSnapshot#IDLE} before a load view
     * has been bound.
     */
    public static ServerLoadSnapshot getLoadSnapshot() {
        return loadView.snapshot();
    }

    /**
     * Reports whether Disconnectum currently considers the server overloaded.
     */
    public static boolean isServerOverloaded() {
        return loadView.isOverloaded();
    }

    /**
     * Registers a throttle so custom mods can participate in Disconnectum's protection. The first
     * registration for an id wins, so a duplicate from a second mod is safely ignored.
     *
     * @return {@code true} if the throttle was registered, {@code false} if one was already present
     */
    public static boolean registerThrottle(ResourceLocation id, BackgroundWorkThrottle throttle) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(throttle, "throttle");
        // putIfAbsent keeps the first throttle for an id atomically. A later one with the same id
        // returns false and is dropped.
        return THROTTLES.putIfAbsent(id, throttle) == null;
    }

    /**
     * Removes a previously registered throttle.
     *
     * @return {@code true} if a throttle was removed
     */
    public static boolean unregisterThrottle(ResourceLocation id) {
        // A null id throws NullPointerException from the concurrent map.
        return THROTTLES.remove(id) != null;
    }

    /**
     * Snapshot of every registered throttle.
     */
    public static Collection<BackgroundWorkThrottle> getThrottles() {
        // Copied so callers can iterate while the registry changes. Registrations made afterwards
        // do not appear in the returned list.
        return List.copyOf(THROTTLES.values());
    }

    /**
     * Replaces the load source backing the API. Disconnectum binds its own monitor during
     * construction.
     */
    public static void bindLoadView(ServerLoadView view) {
        loadView = Objects.requireNonNull(view, "view");
    }
}
