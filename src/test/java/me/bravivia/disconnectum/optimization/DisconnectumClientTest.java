/*
 * Tests the client side of the mod. When logging in over a remote channel, a handler named
 * disconnectum_fast_keepalive is placed ahead of packet_handler; it answers keep-alive packets
 * itself and lets other messages through. A local channel, or the clientFastReply option set
 * false, gets no handler, and the mod container supplies a factory that opens the configuration
 * screen.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.bravivia.disconnectum.optimization.client.DisconnectumClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.common.ServerboundKeepAlivePacket;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DisconnectumClientTest {
    private static final String FAST = "disconnectum_fast_keepalive";

    @BeforeAll
    static void start() {
        TestHost.start(true);
        new DisconnectumClient(TestHost.CONTAINER);
        // Registering the class subscribes its static listeners on the game bus, so the LoggingIn
        // events posted by logIn reach them.
        NeoForge.EVENT_BUS.register(DisconnectumClient.class);
    }

    @Test
    void loginToARemoteServerAnswersKeepAlivesBeforeThePacketHandler() {
        List<Object> handled = new ArrayList<>();
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext context, Object message) {
                handled.add(message);
            }
        });
        logIn(channel);
        // The second login checks that logging in again leaves the fast handler first, directly
        // before packet_handler.
        logIn(channel);
        assertEquals(List.of(FAST, "packet_handler"), channel.pipeline().names().subList(0, 2));

        // The keep-alive with id 42 is answered on the outbound side with a serverbound keep-alive
        // carrying the same id and is not forwarded, while "chat" still reaches packet_handler.
        channel.writeInbound(new ClientboundKeepAlivePacket(42L), "chat");
        assertEquals(new ServerboundKeepAlivePacket(42L), channel.readOutbound());
        assertEquals(List.of("chat"), handled);
    }

    @Test
    void aLocalChannelOrADisabledOptionGetsNoHandler() {
        assertNull(logIn(new LocalChannel()).pipeline().get(FAST));
        TestHost.config(Map.of("keepAlive.clientFastReply", false));
        assertNull(logIn(new EmbeddedChannel()).pipeline().get(FAST));
        // Puts the default config back so later tests see the option enabled again.
        TestHost.config(Map.of());
    }

    @Test
    void theConfigScreenFactoryOpensTheConfigurationScreen() {
        IConfigScreenFactory factory = TestHost.CONTAINER.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(ConfigurationScreen.class, factory.createScreen(TestHost.CONTAINER, new Screen()));
    }

    /**
     * Posts a LoggingIn event for a connection over this channel and returns the channel so its
     * pipeline can be inspected.
     */
    private static Channel logIn(Channel channel) {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(new Connection(channel)));
        return channel;
    }
}
