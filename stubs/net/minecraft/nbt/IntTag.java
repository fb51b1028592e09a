// Stand-in for Minecraft's net.minecraft.nbt.IntTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An int value. */
public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int v) { return new IntTag(v); }

    @Override public byte getId() { return TAG_INT; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override public IntTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return String.valueOf(value); }
}
