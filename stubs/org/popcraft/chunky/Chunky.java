// Stand-in for the Chunky pre-generator: the generation task of each world, running or paused. No
// chunks are generated.
package org.popcraft.chunky;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.popcraft.chunky.api.ChunkyAPI;

public final class Chunky {
    private final Map<String, GenerationTask> generationTasks = new ConcurrentHashMap<>();
    private final Map<String, GenerationTask> pausedTasks = new ConcurrentHashMap<>();
    private final ChunkyAPI api = new ChunkyAPI(this);

    public ChunkyAPI getApi() {
        return api;
    }

    /** World name to the task that runs in it; a paused task is not listed. */
    public Map<String, GenerationTask> getGenerationTasks() {
        return generationTasks;
    }

    public Map<String, GenerationTask> getPausedTasks() {
        return pausedTasks;
    }

    public record GenerationTask(String world) {
    }
}
