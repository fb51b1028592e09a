// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Named tags. Getters return an Optional that is empty when the key is missing or holds another type;
 * numeric getters accept any numeric tag. The "Or" getters give the default instead.
 */
public class CompoundTag implements Tag {
    /**
     * keySet, write and toString follow insertion order in this stub, unlike Minecraft's
     * CompoundTag, which keeps its entries in a HashMap.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }

    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }

    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }

    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }

    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }

    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }

    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }

    public Optional<Byte> getByte(String key) { return opt(key).flatMap(Tag::asByte); }

    public Optional<Integer> getInt(String key) { return opt(key).flatMap(Tag::asInt); }

    public Optional<Float> getFloat(String key) { return opt(key).flatMap(Tag::asFloat); }

    public Optional<Double> getDouble(String key) { return opt(key).flatMap(Tag::asDouble); }

    public Optional<Boolean> getBoolean(String key) { return opt(key).flatMap(Tag::asBoolean); }

    public Optional<String> getString(String key) { return opt(key).flatMap(Tag::asString); }

    public Optional<byte[]> getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? Optional.of(t.getAsByteArray()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? Optional.of(t.getAsIntArray()) : Optional.empty();
    }

    public Optional<long[]> getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? Optional.of(t.getAsLongArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) { return opt(key).flatMap(Tag::asCompound); }

    public Optional<ListTag> getList(String key) { return opt(key).flatMap(Tag::asList); }

    public byte getByteOr(String key, byte def) { return getByte(key).orElse(def); }

    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }

    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }

    public double getDoubleOr(String key, double def) { return getDouble(key).orElse(def); }

    public String getStringOr(String key, String def) { return getString(key).orElse(def); }

    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public Set<String> keySet() { return tags.keySet(); }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        for (Map.Entry<String, Tag> e : tags.entrySet()) c.tags.put(e.getKey(), e.getValue().copy());
        return c;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            // Keys are printed bare in this stub, unlike Minecraft's SNBT output, which quotes a
            // key that is not a plain word.
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
