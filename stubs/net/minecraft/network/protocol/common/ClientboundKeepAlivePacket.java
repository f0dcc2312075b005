// Stand-in for Minecraft's keep-alive packet from server to client.
package net.minecraft.network.protocol.common;

public record ClientboundKeepAlivePacket(long id) {
    public long getId() {
        return id;
    }
}
