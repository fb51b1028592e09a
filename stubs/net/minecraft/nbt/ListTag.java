// Stand-in for Minecraft's net.minecraft.nbt.ListTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags; written with the type of its elements, which must all be of one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag t) { return list.set(i, t); }

    @Override public void add(int i, Tag t) { list.add(i, t); }

    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public int size() { return list.size(); }

    private Optional<Tag> at(int i) { return i >= 0 && i < list.size() ? Optional.of(list.get(i)) : Optional.empty(); }

    public Optional<CompoundTag> getCompound(int i) { return at(i).flatMap(Tag::asCompound); }

    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }

    /** The id of the element type; TAG_END when empty. */
    public byte elementType() {
        if (list.isEmpty()) return TAG_END;
        byte t = list.get(0).getId();
        // A list mixing tag types throws here, so writing it fails; Minecraft's ListTag accepts
        // such lists and writes them by wrapping the elements.
        for (Tag e : list)
            if (e.getId() != t) throw new IllegalStateException("Mixed element types in a list: " + t + " and " + e.getId());
        return t;
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag e : list) e.write(out);
    }

    @Override public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag e : list) c.add(e.copy());
        return c;
    }

    @Override public String toString() { return list.toString(); }
}
