package me.bravivia.disconnectum.optimization.api;

/**
 * Read-only view of the server's load.
 */
public interface ServerLoadView {
    /**
     * A consistent snapshot of the current load.
     */
    ServerLoadSnapshot snapshot();

    /**
     * Each call takes a fresh snapshot. Read one snapshot when several fields must agree.
     */
    default boolean isOverloaded() {
        return snapshot().overloaded();
    }
}
