// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile (plain; a thrown or shot entity).
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Flies with gravity and drag; hits the first living entity on its path (not its owner early on) or a block. */
public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }
    protected double gravity() { return 0.03; }
    protected double drag() { return isInWater() ? 0.8 : 0.99; }

    public void shoot(double dx, double dy, double dz, float velocity, float inaccuracy) {
        Vec3 v = new Vec3(dx, dy, dz).normalize()
                .add(gaussian() * 0.0075 * inaccuracy, gaussian() * 0.0075 * inaccuracy, gaussian() * 0.0075 * inaccuracy)
                .scale(velocity);
        setDeltaMovement(v);
        setYRot((float) Math.toDegrees(Math.atan2(-v.x, v.z)));
        setXRot((float) Math.toDegrees(-Math.atan2(v.y, v.horizontalDistance())));
    }

    /** Shoots along the shooter's look (pitch, yaw in degrees). */
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float zOffset, float velocity, float inaccuracy) {
        Vec3 d = Entity.lookVector(xRot + zOffset, yRot);
        shoot(d.x, d.y, d.z, velocity, inaccuracy);
        Vec3 s = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(s.x, shooter.onGround() ? 0 : s.y, s.z));
    }

    private static double gaussian() { return new java.util.Random().nextGaussian(); }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        Vec3 v = getDeltaMovement();
        Vec3 from = position();
        LivingEntity hit = firstHit(from, from.add(v));
        if (hit != null && level() instanceof ServerLevel sl) {
            onHitEntity(sl, hit);
            return;
        }
        move(v);
        if ((horizontalCollision || verticalCollision) && level() instanceof ServerLevel sl) {
            onHitBlock(sl);
            if (isRemoved()) return;
        }
        double f = drag();
        Vec3 now = getDeltaMovement();
        setDeltaMovement(now.x * f, now.y * f - gravity(), now.z * f);
        if (tickCount > 1200 || getY() < level().getMinY() - 64) discard();
    }

    private LivingEntity firstHit(Vec3 from, Vec3 to) {
        AABB sweep = getBoundingBox().expandTowards(to.x - from.x, to.y - from.y, to.z - from.z).inflate(1.0);
        LivingEntity best = null;
        double bestT = 2;
        // Only living entities are hit here; the game's projectiles can also hit other entities,
        // such as boats or end crystals.
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, sweep, e -> e.isAlive() && canHit(e))) {
            double t = clipT(e.getBoundingBox().inflate(0.3), from, to);
            if (t >= 0 && t < bestT) { bestT = t; best = e; }
        }
        return best;
    }

    /**
     * The owner can be hit after five ticks here; the game waits until the projectile has left the
     * owner's bounding box.
     */
    protected boolean canHit(Entity e) { return e != owner || tickCount > 5; }

    /** Where (0..1) the segment from-to enters the box, or -1. */
    private static double clipT(AABB b, Vec3 from, Vec3 to) {
        double t0 = 0, t1 = 1;
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0e-9) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1;
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], c = (hi[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(a, c));
            t1 = Math.min(t1, Math.max(a, c));
            if (t0 > t1) return -1;
        }
        return t0;
    }

    protected void onHitEntity(ServerLevel level, LivingEntity target) { discard(); }
    protected void onHitBlock(ServerLevel level) { discard(); }
}
