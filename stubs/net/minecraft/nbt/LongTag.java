// Stand-in for Minecraft's net.minecraft.nbt.LongTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A long value. */
public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long v) { return new LongTag(v); }

    @Override public byte getId() { return TAG_LONG; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override public LongTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "L"; }
}
