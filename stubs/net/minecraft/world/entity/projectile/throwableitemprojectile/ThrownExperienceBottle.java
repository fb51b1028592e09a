// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle (plain).
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** A thrown bottle o' enchanting: breaks where it lands into 3-11 experience worth of orbs. */
public class ThrownExperienceBottle extends Projectile {
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) { super(type, level); }

    @Override protected double gravity() { return 0.07; }

    @Override protected void onHitEntity(ServerLevel level, LivingEntity target) { breakHere(level); }
    @Override protected void onHitBlock(ServerLevel level) { breakHere(level); }

    private void breakHere(ServerLevel level) {
        java.util.Random r = new java.util.Random();
        // No breaking sound or splash particles here, unlike the game.
        ExperienceOrb.award(level, position(), 3 + r.nextInt(5) + r.nextInt(5));
        discard();
    }
}
