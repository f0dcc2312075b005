// Stand-in for Minecraft's Connection: the netty channel to the other side.
package net.minecraft.network;

import io.netty.channel.Channel;

public final class Connection {
    private final Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public Channel channel() {
        return channel;
    }
}
