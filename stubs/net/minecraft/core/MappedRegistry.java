// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (plain; members the mod calls).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A registry backed by maps. An optional default id gives unknown lookups a value (blocks and items: air).
 * An optional bootstrap runs once before the first read, so the classes whose static initialisers register
 * the contents (Blocks, Items, ...) are loaded by then.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private Runnable bootstrap;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null, null); }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, Runnable bootstrap) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrap = bootstrap;
    }

    private void ready() {
        Runnable b = bootstrap;
        if (b != null) {
            bootstrap = null;
            b.run();
        }
    }

    @Override public <V extends T> V register(Identifier id, V value) {
        registerForHolder(id, value);
        return value;
    }

    @Override public Holder.Reference<T> registerForHolder(Identifier id, T value) {
        // This stub refuses only a repeated id, and at any time, unlike Minecraft, whose registry
        // also refuses a repeated value and refuses every addition once it is frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id in " + key.identifier() + ": " + id);
        @SuppressWarnings("unchecked")
        ResourceKey<T> k = ResourceKey.create((ResourceKey<Registry<T>>) key, id);
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(id, ref);
        byValue.put(value, ref);
        byIndex.add(value);
        return ref;
    }

    @Override public Identifier getKey(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultId;
    }

    @Override public T getValue(Identifier id) {
        ready();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override public Optional<T> getOptional(Identifier id) {
        ready();
        return Optional.ofNullable(byId.get(id)).map(Holder.Reference::value);
    }

    @Override public boolean containsKey(Identifier id) {
        ready();
        return byId.containsKey(id);
    }

    @Override public Set<ResourceKey<T>> registryKeySet() {
        ready();
        Set<ResourceKey<T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> r : byId.values()) out.add(r.key());
        return out;
    }

    @Override public Optional<Holder.Reference<T>> get(Identifier id) {
        ready();
        return Optional.ofNullable(byId.get(id));
    }

    @Override public Holder<T> wrapAsHolder(T value) {
        ready();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override public Iterator<T> iterator() {
        ready();
        return Collections.unmodifiableList(new ArrayList<>(byIndex)).iterator();
    }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
