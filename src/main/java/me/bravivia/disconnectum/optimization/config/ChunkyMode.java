/*
 * Names the three values the chunky mode setting and presets choose between.
 */
package me.bravivia.disconnectum.optimization.config;

public enum ChunkyMode {
    ASK,
    AUTO,
    OFF
}
