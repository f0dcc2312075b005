// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where
// its replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public final class CommandSourceStack {
    private final Consumer<Component> output;
    private final int permissionLevel;
    private final Entity entity;
    private final MinecraftServer server;

    public CommandSourceStack(Consumer<Component> output, int permissionLevel, Entity entity, MinecraftServer server) {
        this.output = output;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
        this.server = server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Entity getEntity() {
        return entity;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * The broadcastToAdmins flag is ignored here, while the game may also relay such success
     * messages to other operators when it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
