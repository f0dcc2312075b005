// Stand-in for Minecraft's keep-alive packet from client to server.
package net.minecraft.network.protocol.common;

public record ServerboundKeepAlivePacket(long id) {
    public long getId() {
        return id;
    }
}
