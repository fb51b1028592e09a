// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (plain; members the mod calls).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a subtitle under the title on the receiving player's screen. */
public record ClientboundSetSubtitleTextPacket(Component text) implements Packet {
}
