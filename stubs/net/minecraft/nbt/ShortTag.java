// Stand-in for Minecraft's net.minecraft.nbt.ShortTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A short value. */
public record ShortTag(short value) implements NumericTag {
    public static ShortTag valueOf(short v) { return new ShortTag(v); }

    @Override public byte getId() { return TAG_SHORT; }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override public ShortTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "s"; }
}
