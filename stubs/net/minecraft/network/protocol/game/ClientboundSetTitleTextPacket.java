// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket (plain; members the mod calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a title on the receiving player's screen. */
public record ClientboundSetTitleTextPacket(Component text) implements Packet {
}
