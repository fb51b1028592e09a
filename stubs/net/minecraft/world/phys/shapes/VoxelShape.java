// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (plain; members the mod calls).
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.List;

/** A shape made of boxes, in block-local coordinates (a full block is 0..1 on each axis). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /** Lowest coordinate on the axis; +infinity for an empty shape. */
    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, b.min(axis));
        return m;
    }

    /** Highest coordinate on the axis; -infinity for an empty shape. */
    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, b.max(axis));
        return m;
    }

    /**
     * Returns the stored boxes in an unmodifiable list, unlike Minecraft, which builds a new
     * mutable list from its voxel grid, where boxes may be merged.
     */
    public List<AABB> toAabbs() { return boxes; }

    /** The first face the segment hits, with this shape placed at pos; null when it misses. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) { return AABB.clip(boxes, from, to, pos); }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
