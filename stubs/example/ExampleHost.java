// Example host, standing in for NeoForge and the game: loads the mod in their order, then drives it
// from lines read on standard input (the README lists them).
package example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;

import me.bravivia.disconnectum.optimization.Disconnectum;
import me.bravivia.disconnectum.optimization.client.DisconnectumClient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.popcraft.chunky.ChunkyProvider;

public final class ExampleHost {
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static final int OPERATOR = 4;

    private static ModContainer container;
    private static EmbeddedChannel clientChannel;

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        ModList.get().add(Disconnectum.MOD_ID);
        ModList.get().add("chunky");
        IEventBus modBus = BusBuilder.builder().build();
        container = new ModContainer(Disconnectum.MOD_ID);
        new Disconnectum(modBus, container);
        new DisconnectumClient(container);
        NeoForge.EVENT_BUS.register(DisconnectumClient.class);

        Path configDir = Files.createDirectories(Path.of("run", "config"));
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().load(configDir.resolve(config.getFileName()));
            modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new FMLCommonSetupEvent());

        Thread worker = new Thread(ExampleHost::idle, "Worker-Main-1");
        worker.setDaemon(true);
        worker.start();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(SERVER));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(SERVER));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                handle(line.trim().split("\\s+", 3));
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(SERVER));
    }

    private static void handle(String[] words) throws Exception {
        switch (words[0]) {
            case "tick" -> tick(Integer.parseInt(words[1]), Long.parseLong(words[2]));
            // Each UUID is derived from the bare name here, whereas the game's offline-mode UUIDs
            // hash "OfflinePlayer:" followed by the name.
            case "join" -> SERVER.getPlayerList().getPlayers().add(new ServerPlayer(
                    new GameProfile(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), words[1]),
                    print("[" + words[1] + "] ")));
            case "as" -> SERVER.getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().name().equals(words[1]))
                    .findFirst()
                    .ifPresentOrElse(player -> run(words[2], 0, player), () -> System.out.println("No player " + words[1]));
            case "chunky" -> System.out.println("Chunky started " + words[2] + ": "
                    + ChunkyProvider.get().getApi().startTask(words[2]));
            case "keepalive" -> keepAlive(Long.parseLong(words[1]));
            case "config" -> System.out.println(container.getCustomExtension(IConfigScreenFactory.class)
                    .map(factory -> factory.createScreen(container, new Screen()).toString())
                    .orElse("No config screen"));
            default -> {
                if (words[0].startsWith("/")) {
                    run(String.join(" ", words), OPERATOR, null);
                } else {
                    System.out.println("Unknown line: " + String.join(" ", words));
                }
            }
        }
    }

    /** Each tick posts Pre, works for workMillis, posts Post, then waits out the rest of its 50 ms. */
    private static void tick(int count, long workMillis) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            long start = System.nanoTime();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(SERVER));
            Thread.sleep(workMillis);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(SERVER));
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - start) / 1_000_000L));
        }
    }

    private static void run(String command, int permissionLevel, ServerPlayer player) {
        Consumer<Component> output = print(player == null ? "" : "[" + player.getGameProfile().name() + "] ");
        try {
            DISPATCHER.execute(command.substring(command.startsWith("/") ? 1 : 0),
                    new CommandSourceStack(output, permissionLevel, player, SERVER));
        } catch (IllegalArgumentException exception) {
            output.accept(Component.literal(exception.getMessage()));
        }
    }

    /** On first use the client logs in to a remote server over an embedded channel. */
    private static void keepAlive(long id) {
        if (clientChannel == null) {
            clientChannel = new EmbeddedChannel();
            clientChannel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext context, Object message) {
                    System.out.println("packet_handler received " + message);
                }
            });
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(new Connection(clientChannel)));
        }
        clientChannel.writeInbound(new ClientboundKeepAlivePacket(id));
        for (Object sent = clientChannel.readOutbound(); sent != null; sent = clientChannel.readOutbound()) {
            System.out.println("Client sent " + sent);
        }
    }

    private static Consumer<Component> print(String prefix) {
        return message -> System.out.println(prefix + message.getString());
    }

    private static void idle() {
        try {
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
