// Stand-in for Minecraft's net.minecraft.world.entity.Entity (plain; members the mod calls, plus a simple movement model).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Keeps position, motion, fire, fluids and riding in plain fields, whereas the game's entity also
 * keeps flags such as fire and crouching in synced data sent to clients, which this stub lacks.
 */
public abstract class Entity {
    private static int nextId = 1;

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);
        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
    }

    private final int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    protected boolean onGround;
    public boolean horizontalCollision, verticalCollision;
    public double fallDistance;
    public int tickCount;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean shiftKeyDown, sprinting, noGravity;
    private int remainingFireTicks;
    protected boolean wasTouchingWater, wasInLava;
    /** Ticks spent standing in a portal block, and ticks before another portal may be taken. */
    protected int portalTime, portalCooldown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // --- identity ---
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    /**
     * Never gives a custom name, while the game's getName returns the custom name when one is set.
     */
    public Component getName() { return type.getDescription(); }
    public boolean isSpectator() { return false; }

    /** The target of MovementAuthorityMixin: on the server every entity here moves itself. */
    public boolean isLocalInstanceAuthoritative() { return level != null && !level.isClientSide(); }

    // --- position and rotation ---
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = x; yo = y; zo = z;
        setYRot(yRot); setXRot(xRot);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90f, Math.min(90f, xRot)); }
    public void setYHeadRot(float rot) { }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    /** Unit vector along the given pitch and yaw (degrees). */
    public static Vec3 lookVector(float xRot, float yRot) {
        double p = Math.toRadians(xRot), yw = Math.toRadians(-yRot);
        double c = Math.cos(p);
        return new Vec3(Math.sin(yw) * c, -Math.sin(p), Math.cos(yw) * c);
    }
    public Vec3 getLookAngle() { return lookVector(xRot, yRot); }
    /**
     * Ignores the partial tick, while the game interpolates from the previous rotation toward the
     * current one.
     */
    public Vec3 getViewVector(float partial) { return getLookAngle(); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }

    // --- size ---
    public Pose getPose() { return shiftKeyDown ? Pose.CROUCHING : Pose.STANDING; }
    public float getBbWidth() { return type.width(); }
    public float getBbHeight() { return getPose() == Pose.CROUCHING ? type.height() - 0.3f : type.height(); }
    public float getEyeHeight(Pose pose) { return (pose == Pose.CROUCHING ? type.height() - 0.3f : type.height()) * 0.85f; }
    public float getEyeHeight() { return getEyeHeight(getPose()); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    public AABB getBoundingBox() { return boxAt(x, y, z); }
    protected AABB boxAt(double px, double py, double pz) {
        double w = getBbWidth() / 2.0;
        return new AABB(px - w, py, pz - w, px + w, py + getBbHeight(), pz + w);
    }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    // --- state flags ---
    public boolean onGround() { return onGround; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean s) { sprinting = s; }
    public boolean isNoGravity() { return noGravity; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isInLava() { return wasInLava; }
    /**
     * Counts the eye block as water whatever the fluid level, while the game compares the eyes
     * with the fluid's surface height.
     */
    public boolean isUnderWater() { return fluidAt(getEyeY(), true); }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void igniteForSeconds(float s) { remainingFireTicks = Math.max(remainingFireTicks, (int) (s * 20)); }
    public void clearFire() { remainingFireTicks = 0; }
    /**
     * Always false here, while the game reads the fire-immune flag of the entity type.
     */
    public boolean fireImmune() { return false; }

    /** True when the eyes are inside a block with a full collision box. */
    public boolean isInWall() {
        if (level == null) return false;
        BlockPos p = BlockPos.containing(x, getEyeY(), z);
        BlockState s = level.getBlockState(p);
        if (s.isAir()) return false;
        for (AABB b : s.getCollisionShape(level, p).toAabbs()) {
            if (b.move(p.getX(), p.getY(), p.getZ()).contains(x, getEyeY(), z)) return true;
        }
        return false;
    }

    private boolean fluidAt(double py, boolean water) {
        if (level == null) return false;
        var fs = level.getFluidState(BlockPos.containing(x, py, z));
        return fs.is(water ? FluidTags.WATER : FluidTags.LAVA);
    }

    /** True when any block the box touches holds the fluid. */
    protected boolean touchingFluid(boolean water) {
        // No flow push and no fluid height check here, unlike the game's fluid update.
        AABB b = getBoundingBox().deflate(0.001);
        for (int bx = (int) Math.floor(b.minX); bx <= (int) Math.floor(b.maxX); bx++)
            for (int by = (int) Math.floor(b.minY); by <= (int) Math.floor(b.maxY); by++)
                for (int bz = (int) Math.floor(b.minZ); bz <= (int) Math.floor(b.maxZ); bz++)
                    if (level.getFluidState(new BlockPos(bx, by, bz)).is(water ? FluidTags.WATER : FluidTags.LAVA)) return true;
        return false;
    }

    // --- riding ---
    public boolean isPassenger() { return vehicle != null; }
    public boolean startRiding(Entity e) {
        if (e == this || e == null) return false;
        stopRiding();
        vehicle = e;
        e.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // --- life ---
    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Leaves the vehicle for every reason, while the game does so only for reasons that
        // destroy the entity.
        stopRiding();
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
    /** Hurts the entity; plain entities ignore damage. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isPickable() { return false; }
    /** A player right-clicks this entity; plain entities do nothing. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    public boolean isAttackable() { return true; }

    // --- ticking and movement ---
    public void tick() { baseTick(); }

    public void baseTick() {
        xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot;
        tickCount++;
        if (level == null) return;
        wasTouchingWater = touchingFluid(true);
        wasInLava = touchingFluid(false);
        if (wasTouchingWater) { fallDistance = 0; remainingFireTicks = 0; }
        if (wasInLava && !fireImmune()) {
            igniteForSeconds(15);
            if (level instanceof ServerLevel sl) hurtServer(sl, sl.damageSources().lava(), 4.0f);
        }
        if (remainingFireTicks > 0) {
            // This burn damage also lands while in lava, whereas the game skips it there.
            if (remainingFireTicks % 20 == 0 && !fireImmune() && level instanceof ServerLevel sl)
                hurtServer(sl, sl.damageSources().onFire(), 1.0f);
            remainingFireTicks--;
        }
        if (portalCooldown > 0) portalCooldown--;
        // a passenger sits on its vehicle
        if (vehicle != null) {
            if (vehicle.isRemoved()) stopRiding();
            else setPos(vehicle.getX(), vehicle.getY() + vehicle.getBbHeight() * 0.75, vehicle.getZ());
        }
    }

    /** Moves by the given offset, colliding per axis (Y, then X, then Z) with block collision boxes. */
    public void move(Vec3 wanted) {
        // Collides only with block boxes, always clips X before Z and tries a single step height,
        // while the game also collides with the world border and some entities and clips the
        // larger horizontal component first.
        AABB box = getBoundingBox();
        List<AABB> solids = collisionBoxes(box.expandTowards(wanted.x, wanted.y, wanted.z).inflate(1.0e-7));
        double dy = clip(solids, box, wanted.y, 1);
        box = box.move(0, dy, 0);
        double dx = clip(solids, box, wanted.x, 0);
        box = box.move(dx, 0, 0);
        double dz = clip(solids, box, wanted.z, 2);
        boolean xHit = Math.abs(dx - wanted.x) > 1.0e-7, zHit = Math.abs(dz - wanted.z) > 1.0e-7;
        // Step up a low ledge (slab, path edge) while walking on the ground.
        float step = maxUpStep();
        if ((xHit || zHit) && step > 0 && (onGround || (wanted.y < 0 && dy > wanted.y))) {
            AABB start = getBoundingBox();
            List<AABB> more = collisionBoxes(start.expandTowards(wanted.x, step, wanted.z).inflate(1.0e-7));
            double sy = clip(more, start, step, 1);
            AABB s = start.move(0, sy, 0);
            double sx = clip(more, s, wanted.x, 0);
            s = s.move(sx, 0, 0);
            double sz = clip(more, s, wanted.z, 2);
            s = s.move(0, 0, sz);
            double down = clip(more, s, -sy, 1);
            if (sx * sx + sz * sz > dx * dx + dz * dz + 1.0e-7) {
                dx = sx; dz = sz; dy = sy + down;
                xHit = Math.abs(dx - wanted.x) > 1.0e-7; zHit = Math.abs(dz - wanted.z) > 1.0e-7;
            }
        }
        setPos(x + dx, y + dy, z + dz);
        horizontalCollision = xHit || zHit;
        verticalCollision = Math.abs(dy - wanted.y) > 1.0e-7;
        boolean landed = verticalCollision && wanted.y < 0;
        if (landed) {
            if (fallDistance > 0) checkFallDamage(fallDistance);
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
        onGround = landed;
        Vec3 v = deltaMovement;
        setDeltaMovement(xHit ? 0 : v.x, verticalCollision ? 0 : v.y, zHit ? 0 : v.z);
    }

    protected float maxUpStep() { return 0.0f; }
    /** Called on landing with the distance fallen; living entities take damage. */
    protected void checkFallDamage(double fell) { }

    /** The collision boxes of the blocks inside the area, in world coordinates. */
    protected List<AABB> collisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        if (level == null) return out;
        int x0 = (int) Math.floor(area.minX), x1 = (int) Math.floor(area.maxX);
        int y0 = (int) Math.floor(area.minY) - 1, y1 = (int) Math.floor(area.maxY);
        int z0 = (int) Math.floor(area.minZ), z1 = (int) Math.floor(area.maxZ);
        for (int bx = x0; bx <= x1; bx++)
            for (int by = y0; by <= y1; by++)
                for (int bz = z0; bz <= z1; bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir()) continue;
                    VoxelShape shape = s.getCollisionShape(level, p);
                    if (shape.isEmpty()) continue;
                    for (AABB b : shape.toAabbs()) out.add(b.move(bx, by, bz));
                }
        return out;
    }

    /** How far the box can go along one axis (0 x, 1 y, 2 z) before touching a solid box. */
    private static double clip(List<AABB> solids, AABB box, double d, int axis) {
        if (d == 0) return 0;
        for (AABB s : solids) {
            boolean overlap = switch (axis) {
                case 0 -> s.maxY > box.minY && s.minY < box.maxY && s.maxZ > box.minZ && s.minZ < box.maxZ;
                case 1 -> s.maxX > box.minX && s.minX < box.maxX && s.maxZ > box.minZ && s.minZ < box.maxZ;
                default -> s.maxX > box.minX && s.minX < box.maxX && s.maxY > box.minY && s.minY < box.maxY;
            };
            if (!overlap) continue;
            double lo = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            double hi = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            double slo = axis == 0 ? s.minX : axis == 1 ? s.minY : s.minZ;
            double shi = axis == 0 ? s.maxX : axis == 1 ? s.maxY : s.maxZ;
            if (d > 0 && hi <= slo + 1.0e-7) d = Math.min(d, slo - hi);
            else if (d < 0 && lo >= shi - 1.0e-7) d = Math.max(d, shi - lo);
        }
        return Math.abs(d) < 1.0e-7 ? 0 : d;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }
}
