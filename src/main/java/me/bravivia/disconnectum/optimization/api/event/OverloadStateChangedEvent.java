package me.bravivia.disconnectum.optimization.api.event;

import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * Signals that Disconnectum entered or left the overloaded state. Custom mods can listen here to
 * pause or resume their own expensive scans.
 */
public class OverloadStateChangedEvent extends Event {
    private final MinecraftServer server;
    private final ServerLoadSnapshot snapshot;
    /**
     * True when an overload begins and false when it ends. The snapshot holds the readings from
     * the moment of the change.
     */
    private final boolean overloaded;

    public OverloadStateChangedEvent(MinecraftServer server, ServerLoadSnapshot snapshot, boolean overloaded) {
        this.server = server;
        this.snapshot = snapshot;
        this.overloaded = overloaded;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLoadSnapshot getSnapshot() {
        return snapshot;
    }

    public boolean isOverloaded() {
        return overloaded;
    }
}
