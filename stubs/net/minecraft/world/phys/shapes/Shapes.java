// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes (plain; members the mod calls).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;

/** Shape factories. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /** A box in block-local coordinates (0..1). */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        // Skips Minecraft's check that no min exceeds its max, which throws
        // IllegalArgumentException.
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }

    private Shapes() {}
}
