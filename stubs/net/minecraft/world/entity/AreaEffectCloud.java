// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud (plain; members the mod calls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lingering cloud (e.g. dragon's breath); it fades after its duration. */
public class AreaEffectCloud extends Entity {
    private int duration = 600;
    private float radius = 3.0f;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }

    public float getRadius() { return radius; }
    public void setRadius(float r) { radius = r; }
    public void setDuration(int d) { duration = d; }

    @Override
    public void tick() {
        super.tick();
        if (tickCount >= duration) discard();
    }
}
