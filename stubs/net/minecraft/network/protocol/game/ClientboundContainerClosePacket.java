// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerClosePacket (plain).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the client that the server closed the player's menu. */
public record ClientboundContainerClosePacket(int containerId) implements Packet {
}
