// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext (plain; members the mod calls).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who is asking for a collision shape: an entity, or nobody. */
public interface CollisionContext {
    /** The entity, or null for the empty context. */
    Entity getEntity();

    /**
     * Each call builds a new context, unlike Minecraft's single shared empty context.
     */
    static CollisionContext empty() { return () -> null; }

    static CollisionContext of(Entity entity) { return () -> entity; }
}
