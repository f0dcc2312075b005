// Stand-in for NeoForge's generic config screen; drawing it is the renderer's part, not rebuilt.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        this.mod = mod;
    }

    @Override
    public String toString() {
        return "ConfigurationScreen for " + mod.getModId();
    }
}
