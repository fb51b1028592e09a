// Stand-in for Minecraft's net.minecraft.core.BlockPos (plain; members the mod calls).
package net.minecraft.core;

import net.minecraft.util.Mth;

/** A block position; immutable except through {@link MutableBlockPos}. */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    // asLong packs x and z into 26 bits each and y into 12 bits: x | z | y from high to low.
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Position p) { return containing(p.x(), p.y(), p.z()); }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static int getX(long packed) { return (int) (packed << 0 >> (XZ_BITS + Y_BITS)); }

    public static int getY(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }

    public static int getZ(long packed) { return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos of(long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    @Override public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 && getClass() == BlockPos.class ? this
                : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    @Override public BlockPos offset(Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }

    @Override public BlockPos subtract(Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }

    public BlockPos above() { return offset(0, 1, 0); }

    public BlockPos above(int n) { return offset(0, n, 0); }

    public BlockPos below() { return offset(0, -1, 0); }

    public BlockPos below(int n) { return offset(0, -n, 0); }

    public BlockPos north() { return offset(0, 0, -1); }

    public BlockPos south() { return offset(0, 0, 1); }

    public BlockPos west() { return offset(-1, 0, 0); }

    public BlockPos east() { return offset(1, 0, 0); }

    public BlockPos relative(Direction d) { return offset(d.getStepX(), d.getStepY(), d.getStepZ()); }

    public BlockPos immutable() { return this; }

    @Override public String toString() { return "BlockPos{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}"; }

    /** Every position of the box spanned by the two corners (x fastest, then z, then y); fresh instances. */
    public static Iterable<BlockPos> betweenClosed(int x1, int y1, int z1, int x2, int y2, int z2) {
        // This stub sorts the corners for the int overload too, unlike Minecraft, whose int
        // overload takes its arguments already as the minimum and maximum corners.
        int minX = Math.min(x1, x2), minY = Math.min(y1, y2), minZ = Math.min(z1, z2);
        int maxX = Math.max(x1, x2), maxY = Math.max(y1, y2), maxZ = Math.max(z1, z2);
        return () -> new java.util.Iterator<>() {
            int x = minX, y = minY, z = minZ;

            @Override public boolean hasNext() { return y <= maxY; }

            @Override public BlockPos next() {
                if (!hasNext()) throw new java.util.NoSuchElementException();
                // This stub gives a new BlockPos on every call and steps x, then z, then y, unlike
                // Minecraft, whose iterator reuses one MutableBlockPos and steps x, then y, then
                // z.
                BlockPos p = new BlockPos(x, y, z);
                if (++x > maxX) { x = minX; if (++z > maxZ) { z = minZ; y++; } }
                return p;
            }
        };
    }

    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    /** A BlockPos whose coordinates can be changed in place; offsets still return new immutable positions. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }

        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }

        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }

        @Override public BlockPos immutable() { return new BlockPos(this); }
    }
}
