/*
 * Tests the server keep-alive mixin's timeout handler by calling it through reflection on an
 * anonymous subclass whose keep-alive was sent 20 seconds ago. A call counts as forgiving when it
 * rewrites keepAliveTime. The test expects this for the singleplayer owner, for other players only
 * while a tick has been running for four seconds, and for nobody when the mod is disabled.
 */
package me.bravivia.disconnectum.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import me.bravivia.disconnectum.optimization.config.DisconnectumConfig;
import me.bravivia.disconnectum.optimization.mixin.ServerKeepAliveMixin;
import me.bravivia.disconnectum.optimization.monitor.ServerLoadMonitor;

import net.minecraft.Util;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ServerKeepAliveMixinTest {
    @BeforeAll
    static void start() {
        TestHost.start(true);
    }

    @Test
    void aTimedOutKeepAliveIsForgivenForTheOwnerAndDuringAStall() throws Exception {
        assertEquals(List.of(true, false), List.of(forgiven(true), forgiven(false)));

        // Starting a tick four seconds in the past without ending it makes the monitor see an
        // ongoing stall.
        ServerLoadMonitor.INSTANCE.onTickStart(System.nanoTime() - 4_000_000_000L, DisconnectumConfig.get().monitor());
        assertTrue(forgiven(false));
        // Resetting clears the stall so the disabled-mod case is judged on the owner flag alone.
        ServerLoadMonitor.INSTANCE.reset();

        TestHost.config(Map.of("enabled", false));
        assertFalse(forgiven(true));
        TestHost.config(Map.of());
    }

    /** Runs the injected handler on a listener whose keep-alive has been pending for 20 seconds. */
    private static boolean forgiven(boolean owner) throws Exception {
        // The anonymous subclass fixes who counts as the singleplayer owner.
        ServerKeepAliveMixin listener = new ServerKeepAliveMixin() {
            @Override
            protected boolean isSingleplayerOwner() {
                return owner;
            }
        };
        Field pending = ServerKeepAliveMixin.class.getDeclaredField("keepAlivePending");
        Field sent = ServerKeepAliveMixin.class.getDeclaredField("keepAliveTime");
        pending.setAccessible(true);
        sent.setAccessible(true);
        pending.setBoolean(listener, true);
        long timedOut = Util.getMillis() - 20_000L;
        sent.setLong(listener, timedOut);
        // The handler is looked up by its name and invoked with a null CallbackInfo.
        Method handler = ServerKeepAliveMixin.class.getDeclaredMethod("disconnectum$postponeLagTimeout", CallbackInfo.class);
        handler.setAccessible(true);
        handler.invoke(listener, (CallbackInfo) null);
        // A changed send time means the handler pushed the timeout back.
        return sent.getLong(listener) != timedOut;
    }
}
