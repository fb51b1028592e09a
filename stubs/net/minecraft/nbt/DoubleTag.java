// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A double value. */
public record DoubleTag(double value) implements NumericTag {
    public static DoubleTag valueOf(double v) { return new DoubleTag(v); }

    @Override public byte getId() { return TAG_DOUBLE; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override public DoubleTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "d"; }
}
