// Stand-in for Minecraft's net.minecraft.nbt.StringTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** A string value (stored as modified UTF-8). */
public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String v) { return new StringTag(v); }

    @Override public byte getId() { return TAG_STRING; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public StringTag copy() { return this; }

    @Override public Optional<String> asString() { return Optional.of(value); }

    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
