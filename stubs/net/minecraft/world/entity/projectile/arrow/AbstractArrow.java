// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow (plain; an arrow in flight).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** Hurts what it meets by twice its speed; sticks in a block and vanishes later. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean inGround, critArrow;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public void setCritArrow(boolean c) { critArrow = c; }
    @Override protected double gravity() { return 0.05; }

    @Override
    public void tick() {
        if (inGround) {
            baseTick();
            // Counts ticks since spawn here; the game counts ticks since the arrow stuck.
            if (tickCount > 1200) discard();
            return;
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(ServerLevel level, LivingEntity target) {
        int dmg = (int) Math.ceil(Math.max(0, getDeltaMovement().length() * baseDamage));
        if (critArrow) dmg += (int) (Math.random() * (dmg / 2 + 2));
        target.hurtServer(level, level.damageSources().arrow(this, getOwner()), dmg);
        discard();
    }

    @Override
    protected void onHitBlock(ServerLevel level) {
        inGround = true;
        setDeltaMovement(0, 0, 0);
    }
}
