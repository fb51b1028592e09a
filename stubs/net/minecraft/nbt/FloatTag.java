// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A float value. */
public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float v) { return new FloatTag(v); }

    @Override public byte getId() { return TAG_FLOAT; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override public FloatTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "f"; }
}
