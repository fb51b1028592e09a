// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder (plain; members the mod calls).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
