// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (plain marker; members the mod calls).
package net.minecraft.network.protocol;

/** A game packet; here they are handed over in-process. */
public interface Packet {
}
