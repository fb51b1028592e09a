// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper (plain; members the mod calls).
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Walks at its target, swells within 3 blocks and bursts after 30 ticks of swelling, hurting what is near. */
public class Creeper extends Monster {
    private int swell;
    private int swellDir = -1;

    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }

    /** 1 while swelling, -1 otherwise. */
    public int getSwellDir() { return swellDir; }

    @Override
    protected void serverAiStep(ServerLevel level) {
        super.serverAiStep(level);
        LivingEntity t = getTarget();
        swellDir = t != null && distanceToSqr(t) < 9.0 ? 1 : -1;
        swell = Math.max(0, swell + swellDir);
        if (swell >= 30) {
            // Unlike Minecraft, this burst breaks no blocks, and its damage takes no account of
            // cover.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3.0), e -> e != this)) {
                double d = Math.sqrt(distanceToSqr(e));
                e.hurtServer(level, level.damageSources().explosion(this, this), (float) Math.max(0, (1 - d / 6.0) * 43));
            }
            discard();
        }
    }

    /** Only bursts, never hits. */
    @Override
    protected void tryAttack(ServerLevel level) { }
}
