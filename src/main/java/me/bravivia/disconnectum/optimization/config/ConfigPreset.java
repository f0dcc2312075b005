/*
 * Holds four named presets that each fix some settings, which DisconnectumConfig.applyPreset
 * copies into the live config. byName looks one up by its lowercase command name, ignoring case.
 */
package me.bravivia.disconnectum.optimization.config;

import java.util.Locale;
import java.util.Optional;

/**
 * Predefined sets of thresholds for common setups.
 */
public enum ConfigPreset {

    /**
     * Arguments follow the component order of Values; for example, STRICT enters overload at a 40
     * ms tick and leaves below 30 ms.
     */
    RELAXED(new Values(true, 50, 40, 30, 5, 2500, 0, ChunkyMode.ASK, 16, 4, 5000)),
    BALANCED(new Values(true, 45, 35, 15, 3, 1500, 0, ChunkyMode.ASK, 8, 3, 3000)),
    STRICT(new Values(true, 40, 30, 10, 2, 1000, 30, ChunkyMode.AUTO, 4, 2, 2000)),
    OFF(new Values(false, 45, 35, 15, 3, 1500, 0, ChunkyMode.OFF, 0, 5, 3000));

    /** Everything a preset sets. */
    private final Values values;

    ConfigPreset(Values values) {
        this.values = values;
    }

    public Values settings() {
        return values;
    }

    public String commandName() {
        // Locale.ROOT keeps names such as "strict" stable; under a Turkish default locale the 'I'
        // would become a dotless i.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Unknown or null names give an empty Optional, since equalsIgnoreCase(null) is false.
     */
    public static Optional<ConfigPreset> byName(String name) {
        for (ConfigPreset preset : values()) {
            if (preset.commandName().equalsIgnoreCase(name)) {
                return Optional.of(preset);
            }
        }
        return Optional.empty();
    }

    public record Values(
            boolean enabled,
            double enterTickMillis,
            double exitTickMillis,
            double enterLagMillis,
            double exitLagMillis,
            double spikeTickMillis,
            int startupGraceSeconds,
            ChunkyMode chunkyMode,
            int chunkyMaxWorkingCount,
            int workerPriority,
            int serverStallMillis) {
    }
}
