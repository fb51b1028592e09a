// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException (plain; members the mod calls).
package net.minecraft.nbt;

/** Thrown when reading NBT goes over the accounter's size quota or depth limit. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) { super(message); }
}
