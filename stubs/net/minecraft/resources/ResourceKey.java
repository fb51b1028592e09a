// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (plain; members the mod calls).
package net.minecraft.resources;

import net.minecraft.core.Registry;

import java.util.Objects;

/** The key of an entry in a registry: the registry's id plus the entry's id. */
public final class ResourceKey<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        // This stub makes a new object on each call, so two equal keys may still differ by ==.
        // Minecraft interns keys, so equal ones there are one object.
        return new ResourceKey<>(registry.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return new ResourceKey<>(ROOT, id); }

    public Identifier identifier() { return identifier; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName) && k.identifier.equals(identifier);
    }

    @Override public int hashCode() { return Objects.hash(registryName, identifier); }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
