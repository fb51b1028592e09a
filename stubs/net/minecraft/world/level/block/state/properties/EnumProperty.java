// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty (plain; members the mod calls).
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/** An enum-valued property; a value's text form is its lower-case constant name. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> clazz, List<T> values) {
        super(name, clazz);
        this.values = values;
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, clazz, List.of(clazz.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) {
        return new EnumProperty<>(name, clazz, List.of(values));
    }

    @Override
    public List<T> getPossibleValues() { return values; }

    @Override
    public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
