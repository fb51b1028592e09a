/*
 * Mutable A* search node. f is set to g + h only in the constructor, so code that later assigns g
 * or h must update f by hand. Parent links let a path be read back from its last node.
 */
package mobius.bcb.pathfinding;

import net.minecraft.core.BlockPos;

/** A node of the A* search: a position, its costs, the node it came from and how it was reached. */
public class PathNode {
    public enum MoveType {
        START, WALK, BREAK_WALK, JUMP, BREAK_JUMP, FALL, FALL_FAR, CLIMB, CLIMB_EXIT,
        PILLAR_UP, BRIDGE, SWIM, WATER_LEDGE, WATER_TOWER, MINE_DOWN
    }

    public BlockPos pos;
    public double g;
    public double h;
    public double f;
    public PathNode parent;
    public MoveType moveType;
    /** The block this step has to break, if any (set by the pathfinder, read by the executor). */
    public BlockPos breakTarget = null;

    public PathNode(BlockPos pos, double g, double h, PathNode parent, MoveType moveType) {
        this.pos = pos;
        this.g = g;
        this.h = h;
        this.f = g + h;
        this.parent = parent;
        this.moveType = moveType;
    }
}
