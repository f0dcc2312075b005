/*
 * Wires the mod together when it is constructed: it registers the common config and its event
 * listener, binds the server load monitor as the API's load view, and registers the Chunky
 * throttle under the id disconnectum:chunky. It then hooks game-bus events: load tracking through
 * ServerLoadEvents and command registration. The one chunkyThrottle instance goes both to the API
 * registry and to the command, so both work on the same throttle state. At common setup the
 * configured Chunky concurrency cap is written into a system property.
 */
package me.bravivia.disconnectum.optimization;

import com.mojang.logging.LogUtils;

import me.bravivia.disconnectum.optimization.api.DisconnectumApi;
import me.bravivia.disconnectum.optimization.command.DisconnectumCommand;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;
import me.bravivia.disconnectum.optimization.monitor.ServerLoadEvents;
import me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor;
import me.bravivia.disconnectum.optimization.throttle.ChunkyThrottle;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

@Mod(Disconnectum.MOD_ID)
public final class Disconnectum {
    public static final String MOD_ID = "disconnectum";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static final String CHUNKY_MAX_WORKING_PROPERTY = "chunky.maxWorkingCount";

    /**
     * This single instance is shared by the API registry and the command handlers, so commands
     * change the same state the registry exposes.
     */
    private final ChunkyThrottle chunkyThrottle = new ChunkyThrottle();

    public Disconnectum(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(ModConfig.Type.COMMON, DisconnectumConfig.SPEC);
        modEventBus.addListener(DisconnectumConfig::onConfigEvent);
        modEventBus.addListener(this::onCommonSetup);

        // Until this bind, the API answers with the IDLE snapshot.
        DisconnectumApi.bindLoadView(ServerLoadMonitor.INSTANCE);
        // Registration is first-wins by id, so if something already holds disconnectum:chunky this
        // instance is not added; the boolean result is ignored.
        DisconnectumApi.registerThrottle(ResourceLocation.fromNamespaceAndPath(MOD_ID, "chunky"), chunkyThrottle);

        NeoForge.EVENT_BUS.register(new ServerLoadEvents());
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        applyChunkyConcurrencyCap();
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        DisconnectumCommand.register(event.getDispatcher(), chunkyThrottle);
    }

    /**
     * Sets Chunky's cap on simultaneously running chunk requests once at startup, but only when
     * the mod is enabled, a positive cap is configured and the property has not been set already.
     */
    private static void applyChunkyConcurrencyCap() {
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        int cap = settings.chunky().maxWorkingCount();
        if (!settings.enabled() || cap <= 0) {
            return;
        }
        // A value that is already present, for example one passed as -Dchunky.maxWorkingCount on
        // the JVM command line, takes precedence over the config.
        if (System.getProperty(CHUNKY_MAX_WORKING_PROPERTY) != null) {
            return;
        }
        // The property is written at most once per JVM. Later config changes never reach it,
        // because the check above then finds it set.
        System.setProperty(CHUNKY_MAX_WORKING_PROPERTY, Integer.toString(cap));
        LOGGER.info("Limited Chunky to {} simultaneous chunk requests", cap);
    }
}
