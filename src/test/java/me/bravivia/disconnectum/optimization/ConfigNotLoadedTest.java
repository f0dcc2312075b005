/*
 * Starts the host without loading a config and checks that both the chunky mode command and the
 * preset command reply with the not-loaded message, run at permission level 4 with no entity.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigNotLoadedTest {
    @Test
    void modeAndPresetAnswerThatTheConfigIsNotLoaded() {
        TestHost.start(false);
        for (String command : List.of("disconnectum chunky mode auto", "disconnectum preset strict")) {
            assertEquals(List.of("The Disconnectum config is not loaded yet; try again in a moment."),
                    TestHost.command(command, 4, null));
        }
    }
}
