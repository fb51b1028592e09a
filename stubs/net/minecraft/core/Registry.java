// Stand-in for Minecraft's net.minecraft.core.Registry (plain; members the mod calls).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Optional;
import java.util.Set;

/** Values keyed by Identifier, in registration order. The usual implementation is {@link MappedRegistry}. */
public interface Registry<T> extends Iterable<T> {
    /** Adds the value under the id and returns it. */
    <V extends T> V register(Identifier id, V value);

    /** Adds the value under the id and returns its holder. */
    Holder.Reference<T> registerForHolder(Identifier id, T value);

    /** The id of a value; for a registry with a default, the default id when unregistered, else null. */
    Identifier getKey(T value);

    /** The value of an id; for a registry with a default (blocks, items: air), the default when unknown, else null. */
    T getValue(Identifier id);

    Optional<T> getOptional(Identifier id);

    boolean containsKey(Identifier id);

    Set<ResourceKey<T>> registryKeySet();

    Optional<Holder.Reference<T>> get(Identifier id);

    default Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }

    /** The registered holder of the value, or a direct holder when it is not registered. */
    Holder<T> wrapAsHolder(T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) { return registry.register(id, value); }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return registry.register(Identifier.parse(id), value);
    }
}
