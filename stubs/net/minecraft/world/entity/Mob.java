// Stand-in for Minecraft's net.minecraft.world.entity.Mob (plain; members the mod calls, plus the simple hostile AI).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * A mob. The only AI: a hostile one ({@link Enemy}) targets the nearest survival player within 16 blocks,
 * walks at it (jumping up ledges) and hits it once a second when in reach.
 */
public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private int attackCooldown;
    protected float attackDamage = 3.0f;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        setSpeed(0.23f);
    }

    public LivingEntity getTarget() { return target; }

    @Override
    public void aiStep() {
        if (level() instanceof ServerLevel sl) serverAiStep(sl);
        super.aiStep();
    }

    protected void serverAiStep(ServerLevel level) {
        xxa = zza = 0;
        setJumping(false);
        if (!(this instanceof Enemy)) return;
        if (target != null && (!target.isAlive() || distanceToSqr(target) > 32 * 32
                || target instanceof ServerPlayer sp && !sp.gameMode.isSurvival())) target = null;
        if (target == null && tickCount % 10 == 0) target = nearestSurvivalPlayer(level, 16);
        if (attackCooldown > 0) attackCooldown--;
        if (target == null) return;
        double dx = target.getX() - getX(), dz = target.getZ() - getZ();
        setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        double reach = getBbWidth() * 2.0 + target.getBbWidth() * 0.5 + 0.6;
        double distSq = dx * dx + dz * dz;
        double dy = target.getY() - getY();
        if (distSq > reach * reach * 0.5) {
            zza = 0.5f; // about a player's walking pace, so a sprinting player gets away
            if (horizontalCollision && onGround()) setJumping(true);
        }
        if (distSq <= reach * reach && Math.abs(dy) < 2.5) {
            tryAttack(level);
        }
    }

    /** Once per attack cooldown, hit the target. */
    protected void tryAttack(ServerLevel level) {
        if (attackCooldown > 0) return;
        attackCooldown = 20;
        swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        // Damage is the fixed attackDamage field here, whereas Minecraft's melee hit reads the
        // attack damage attribute and applies the held weapon's enchantments.
        target.hurtServer(level, level.damageSources().mobAttack(this), attackDamage);
    }

    protected ServerPlayer nearestSurvivalPlayer(ServerLevel level, double range) {
        ServerPlayer best = null;
        double bestD = range * range;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || !p.gameMode.isSurvival()) continue;
            double d = distanceToSqr(p);
            if (d <= bestD) { bestD = d; best = p; }
        }
        return best;
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        super.die(source);
        target = null;
    }
}
