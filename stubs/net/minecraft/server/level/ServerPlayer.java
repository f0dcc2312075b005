// Stand-in for Minecraft's ServerPlayer: a player's profile and the messages the server sends them.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final GameProfile profile;
    private final Consumer<Component> connection;

    public ServerPlayer(GameProfile profile, Consumer<Component> connection) {
        this.profile = profile;
        this.connection = connection;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public void sendSystemMessage(Component message) {
        connection.accept(message);
    }
}
