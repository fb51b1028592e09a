// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder (plain; members the mod calls).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
