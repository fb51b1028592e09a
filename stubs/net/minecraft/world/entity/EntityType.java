// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (plain; members the mod calls).
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** A kind of entity: its factory, category and size. The constants live in {@link EntityTypes}. */
public class EntityType<T extends Entity> {
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final MobCategory category;
    private final float width, height;

    public EntityType(BiFunction<EntityType<T>, Level, T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this type in the level (not yet added), or null for a type that cannot be summoned. */
    public T create(Level level) { return factory == null ? null : factory.apply(this, level); }

    public MobCategory getCategory() { return category; }
    public float width() { return width; }
    public float height() { return height; }

    /** The readable name, e.g. "Zombie" for minecraft:zombie. */
    public Component getDescription() {
        // Builds a literal from the id path, so piglin_brute gives "Piglin Brute", while the game
        // returns a translatable key.
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        StringBuilder b = new StringBuilder();
        for (String w : (id == null ? "entity" : id.getPath()).split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.literal(b.toString());
    }

    public String toShortString() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "?" : id.getPath();
    }

    @Override
    public String toString() { return "EntityType[" + toShortString() + "]"; }
}
