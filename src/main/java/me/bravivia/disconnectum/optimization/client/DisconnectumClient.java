/*
 * Client-only entry point that registers the mod's config screen and, at each login, adds
 * FastKeepAliveHandler to the Netty pipeline of a remote connection. The handler is added only
 * when the mod and keepAlive.clientFastReply are both enabled. It goes in front of vanilla's
 * packet handler when that handler exists, otherwise at the end of the pipeline. Settings are read
 * again at every login, so toggling them takes effect on the next connection.
 */
package me.bravivia.disconnectum.optimization.client;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.local.LocalChannel;

import me.bravivia.disconnectum.optimization.Disconnectum;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;
import me.bravivia.disconnectum.optimization.network.FastKeepAliveHandler;

import net.minecraft.network.Connection;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = Disconnectum.MOD_ID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = Disconnectum.MOD_ID, value = Dist.CLIENT)
public final class DisconnectumClient {
    /**
     * Netty passes inbound messages from head to tail. Inserting before this name lets the fast
     * handler see packets before vanilla's handler does.
     */
    private static final String VANILLA_HANDLER_NAME = "packet_handler";

    /**
     * Registers the config screen for the mod list.
     */
    public DisconnectumClient(ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    @SubscribeEvent
    static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        // Either switch being off leaves the pipeline unchanged for this whole connection.
        if (!settings.enabled() || !settings.keepAlive().clientFastReply()) {
            return;
        }
        Connection connection = event.getConnection();
        if (connection == null) {
            return;
        }
        Channel channel = connection.channel();
        // Integrated (local) connections are skipped
        if (channel instanceof LocalChannel) {
            return;
        }
        ChannelPipeline pipeline = channel.pipeline();
        // The fixed name spots a handler already installed on this channel. Adding a second one
        // under the same name would make Netty throw, so an existing one is left in place.
        if (pipeline.get(FastKeepAliveHandler.HANDLER_NAME) != null) {
            return;
        }
        if (pipeline.get(VANILLA_HANDLER_NAME) != null) {
            pipeline.addBefore(VANILLA_HANDLER_NAME, FastKeepAliveHandler.HANDLER_NAME, new FastKeepAliveHandler());
        } else {
            // Used when no handler carries the vanilla name, so the fast handler still gets
            // installed, at the tail.
            pipeline.addLast(FastKeepAliveHandler.HANDLER_NAME, new FastKeepAliveHandler());
        }
    }
}
