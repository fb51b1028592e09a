// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (plain; members the mod calls).
package net.minecraft.server.network;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection. No wire: packets sent to the player go to {@link #PACKET_SINK} and to its in-process client. */
public class ServerGamePacketListenerImpl {
    /** Sees every vanilla packet sent to any player (the host prints titles from here). */
    public static BiConsumer<ServerPlayer, Packet> PACKET_SINK = (player, packet) -> {};

    public ServerPlayer player;
    /** The player's in-process client (set by Minecraft.joinAs), else null; payloads reach it only if the player's clientHasMod. */
    public Minecraft client;

    /** Makes the connection of {@code player} and sets it as {@code player.connection}. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.player = player;
        player.connection = this;
    }

    public void send(Packet packet) {
        PACKET_SINK.accept(player, packet);
        if (client != null) client.handlePacket(packet);
    }

    /** Sends the mod's payloads to this player's client. */
    public PacketSender sender() {
        return payload -> ServerPlayNetworking.send(player, payload);
    }

    /** The server's handling of a client's digging / dropping / swapping / stabbing action. */
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            // The build-height limit is fixed at 384 here, while Minecraft takes it from the
            // player's level.
            case START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK -> player.gameMode.handleBlockBreakAction(
                    packet.getPos(), packet.getAction(), packet.getDirection(), 384, packet.getSequence());
            // No spectator check here, unlike Minecraft, which ignores drop and swap actions from
            // spectators.
            case DROP_ITEM -> player.drop(false);
            case DROP_ALL_ITEMS -> player.drop(true);
            case SWAP_ITEM_WITH_OFFHAND -> carpet.helpers.EntityPlayerActionPack.swapHands(player);
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            case STAB -> carpet.helpers.EntityPlayerActionPack.stab(player);
        }
    }
}
