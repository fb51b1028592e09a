// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext (plain; members the mod calls).
package net.minecraft.commands;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/** The registries the argument types built at registration look ids up in (enchantments, for one). */
public interface CommandBuildContext extends RegistryAccess {
    static CommandBuildContext simple(RegistryAccess registries) {
        return new CommandBuildContext() {
            @Override
            public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
                return registries.lookupOrThrow(key);
            }
        };
    }
}
