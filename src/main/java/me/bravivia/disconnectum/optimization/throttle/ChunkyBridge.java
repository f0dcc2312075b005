/*
 * Reaches Chunky's generation API through reflection, so Chunky only has to be present at run
 * time. create resolves all five methods up front and throws a reflective exception if any is
 * missing. Each later call first fetches the current Chunky instance through the provider's static
 * get, and returns an empty list or false when that instance is null.
 */
package me.bravivia.disconnectum.optimization.throttle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

final class ChunkyBridge {

    private static final String PROVIDER_CLASS = "org.popcraft.chunky.ChunkyProvider";
    private static final String API_CLASS = "org.popcraft.chunky.api.ChunkyAPI";

    private final Method getInstance;
    private final Method getApi;
    private final Method getGenerationTasks;
    private final Method pauseTask;
    private final Method continueTask;

    private ChunkyBridge(Method getInstance, Method getApi, Method getGenerationTasks, Method pauseTask, Method continueTask) {
        this.getInstance = getInstance;
        this.getApi = getApi;
        this.getGenerationTasks = getGenerationTasks;
        this.pauseTask = pauseTask;
        this.continueTask = continueTask;
    }

    static ChunkyBridge create(ClassLoader loader) throws ReflectiveOperationException {
        // Both classes are loaded without running their static initialisers. The Chunky type
        // itself is taken from the return type of the provider's get method, not looked up by
        // name.
        Class<?> providerClass = Class.forName(PROVIDER_CLASS, false, loader);
        Class<?> apiClass = Class.forName(API_CLASS, false, loader);
        Method getInstance = providerClass.getMethod("get");
        Class<?> chunkyClass = getInstance.getReturnType();
        return new ChunkyBridge(
            getInstance,
            chunkyClass.getMethod("getApi"),
            chunkyClass.getMethod("getGenerationTasks"),
            apiClass.getMethod("pauseTask", String.class),
            apiClass.getMethod("continueTask", String.class)
        );
    }

    List<String> runningWorlds() {
        Object chunky = invoke(getInstance, null);
        if (chunky == null) {
            return List.of();
        }
        Object tasks = invoke(getGenerationTasks, chunky);
        // Task keys are turned into strings with String.valueOf, and a result that is not a Map
        // yields no worlds.
        if (tasks instanceof Map<?, ?> map) {
            return map.keySet().stream().map(String::valueOf).toList();
        }
        return List.of();
    }

    boolean pause(String world) {
        return callApi(pauseTask, world);
    }

    boolean resume(String world) {
        return callApi(continueTask, world);
    }

    private boolean callApi(Method method, String world) {
        Object chunky = invoke(getInstance, null);
        if (chunky == null) {
            return false;
        }
        Object api = invoke(getApi, chunky);
        // Gives true only when the API call returns Boolean.TRUE; a null API, or a null or false
        // result, gives false.
        return api != null && Boolean.TRUE.equals(invoke(method, api, world));
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Chunky call failed: " + method.getName(), exception);
        }
    }
}
