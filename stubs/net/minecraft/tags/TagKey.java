// Stand-in for Minecraft's net.minecraft.tags.TagKey (plain; members the mod calls).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named tag of a registry. The same registry and id give the same instance, and that instance holds
 * its members: the owners of blocks, items, fluids and biomes add them when they register their values.
 */
public final class TagKey<T> {
    private static final Map<String, TagKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;
    /**
     * Members live on the key here, filled by add; in Minecraft a key holds none and data packs
     * fill tags.
     */
    private final Set<T> members = Collections.synchronizedSet(new LinkedHashSet<>());

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return (TagKey<T>) INTERNED.computeIfAbsent(registry.identifier() + "#" + location,
                k -> new TagKey<>(registry, location));
    }

    /** Adds members; returns this tag. */
    @SafeVarargs
    public final TagKey<T> add(T... values) {
        Collections.addAll(members, values);
        return this;
    }

    public boolean contains(Object value) { return members.contains(value); }

    @Override public String toString() { return "TagKey[" + registry.identifier() + " / " + location + "]"; }
}
