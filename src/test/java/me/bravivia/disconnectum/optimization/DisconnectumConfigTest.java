/*
 * Tests config loading and saving through the host, which writes only the given keys and then
 * loads the file. Loading writes every key with its comment, replaces out-of-range or unknown
 * values with defaults, and rebuilds the Settings returned by DisconnectumConfig.get(). Applying a
 * preset or setting the Chunky mode writes through to the file and takes effect at once, leaving
 * unrelated keys as they were.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.bravivia.disconnectum.optimization.config.ChunkyMode;
import me.bravivia.disconnectum.optimization.config.ConfigPreset;
import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DisconnectumConfigTest {
    @BeforeAll
    static void start() {
        TestHost.start(false);
    }

    @Test
    void loadingWritesEveryKeyCorrectsBadValuesAndRebuildsTheSettings() throws Exception {
        // 1.0 is below the 5.0 minimum in the range comment, so it becomes 45.0, and SOMETIMES is
        // not an allowed mode, so it becomes ASK.
        Path file = TestHost.config(Map.of("monitor.enterTickMillis", 1.0, "chunky.mode", "SOMETIMES",
                "threads.threadNamePrefixes", List.of("Chunky-", " "), "threads.workerPriority", 2));
        DisconnectumConfig.Settings settings = DisconnectumConfig.get();
        assertEquals(45.0, settings.monitor().enterTickMillis());
        assertEquals(ChunkyMode.ASK, settings.chunky().mode());
        // The file lists only Chunky- and a blank entry, yet the settings hold Worker-Main- first
        // and no blank prefix.
        assertEquals(List.of("Worker-Main-", "Chunky-"), settings.threads().namePrefixes());
        assertEquals(2, settings.threads().workerPriority());

        String text = Files.readString(file);
        assertTrue(text.contains("enterTickMillis = 45.0") && text.contains("mode = \"ASK\""));
        assertTrue(text.contains("#Range: 5.0 ~ 5000.0") && text.contains("#Allowed Values: ASK, AUTO, OFF"));
        assertTrue(text.contains("#Master switch. When false, Disconnectum does nothing at all.\nenabled = true"));
        // Counting the non-comment key lines confirms that all 25 keys were written to the file,
        // not just the four given.
        assertEquals(25, text.lines().map(String::strip).filter(line -> !line.startsWith("#") && line.contains(" = ")).count());

        // A reload rebuilds the settings, so the new priority is read without restarting.
        TestHost.config(Map.of("threads.workerPriority", 4));
        assertEquals(4, DisconnectumConfig.get().threads().workerPriority());
    }

    @Test
    void presetsAndModeAreSavedInForceAndLeaveOtherKeysAlone() throws Exception {
        // recoveryTicks is set to 77 so the test can check that the preset leaves it alone.
        Path file = TestHost.config(Map.of("monitor.recoveryTicks", 77));
        DisconnectumConfig.applyPreset(ConfigPreset.RELAXED);
        assertEquals(50.0, DisconnectumConfig.get().monitor().enterTickMillis());
        assertEquals(77, DisconnectumConfig.get().monitor().recoveryTicks());
        assertTrue(Files.readString(file).contains("maxWorkingCount = 16"));

        DisconnectumConfig.setChunkyMode(ChunkyMode.OFF);
        assertEquals(ChunkyMode.OFF, DisconnectumConfig.get().chunky().mode());
        assertTrue(Files.readString(file).contains("mode = \"OFF\""));
    }

    @Test
    void presetsAreFoundByNameIgnoringCase() {
        assertEquals(Optional.of(ConfigPreset.STRICT), ConfigPreset.byName("StRiCt"));
        assertEquals(Optional.empty(), ConfigPreset.byName("fast"));
        // A null name gives an empty result rather than an exception.
        assertEquals(Optional.empty(), ConfigPreset.byName(null));
    }
}
