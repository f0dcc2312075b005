// Stand-in for Minecraft's Screen; the renderer is not rebuilt.
package net.minecraft.client.gui.screens;

public class Screen {
}
