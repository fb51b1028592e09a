// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A byte value. */
public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean v) { return v ? ONE : ZERO; }

    /**
     * Makes a new tag on each call, unlike Minecraft, which hands out one cached tag per byte
     * value.
     */
    public static ByteTag valueOf(byte v) { return new ByteTag(v); }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override public ByteTag copy() { return this; }

    @Override public Number box() { return value; }

    @Override public String toString() { return value + "b"; }
}
