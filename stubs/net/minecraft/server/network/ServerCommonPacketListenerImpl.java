// Stand-in for Minecraft's server-side connection listener: the keep-alive state and the method
// that ServerKeepAliveMixin injects into. The game's own send and timeout logic is not rebuilt.
package net.minecraft.server.network;

public abstract class ServerCommonPacketListenerImpl {
    private long keepAliveTime;
    private boolean keepAlivePending;

    /** Every tick the game sends a keep-alive or, past its 15 second window, disconnects. */
    protected void keepConnectionAlive() {
    }

    protected abstract boolean isSingleplayerOwner();
}
