// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (plain; members the mod calls).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantments;

/** Finds a registry by its key: the built-in ones and the enchantments. */
public interface RegistryAccess {
    RegistryAccess SERVER = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        // Only these six keys resolve in this stub, unlike a Minecraft RegistryAccess, which finds
        // every registry it holds, such as biomes.
        Registry<?> r = key.equals(Registries.ENCHANTMENT) ? Enchantments.REGISTRY
                : key.equals(Registries.BLOCK) ? BuiltInRegistries.BLOCK
                : key.equals(Registries.ITEM) ? BuiltInRegistries.ITEM
                : key.equals(Registries.ENTITY_TYPE) ? BuiltInRegistries.ENTITY_TYPE
                : key.equals(Registries.FLUID) ? BuiltInRegistries.FLUID
                : key.equals(Registries.MOB_EFFECT) ? BuiltInRegistries.MOB_EFFECT : null;
        if (r == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) r;
    }
}
