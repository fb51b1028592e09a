// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenScreenPacket (plain).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** Tells the client to open the screen of a menu the server opened for the player. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) implements Packet {
}
