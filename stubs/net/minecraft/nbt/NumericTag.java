// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (plain; members the mod calls).
package net.minecraft.nbt;

import java.util.Optional;

/** A tag holding a number. */
public interface NumericTag extends Tag {
    Number box();

    @Override default Optional<Number> asNumber() { return Optional.of(box()); }
}
