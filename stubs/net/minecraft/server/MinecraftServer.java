// Stand-in for Minecraft's server: its player list and, in singleplayer, the owner's profile.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private GameProfile singleplayerProfile;

    public PlayerList getPlayerList() {
        return playerList;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && profile.name().equals(singleplayerProfile.name());
    }
}
