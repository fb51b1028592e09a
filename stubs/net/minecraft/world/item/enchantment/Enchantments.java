// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments (plain; keys, plus the registry they live in).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    /** Every enchantment below, keyed by id; what a level's registry access hands out for ENCHANTMENT. */
    public static final Registry<Enchantment> REGISTRY = new MappedRegistry<>(Registries.ENCHANTMENT);

    public static final ResourceKey<Enchantment> PROTECTION = key("protection", 4);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = key("feather_falling", 4);
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness", 5);
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback", 2);
    public static final ResourceKey<Enchantment> LOOTING = key("looting", 3);
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency", 5);
    public static final ResourceKey<Enchantment> SILK_TOUCH = key("silk_touch", 1);
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking", 3);
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune", 3);
    public static final ResourceKey<Enchantment> POWER = key("power", 5);
    public static final ResourceKey<Enchantment> INFINITY = key("infinity", 1);
    public static final ResourceKey<Enchantment> LUCK_OF_THE_SEA = key("luck_of_the_sea", 3);
    public static final ResourceKey<Enchantment> LURE = key("lure", 3);
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty", 3);
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide", 3);
    public static final ResourceKey<Enchantment> LUNGE = key("lunge", 3);
    public static final ResourceKey<Enchantment> MENDING = key("mending", 1);

    private static ResourceKey<Enchantment> key(String name, int maxLevel) {
        Identifier id = Identifier.withDefaultNamespace(name);
        // Only this stub fills a registry here; in Minecraft this class holds only keys, and the
        // enchantments and their levels come from data packs that the server loads.
        REGISTRY.register(id, new Enchantment(name, maxLevel));
        return ResourceKey.create(Registries.ENCHANTMENT, id);
    }

    private Enchantments() {}
}
