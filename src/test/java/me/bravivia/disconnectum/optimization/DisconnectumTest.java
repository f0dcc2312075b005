/*
 * Tests the mod's start-up with a loaded config. It checks that the Chunky throttle is registered,
 * that one tick replaces the idle load snapshot, and that the status command runs. Common setup
 * sets the Chunky working-count system property to 8 only when the property is unset, the mod is
 * enabled and the cap is nonzero. The mod metadata and the mixin config it names are read from
 * resources to confirm ServerKeepAliveMixin is applied.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import me.bravivia.disconnectum.optimization.api.DisconnectumApi;
import me.bravivia.disconnectum.optimization.api.ServerLoadSnapshot;
import me.bravivia.disconnectum.optimization.mixin.ServerKeepAliveMixin;
import me.bravivia.disconnectum.optimization.throttle.ChunkyThrottle;

import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DisconnectumTest {
    /**
     * The system property key, which is the same string as the config key used below.
     */
    private static final String CAP = "chunky.maxWorkingCount";

    @BeforeAll
    static void start() {
        TestHost.start(true);
    }

    @Test
    void startJoinsTheModAndCommonSetupCapsChunky() {
        assertInstanceOf(ChunkyThrottle.class, DisconnectumApi.getThrottles().iterator().next());
        TestHost.tick(0);
        assertNotSame(ServerLoadSnapshot.IDLE, DisconnectumApi.getLoadSnapshot());
        assertTrue(TestHost.command("disconnectum status", 4, null).getFirst().startsWith("Disconnectum: tick"));

        // Clearing the property first lets common setup write its own value.
        System.clearProperty(CAP);
        TestHost.MOD_BUS.post(new FMLCommonSetupEvent());
        assertEquals("8", System.getProperty(CAP));
    }

    @Test
    void capKeepsAnEarlierValueAndSkipsADisabledModOrAZeroCap() {
        // A value that is already set, 50 here, survives common setup.
        System.setProperty(CAP, "50");
        TestHost.MOD_BUS.post(new FMLCommonSetupEvent());
        assertEquals("50", System.getProperty(CAP));

        // Disabling the mod and a zero cap are each expected to keep common setup from setting the
        // property.
        for (Map<String, Object> values : List.<Map<String, Object>>of(Map.of("enabled", false), Map.of(CAP, 0))) {
            TestHost.config(values);
            System.clearProperty(CAP);
            TestHost.MOD_BUS.post(new FMLCommonSetupEvent());
            assertNull(System.getProperty(CAP));
        }
        // Puts the default config back for the remaining tests.
        TestHost.config(Map.of());
    }

    @Test
    void metadataNamesTheModAndAMixinConfigThatAppliesTheKeepAliveMixin() throws Exception {
        Config metadata;
        try (InputStream in = getClass().getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            metadata = TomlFormat.instance().createParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        assertEquals(Disconnectum.MOD_ID, metadata.<List<Config>>get("mods").getFirst().get("modId"));
        // The mixin config's file name comes from the first mixins entry in the metadata and is
        // read from the classpath.
        String mixins = read("/" + metadata.<List<Config>>get("mixins").getFirst().<String>get("config"));
        assertTrue(mixins.contains("\"package\": \"" + ServerKeepAliveMixin.class.getPackageName() + "\""));
        assertTrue(mixins.contains("\"ServerKeepAliveMixin\""));
    }

    /**
     * Reads a classpath resource fully as UTF-8 text.
     */
    private static String read(String resource) throws IOException {
        try (InputStream in = DisconnectumTest.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
