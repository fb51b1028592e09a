// Stand-in for Minecraft's net.minecraft.core.Direction (plain; members the mod calls).
package net.minecraft.core;

import net.minecraft.util.Mth;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** The six block faces, in the order DOWN, UP, NORTH, SOUTH, WEST, EAST. */
public enum Direction {
    DOWN(0, -1, 0, -1),
    UP(0, 1, 0, -1),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    // Index among the horizontal faces counted clockwise from SOUTH (yaw 0), -1 for UP and DOWN.
    private final int data2d;

    Direction(int stepX, int stepY, int stepZ, int data2d) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
    }

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    public int getStepX() { return stepX; }

    public int getStepY() { return stepY; }

    public int getStepZ() { return stepZ; }

    /**
     * This stub builds a new Vec3i on each call, unlike Minecraft, whose Direction returns one
     * stored vector per face.
     */
    public Vec3i getUnitVec3i() { return new Vec3i(stepX, stepY, stepZ); }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Clockwise seen from above; throws for UP and DOWN. */
    public Direction getClockWise() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return BY_2D[(data2d + 1) & 3];
    }

    /** Yaw of a horizontal face: SOUTH 0, WEST 90, NORTH 180, EAST 270. */
    public float toYRot() { return (data2d & 3) * 90.0F; }

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    @Override public String toString() { return getName(); }

    public static Direction from2DDataValue(int i) { return BY_2D[Math.abs(i % 4)]; }

    /** The horizontal face a yaw looks toward. */
    public static Direction fromYRot(double yRot) { return from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3); }

    /** The face whose normal points most along (x, y, z). */
    public static Direction getNearest(double x, double y, double z) { return getNearest(x, y, z, NORTH); }

    /** As above, but {@code orElse} for a zero vector. */
    public static Direction getNearest(double x, double y, double z, Direction orElse) {
        Direction best = orElse;
        double bestDot = 0;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
    }

    /** The horizontal faces N, E, S, W. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
