// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property (plain; members the mod calls).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name, Class<T> clazz) {
        // The value class is dropped in this stub, unlike Minecraft, which keeps it for
        // getValueClass.
        this.name = name;
    }

    public String getName() { return name; }

    public abstract List<T> getPossibleValues();

    /** The text form of a value, as in "facing=north". */
    public abstract String getName(T value);

    /** Parses the text form; empty when it names no value. */
    public Optional<T> getValue(String text) {
        for (T v : getPossibleValues()) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() { return name; }
}
