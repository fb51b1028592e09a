// Stand-in for Minecraft's net.minecraft.nbt.Tag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** One NBT value. The ids are those of the NBT binary format. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    /** Writes the payload (without id or name) in the binary format. */
    void write(DataOutput out) throws IOException;

    Tag copy();

    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<Byte> asByte() { return asNumber().map(Number::byteValue); }

    default Optional<Integer> asInt() { return asNumber().map(Number::intValue); }

    default Optional<Float> asFloat() { return asNumber().map(Number::floatValue); }

    default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }

    default Optional<Boolean> asBoolean() { return asNumber().map(n -> n.byteValue() != 0); }

    default Optional<CompoundTag> asCompound() { return this instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }

    default Optional<ListTag> asList() { return this instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
}
