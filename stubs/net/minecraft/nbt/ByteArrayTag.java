// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** A byte array. */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] getAsByteArray() { return data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    /**
     * This stub prints the elements as "1, 2" with no suffix, unlike Minecraft, which prints a
     * byte array as [B;1B,2B].
     */
    @Override public String toString() { return "[B;" + Arrays.toString(data).replaceAll("[\\[\\]]", "") + "]"; }
}
