// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud (plain; members the mod calls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lingering cloud (e.g. dragon's breath); it fades after its duration. */
public class AreaEffectCloud extends Entity {
    private int duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        // Only fades and applies no effects, unlike the game's cloud.
        if (tickCount >= duration) discard();
    }
}
