// Stand-in for Minecraft's net.minecraft.core.Holder (plain; members the mod calls).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;

/** A wrapped registry value, with its key when it has one. */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }

    /** Tag membership is held by the tag itself. */
    default boolean is(TagKey<T> tag) { return tag.contains(value()); }

    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A holder of a value that is in no registry. */
    record Direct<T>(T value) implements Holder<T> {
        /**
         * A direct holder in this stub still answers is(TagKey) by asking the tag, unlike
         * Minecraft, whose direct holder always answers false there.
         */
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    /** The holder of a registered entry. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override public T value() { return value; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
