package me.bravivia.disconnectum.optimization.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;

/**
 * Answers keep-alive packets directly on the network thread, echoing the received id,
 * instead of passing them on down the pipeline.
 */
public final class FastKeepAliveHandler extends ChannelInboundHandlerAdapter {

    public static final String HANDLER_NAME = "disconnectum_fast_keepalive";

    @Override
    public void channelRead(ChannelHandlerContext context, Object message) {
        if (message instanceof ClientboundKeepAlivePacket keepAlive) {
            // Reply right away; the packet is not forwarded any further.
            context.channel().writeAndFlush(new ServerboundKeepAlivePacket(keepAlive.getId()));
            return;
        }
        // Everything that is not a keep-alive passes to the next handler unchanged; without this
        // call all other inbound traffic would stop here.
        context.fireChannelRead(message);
    }
}
