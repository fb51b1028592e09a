/*
 * Static block-level rules and costs for a grid pathfinder that works on a server world around one
 * player. The world checks (solid, passable, hazard, climbable, water, toggleable) let a search
 * decide where a body two cells tall can stand or move. The cost helpers turn block hardness and
 * the best hotbar tool speed into a break cost, and give a straight-line distance heuristic. The
 * inventory helpers pick or swap in a block to place, steering around one per-inventory avoided
 * block. That block must be set with setScaffoldAvoid before findPlaceableSlot or
 * takePlaceableSlot calls for it to have any effect.
 */
package mobius.bcb.pathfinding;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MovementHelper {

    /**
     * Costs share one unit, in which a straight walk step is 1; the diagonal cost is about the
     * square root of two.
     */
    public static final double COST_WALK = 1.0;
    public static final double COST_JUMP = 2.0;
    public static final double COST_FALL_PER = 0.5;
    public static final double COST_BREAK_BASE = 4.0;
    public static final double COST_PLACE = 1.5;
    public static final double COST_DIAGONAL = 1.41;

    private MovementHelper() {
    }

    /**
     * Needs a solid floor under the feet and free space for both the feet cell and the head cell
     * above it.
     */
    public static boolean canStandAt(ServerLevel world, BlockPos pos) {
        return isSolid(world, pos.below())
            && isPassable(world, pos)
            && isPassable(world, pos.above());
    }

    /**
     * Lifts a position that lies inside a standable block onto its top. A full block (height 1.0)
     * with air above moves up one cell. A fence (height 1.5) does not, because it is a tall
     * obstacle. A bottom slab does not either, because it also counts as passable.
     */
    public static BlockPos feetCell(ServerLevel world, BlockPos raw) {
        if (isSolid(world, raw)
            && !isPassable(world, raw)
            && !isTallObstacle(world, raw)
            && isPassable(world, raw.above())) {
            return raw.above();
        }
        return raw;
    }

    /**
     * The order of checks matters: the named hazards are refused first, then the passable block
     * types are accepted, and only then does the collision shape decide.
     */
    public static boolean isPassable(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) {
            return true;
        }

        Block block = state.getBlock();
        // These blocks are refused here, before the shape fallback, so their collision shape never
        // lets them through.
        if (block == Blocks.POWDER_SNOW) return false;
        if (block == Blocks.POINTED_DRIPSTONE) return false;
        if (block == Blocks.FIRE || block == Blocks.SOUL_FIRE) return false;
        if (block == Blocks.LILY_PAD) return false;

        if (state.is(BlockTags.CLIMBABLE)) {
            return true;
        }

        // Wooden doors and trapdoors and all fence gates count as open ways, because they can be
        // toggled by hand; the iron ones cannot, and they fall through to the shape test.
        if (block instanceof DoorBlock && block != Blocks.IRON_DOOR) {
            return true;
        }

        if (block instanceof FenceGateBlock) {
            return true;
        }

        if (block instanceof TrapDoorBlock && block != Blocks.IRON_TRAPDOOR) {
            return true;
        }

        if (block instanceof DoublePlantBlock) {
            return true;
        }

        if (block instanceof FlowerBlock) {
            return true;
        }

        if (block instanceof CarpetBlock) {
            return true;
        }

        // Fluids are handled before the shape fallback, so lava is refused by fluid type and only
        // water is treated as walkable space.
        if (block instanceof LiquidBlock) {
            FluidState fs = world.getFluidState(pos);
            return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
        }

        // A low shape counts as passable: a bottom slab (top 0.5) or carpet passes, a full block
        // (1.0) does not.
        VoxelShape shape = state.getCollisionShape(world, pos);
        if (shape.isEmpty()) return true;
        double maxY = shape.max(Direction.Axis.Y);
        return maxY <= 0.7;
    }

    /**
     * True for fire, soul fire or magma in the cell, or for lava, source or flowing, in the cell
     * itself.
     */
    public static boolean isFireHazard(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        Block block = state.getBlock();

        if (block == Blocks.FIRE || block == Blocks.SOUL_FIRE || block == Blocks.MAGMA_BLOCK) {
            return true;
        }

        FluidState fs = world.getFluidState(pos);
        return fs.is(Fluids.LAVA) || fs.is(Fluids.FLOWING_LAVA);
    }

    /**
     * Needs at least 1200 ticks (one minute) left; an effect with, say, 600 ticks remaining is
     * treated as absent.
     */
    public static boolean hasFireResistance(Player player) {
        MobEffectInstance effect = player.getEffect(MobEffects.FIRE_RESISTANCE);
        return effect != null && effect.getDuration() >= 1200;
    }

    /**
     * Rejections come first, then the forced accepts (ice, portal frame, obsidian), then redstone
     * conductors, and finally a shape whose top is at least 0.5. A bottom slab is therefore both
     * solid and passable.
     */
    public static boolean isSolid(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        Block block = state.getBlock();

        if (block == Blocks.POWDER_SNOW) return false;
        if (state.isAir()) return false;
        if (block instanceof LiquidBlock) return false;

        if (isIce(world, pos)) return true;

        if (block == Blocks.END_PORTAL_FRAME
            || block == Blocks.OBSIDIAN
            || block == Blocks.CRYING_OBSIDIAN) {
            return true;
        }

        if (state.isRedstoneConductor(world, pos)) return true;

        VoxelShape shape = state.getCollisionShape(world, pos);
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.5;
    }

    /**
     * Blocks whose collision rises above a full cell, such as fences or walls at 1.5, cannot be
     * stood on by lifting the feet one cell.
     */
    public static boolean isTallObstacle(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return false;
        VoxelShape shape = state.getCollisionShape(world, pos);
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) > 1.0;
    }

    public static boolean isPointedDripstone(ServerLevel world, BlockPos pos) {
        return world.getBlockState(pos).getBlock() == Blocks.POINTED_DRIPSTONE;
    }

    /**
     * Checks all six face neighbours, vertical ones included, for lava.
     */
    public static boolean isLavaAdjacent(ServerLevel world, BlockPos pos) {
        for (Direction d : Direction.values()) {
            FluidState fs = world.getFluidState(pos.relative(d));
            if (fs.is(Fluids.LAVA) || fs.is(Fluids.FLOWING_LAVA)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Negative hardness marks unbreakable blocks. Breaking is also refused when the cell holds
     * lava or any face neighbour does, so a break never opens a cell next to lava.
     */
    public static boolean canBreak(ServerLevel world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        if (state.isAir()) return false;

        float hardness = state.getDestroySpeed(world, pos);
        if (hardness < 0) return false;
        if (state.getBlock() instanceof LiquidBlock) return false;

        FluidState adjFluid = world.getFluidState(pos);
        if (adjFluid.is(Fluids.LAVA) || adjFluid.is(Fluids.FLOWING_LAVA)) return false;
        if (isLavaAdjacent(world, pos)) return false;

        return true;
    }

    /**
     * Cost is 4 plus hardness times 30 divided by the best speed among the nine hotbar slots,
     * never below a bare hand's 1. Stone (hardness 1.5) costs 4 + 45 = 49 by hand, or 4 + 7.5 =
     * 11.5 with a speed-6 tool. Instant blocks cost 0.5, and unbreakable ones cost
     * Double.MAX_VALUE.
     */
    public static double breakCost(ServerLevel world, BlockPos pos, Inventory inv) {
        BlockState state = world.getBlockState(pos);
        float hardness = state.getDestroySpeed(world, pos);
        if (hardness < 0) return Double.MAX_VALUE;
        if (hardness == 0) return COST_WALK * 0.5;

        float bestSpeed = 1.0f;
        if (inv != null) {
            for (int i = 0; i < 9; i++) {
                ItemStack stack = inv.getItem(i);
                if (!stack.isEmpty()) {
                    float s = stack.getDestroySpeed(state);
                    if (s > bestSpeed) bestSpeed = s;
                }
            }
        }

        return COST_BREAK_BASE + (hardness * 30.0 / bestSpeed);
    }

    public static boolean hasPlaceableBlock(Inventory inv) {
        return findPlaceableSlot(inv) >= 0;
    }

    /**
     * The avoided scaffold block for each inventory. Weak keys let an entry vanish once its
     * inventory is no longer referenced; the synchronized wrapper lets other threads use the map.
     */
    private static final Map<Inventory, Block> SCAFFOLD_AVOID = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A null or air block clears the entry instead of storing it.
     */
    public static void setScaffoldAvoid(net.minecraft.world.entity.player.Player player, Block block) {
        if (player == null) return;
        if (block == null || block == Blocks.AIR) {
            SCAFFOLD_AVOID.remove(player.getInventory());
        } else {
            SCAFFOLD_AVOID.put(player.getInventory(), block);
        }
    }

    public static void clearScaffoldAvoid(net.minecraft.world.entity.player.Player player) {
        if (player != null) SCAFFOLD_AVOID.remove(player.getInventory());
    }

    public static Block scaffoldAvoid(Inventory inv) {
        return inv == null ? null : SCAFFOLD_AVOID.get(inv);
    }

    /**
     * Matches by the block the stack's item places, so any stack of the avoided block counts.
     */
    public static boolean isAvoidedScaffold(Inventory inv, ItemStack stack) {
        Block avoid = scaffoldAvoid(inv);
        if (avoid == null) return false;
        return Block.byItem(stack.getItem()) == avoid;
    }

    /**
     * Returns the first hotbar slot holding a placeable, non-avoided stack. Failing that, it
     * returns the first placeable avoided slot, and failing that -1. With avoided dirt in slot 2
     * and cobblestone in slot 5 it gives 5; with only the dirt it gives 2.
     */
    public static int findPlaceableSlot(Inventory inv) {
        if (inv == null) return -1;
        int fallback = -1;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = inv.getItem(i);
            if (isPlaceableStack(stack)) {
                if (!isAvoidedScaffold(inv, stack)) return i;
                if (fallback < 0) fallback = i;
            }
        }
        return fallback;
    }

    /**
     * If the hotbar holds no placeable, non-avoided stack, the first such stack in the main
     * inventory (slots 9 to 35) is swapped into a free hotbar slot, and the displaced hotbar stack
     * goes back into the source slot.
     */
    public static int takePlaceableSlot(net.minecraft.world.entity.player.Player p) {
        if (p == null) return -1;
        Inventory inv = p.getInventory();
        int slot = findPlaceableSlot(inv);
        if (slot >= 0 && !isAvoidedScaffold(inv, inv.getItem(slot))) return slot;
        for (int i = 9; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            if (isPlaceableStack(s) && !isAvoidedScaffold(inv, s)) {
                int dest = hotbarSwapSlot(inv);
                if (dest >= 0) {
                    ItemStack keep = inv.getItem(dest).copy();
                    inv.setItem(dest, s.copy());
                    inv.setItem(i, keep.isEmpty() ? ItemStack.EMPTY : keep);
                    return dest;
                }
                // Only the first qualifying main-inventory stack is tried. If no hotbar slot can
                // be given up, the hotbar result stands, which may be the avoided fallback or -1.
                break;
            }
        }
        return slot;
    }

    /**
     * Preference order: an empty slot, then a placeable stack (by now only an avoided one), then
     * any stack that is neither damageable nor food. It returns -1 when all nine slots hold tools
     * or food.
     */
    private static int hotbarSwapSlot(Inventory inv) {
        for (int i = 0; i < 9; i++) if (inv.getItem(i).isEmpty()) return i;
        for (int i = 0; i < 9; i++) if (isPlaceableStack(inv.getItem(i))) return i;
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isDamageableItem() && !s.has(DataComponents.FOOD)) return i;
        }
        return -1;
    }

    /**
     * Accepts only block items whose blocks stay put and are solid. Plants, falling blocks such as
     * sand, sponges, containers and block-entity blocks are refused; the last check needs the
     * default state to be solid.
     */
    public static boolean isPlaceableStack(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof BlockItem)) return false;
        Block block = Block.byItem(stack.getItem());
        if (block == Blocks.AIR) return false;
        if (block instanceof LiquidBlock) return false;
        if (block instanceof DoublePlantBlock) return false;
        if (block instanceof FlowerBlock) return false;
        if (block instanceof VegetationBlock) return false;
        if (block instanceof CropBlock) return false;
        if (block instanceof SaplingBlock) return false;
        if (block instanceof FallingBlock) return false;
        if (block == Blocks.SPONGE || block == Blocks.WET_SPONGE) return false;
        if (block instanceof ChestBlock) return false;
        if (block instanceof EnderChestBlock) return false;
        if (block instanceof ShulkerBoxBlock) return false;
        if (block instanceof BarrelBlock) return false;
        if (block instanceof BaseEntityBlock) return false;
        if (block instanceof EntityBlock) return false;
        return block.defaultBlockState().isSolid();
    }

    /**
     * Mirrors the door, gate and trapdoor exceptions in isPassable: the hand-openable ones,
     * excluding iron.
     */
    public static boolean isHandToggleable(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof DoorBlock) return block != Blocks.IRON_DOOR;
        if (block instanceof FenceGateBlock) return true;
        if (block instanceof TrapDoorBlock) return block != Blocks.IRON_TRAPDOOR;
        return false;
    }

    /**
     * A shape blocks travel when its top is above 0.7 and it spans at least 0.8 across the move.
     * For a move along X, a closed door panel spanning the full Z width (1.0) blocks; a panel
     * lying along X is only 0.1875 wide in Z and is passed beside. A diagonal move is blocked if
     * either axis blocks.
     */
    public static boolean shapeBlocksTravel(ServerLevel world, BlockPos pos, int dx, int dz) {
        VoxelShape shape = world.getBlockState(pos).getCollisionShape(world, pos);
        if (shape.isEmpty()) return false;
        if (shape.max(Direction.Axis.Y) <= 0.7) return false;
        double xw = shape.max(Direction.Axis.X) - shape.min(Direction.Axis.X);
        double zw = shape.max(Direction.Axis.Z) - shape.min(Direction.Axis.Z);
        if (dx != 0 && zw >= 0.8) return true;
        if (dz != 0 && xw >= 0.8) return true;
        return false;
    }

    public static boolean needsToggleToPass(ServerLevel world, BlockPos pos, int dx, int dz) {
        if (!isHandToggleable(world.getBlockState(pos))) return false;
        return shapeBlocksTravel(world, pos, dx, dz);
    }

    public static boolean isVine(ServerLevel world, BlockPos pos) {
        Block b = world.getBlockState(pos).getBlock();
        return b == Blocks.VINE
            || b == Blocks.CAVE_VINES || b == Blocks.CAVE_VINES_PLANT
            || b == Blocks.WEEPING_VINES || b == Blocks.WEEPING_VINES_PLANT
            || b == Blocks.TWISTING_VINES || b == Blocks.TWISTING_VINES_PLANT;
    }

    /**
     * Vines count as climbable by tag but are left out here.
     */
    public static boolean isReliableClimbable(ServerLevel world, BlockPos pos) {
        return isClimbable(world, pos) && !isVine(world, pos);
    }

    public static boolean isClimbable(ServerLevel world, BlockPos pos) {
        return world.getBlockState(pos).is(BlockTags.CLIMBABLE);
    }

    /**
     * Water is needed at the feet and in the cell below, so a one-deep puddle does not count.
     */
    public static boolean isSwimmableColumn(ServerLevel world, BlockPos feet) {
        return isWaterAt(world, feet) && isWaterAt(world, feet.below());
    }

    /**
     * Uses a standing eye height of 1.62. For feet at y 64 the eye is at 65.62 in cell 65; a fluid
     * surface at 0.7 in that cell reaches 65.7, which submerges the eyes.
     */
    public static boolean eyesWouldBeSubmerged(ServerLevel world, BlockPos feet) {
        final double eyeY = feet.getY() + 1.62;
        BlockPos eyePos = BlockPos.containing(feet.getX() + 0.5, eyeY, feet.getZ() + 0.5);
        FluidState fluid = world.getFluidState(eyePos);
        if (fluid.isEmpty()) return false;
        return eyePos.getY() + fluid.getHeight(world, eyePos) > eyeY;
    }

    public static boolean isWaterAt(ServerLevel world, BlockPos pos) {
        FluidState fs = world.getFluidState(pos);
        return fs.is(Fluids.WATER) || fs.is(Fluids.FLOWING_WATER);
    }

    public static boolean isIce(ServerLevel world, BlockPos pos) {
        Block b = world.getBlockState(pos).getBlock();
        return b == Blocks.ICE || b == Blocks.PACKED_ICE
            || b == Blocks.BLUE_ICE || b == Blocks.FROSTED_ICE;
    }

    /**
     * Straight-line distance in block units; it ignores jump, fall, break and place costs.
     */
    public static double heuristic(BlockPos from, BlockPos to) {
        double dx = from.getX() - to.getX();
        double dy = from.getY() - to.getY();
        double dz = from.getZ() - to.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
