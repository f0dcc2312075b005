// Stand-in for Minecraft's Util: the game's monotonic millisecond clock.
package net.minecraft;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
