// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (plain; members the mod calls).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A block plus one value for each of its properties. Every state is made once by its block, so
 * states compare by identity and setValue hands back another shared instance.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private FluidState fluid;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return block.isInTag(tag); }

    public boolean isAir() { return block.isAirBlock(); }

    public FluidState getFluidState() {
        if (fluid == null) fluid = block.getFluidState(this);
        return fluid;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return block.getCollisionShape(this, level, pos, ctx);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.getShape(this, level, pos, CollisionContext.empty());
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        // The shape is compared by reference with Shapes.block(), so a full cube built as a
        // separate shape counts as not full in this stub; Minecraft compares the shapes' geometry
        // and counts it as full.
        return block.getCollisionShape(this, level, pos, CollisionContext.empty()) == Shapes.block();
    }

    /** Has a collision shape at all (the old "solid material" idea). */
    public boolean isSolid() {
        return !block.getCollisionShape(this, null, BlockPos.ZERO, CollisionContext.empty()).isEmpty();
    }

    public boolean blocksMotion() { return isSolid(); }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return !block.isSeeThrough() && isCollisionShapeFullBlock(level, pos);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return !block.isSeeThrough() && isCollisionShapeFullBlock(level, pos);
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.defaultDestroyTime(); }

    /**
     * Share of the block broken per tick by this player: tool speed / hardness / 30 with the right
     * tool (100 without it where the block needs one); 0 for unbreakable blocks.
     */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        // Any negative hardness gives 0 in this stub, while Minecraft treats only exactly -1 as
        // unbreakable.
        if (hardness < 0) return 0f;
        // Zero hardness gives exactly 1 in this stub; Minecraft divides by the zero hardness and
        // gets an infinite value instead.
        if (hardness == 0) return 1f;
        int div = !requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(this) ? 30 : 100;
        return player.getDestroySpeed(this) / hardness / div;
    }

    public boolean requiresCorrectToolForDrops() { return block.requiresTool(); }

    public boolean canBeReplaced() { return block.canBeReplaced(this); }

    public boolean canSurvive(Level level, BlockPos pos) { return block.canSurvive(this, level, pos); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> prop) {
        Comparable<?> v = values.get(prop);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + prop + " as it does not exist in " + block);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> prop, V value) {
        if (!values.containsKey(prop))
            throw new IllegalArgumentException("Cannot set property " + prop + " as it does not exist in " + block);
        if (values.get(prop).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(prop, value);
        BlockState s = block.stateFor(next);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + prop + " to " + value + " on " + block);
        return s;
    }

    public boolean hasProperty(Property<?> prop) { return values.containsKey(prop); }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        StringBuilder sb = new StringBuilder("Block{").append(block.getIdString()).append('}');
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(((Property) e.getKey()).getName(e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
