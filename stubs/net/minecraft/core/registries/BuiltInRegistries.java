// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (plain; members the mod calls).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * The static registries. Their contents are registered by the static initialisers of Blocks, Items,
 * EntityType(s), Fluids and MobEffects; the first read of any of these registries loads those classes.
 * (Registering never triggers that load, so those initialisers may register freely, but should not read.)
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty");
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);

    private static final String[] CONTENT_CLASSES = {
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.entity.EntityTypes",
            "net.minecraft.world.effect.MobEffects",
    };
    private static volatile boolean bootstrapped;

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultPath) {
        return new MappedRegistry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath),
                BuiltInRegistries::bootstrap);
    }

    /** Loads the classes that fill the registries (once). */
    public static void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        for (String name : CONTENT_CLASSES) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                // that owner has no constants class
            }
        }
    }

    private BuiltInRegistries() {}
}
