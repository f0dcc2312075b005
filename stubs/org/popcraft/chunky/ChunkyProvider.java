// Stand-in for the Chunky mod's ChunkyProvider: hands out the running Chunky.
package org.popcraft.chunky;

public final class ChunkyProvider {
    private static final Chunky CHUNKY = new Chunky();

    private ChunkyProvider() {
    }

    public static Chunky get() {
        return CHUNKY;
    }
}
