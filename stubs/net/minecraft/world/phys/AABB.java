// Stand-in for Minecraft's net.minecraft.world.phys.AABB (plain; members the mod calls).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import java.util.Optional;

/** An immutable axis-aligned box. */
public class AABB {
    private static final double EPSILON = 1.0E-7;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** The unit box of a block. */
    public AABB(BlockPos p) { this(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 1, p.getZ() + 1); }

    public AABB(Vec3 a, Vec3 b) { this(a.x, a.y, a.z, b.x, b.y, b.z); }

    /** The box of the given size centred on the point. */
    public static AABB ofSize(Vec3 c, double sx, double sy, double sz) {
        return new AABB(c.x - sx / 2, c.y - sy / 2, c.z - sz / 2, c.x + sx / 2, c.y + sy / 2, c.z + sz / 2);
    }

    public double min(Direction.Axis a) { return a.choose(minX, minY, minZ); }

    public double max(Direction.Axis a) { return a.choose(maxX, maxY, maxZ); }

    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double d) { return inflate(d, d, d); }

    public AABB deflate(double d) { return inflate(-d); }

    /** Grows the box on the side the vector points to. */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(minX + Math.min(dx, 0), minY + Math.min(dy, 0), minZ + Math.min(dz, 0),
                maxX + Math.max(dx, 0), maxY + Math.max(dy, 0), maxZ + Math.max(dz, 0));
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(Vec3 v) { return move(v.x, v.y, v.z); }

    public AABB move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }

    /** True when the interiors overlap (touching faces do not count). */
    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(Vec3 v) { return contains(v.x, v.y, v.z); }

    /** Where the segment from a to b first enters the box (slab method); empty when it misses. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] t = clipT(from, to);
        return t == null ? Optional.empty() : Optional.of(from.lerp(to, t[0]));
    }

    /** Entry parameter and entry face index (0 x, 1 y, 2 z) of the segment, or null when it misses. */
    double[] clipT(Vec3 from, Vec3 to) {
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        // A segment that starts inside the box keeps tMin at 0 and face at -1, so clip returns the
        // start point in this stub; Minecraft's AABB.clip tests only the faces the ray enters
        // through and gives empty in that case.
        double tMin = 0, tMax = 1;
        int face = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < EPSILON) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            if (t1 > t2) { double s = t1; t1 = t2; t2 = s; }
            if (t1 > tMin) { tMin = t1; face = i; }
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return null;
        }
        return new double[]{tMin, face};
    }

    /** Ray-casts the boxes (in block-local coordinates, moved to pos); null when none is hit. */
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB b : boxes) {
            double[] t = b.move(pos).clipT(from, to);
            if (t == null || t[0] >= best) continue;
            best = t[0];
            Vec3 d = to.subtract(from);
            int axis = (int) t[1];
            // The face the ray enters through faces against the ray's direction on that axis.
            bestFace = axis < 0 ? Direction.getNearest(-d.x, -d.y, -d.z)
                    : axis == 0 ? (d.x > 0 ? Direction.WEST : Direction.EAST)
                    : axis == 1 ? (d.y > 0 ? Direction.DOWN : Direction.UP)
                    : (d.z > 0 ? Direction.NORTH : Direction.SOUTH);
        }
        return bestFace == null ? null : new BlockHitResult(from.lerp(to, best), bestFace, pos, false);
    }

    @Override public boolean equals(Object o) {
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }

    @Override public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
