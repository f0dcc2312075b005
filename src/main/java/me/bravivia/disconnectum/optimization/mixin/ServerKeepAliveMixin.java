/*
 * Keeps a client connection open when a keep-alive reply is overdue. At the start of each
 * keep-alive pass, if a reply has been pending for at least the guard's timeout, it asks
 * KeepAliveGuard whether to forgive the delay, passing whether this connection belongs to the
 * singleplayer owner. When forgiven, the pending ping's start time moves to now, so the code that
 * follows sees a fresh timeout window.
 */
package me.bravivia.disconnectum.optimization.mixin;

import me.bravivia.disconnectum.optimization.network.KeepAliveGuard;

import net.minecraft.Util;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ServerKeepAliveMixin {
    @Shadow private long keepAliveTime;

    @Shadow private boolean keepAlivePending;

    @Shadow protected abstract boolean isSingleplayerOwner();

    @Inject(method = { "keepConnectionAlive", "keepConnection" }, at = @At("HEAD"))
    private void disconnectum$postponeLagTimeout(CallbackInfo ci) {
        // With no ping awaiting a reply there is no timeout to postpone.
        if (!keepAlivePending) {
            return;
        }

        long now = Util.getMillis();
        // Only act once the pending keep-alive has reached the 15 second timeout
        if (now - keepAliveTime < KeepAliveGuard.VANILLA_TIMEOUT_MILLIS) {
            return;
        }

        if (KeepAliveGuard.shouldForgiveTimeout(isSingleplayerOwner())) {
            // The pending flag stays set, so the same reply is still awaited and the check repeats
            // on later passes.
            keepAliveTime = now;
        }
    }
}
