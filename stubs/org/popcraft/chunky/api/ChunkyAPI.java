// Stand-in for the Chunky mod's API: starts, pauses and continues a world's generation task.
package org.popcraft.chunky.api;

import java.util.Map;

import org.popcraft.chunky.Chunky;

public final class ChunkyAPI {
    private final Chunky chunky;

    public ChunkyAPI(Chunky chunky) {
        this.chunky = chunky;
    }

    /** Starts a task for the world unless one already runs or waits paused there. */
    public boolean startTask(String world) {
        return !chunky.getPausedTasks().containsKey(world)
                && chunky.getGenerationTasks().putIfAbsent(world, new Chunky.GenerationTask(world)) == null;
    }

    public boolean pauseTask(String world) {
        return move(chunky.getGenerationTasks(), chunky.getPausedTasks(), world);
    }

    public boolean continueTask(String world) {
        return move(chunky.getPausedTasks(), chunky.getGenerationTasks(), world);
    }

    private static boolean move(Map<String, Chunky.GenerationTask> from,
            Map<String, Chunky.GenerationTask> to, String world) {
        Chunky.GenerationTask task = from.remove(world);
        if (task == null) {
            return false;
        }
        to.put(world, task);
        return true;
    }
}
