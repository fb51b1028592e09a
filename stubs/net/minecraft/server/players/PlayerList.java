// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (plain; who is online, ops, joining and leaving).
package net.minecraft.server.players;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Ops live only in memory here, while Minecraft keeps them in ops.json.
     */
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    // --- operators ---
    public void op(NameAndId who, int level) { ops.put(who.id(), level); }
    public boolean isOp(NameAndId who) { return ops.containsKey(who.id()); }
    /** The permission level of the player: its op level, 0 when not an op. */
    public int getOpLevel(NameAndId who) { return ops.getOrDefault(who.id(), 0); }

    // --- joining and leaving ---
    private Path dataFile(UUID id) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat"); }

    /**
     * A player joins: its saved data (inventory, place) is read back, it enters its level and the list,
     * and JOIN fires.
     */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = dataFile(player.getUUID());
        if (Files.exists(file)) {
            try {
                player.loadData(NbtIo.read(file));
            } catch (Exception e) {
                // unreadable save: start fresh
            }
        }
        if (player.connection == null) new ServerGamePacketListenerImpl(server, player);
        server.services().nameToIdCache().add(player.nameAndId());
        players.add(player);
        player.level().addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, player.connection.sender(), server);
        // A plain literal here, while Minecraft sends a yellow translatable join message with the
        // player's display name.
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " joined the game"), false);
    }

    /** Writes playerdata/<uuid>.dat (the inventory among it). */
    public void save(ServerPlayer player) {
        try {
            Path file = dataFile(player.getUUID());
            Files.createDirectories(file.getParent());
            NbtIo.write(player.saveData(), file);
        } catch (Exception e) {
            // no world saving beyond this; a failed write loses the save
        }
    }

    /** A player leaves: DISCONNECT fires, saved, out of its level and the list. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        save(player);
        player.stopRiding();
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        ServerLevel level = player.level();
        level.removeEntity(player);
        players.remove(player);
        // As on joining: plain text, not Minecraft's yellow translatable leave message.
        broadcastSystemMessage(Component.literal(player.getGameProfile().name() + " left the game"), false);
    }

    public void removeAll() {
        for (ServerPlayer p : new ArrayList<>(players)) remove(p);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message, overlay);
    }
}
