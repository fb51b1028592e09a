// Stand-in for Minecraft's net.minecraft.world.level.block.Block (plain; members the mod calls).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A registered block kind with its settings (hardness, tool need, drops, collision box), its tags
 * and every state its properties make.
 */
public class Block extends BlockBehaviour implements ItemLike {
    private Identifier id;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> statesByValues = new HashMap<>();
    private BlockState defaultState;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        Map<String, Property<?>> byName = new LinkedHashMap<>();
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : builder.getProperties()) {
            byName.put(p.getName(), p);
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        List<BlockState> states = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> c : combos) {
            BlockState s = new BlockState(this, c);
            states.add(s);
            statesByValues.put(c, s);
        }
        this.stateDefinition = newDefinition(byName, states);
        // Default: false for booleans, the lowest number, the first enum value.
        Map<Property<?>, Comparable<?>> def = new LinkedHashMap<>();
        for (Property<?> p : byName.values()) {
            Comparable<?> v = p.getPossibleValues().get(0);
            if (v instanceof Boolean) v = Boolean.FALSE;
            if (v instanceof Integer) v = p.getPossibleValues().stream().map(x -> (Integer) x).min(Integer::compare).orElse(0);
            def.put(p, v);
        }
        this.defaultState = statesByValues.get(def);
    }

    private StateDefinition<Block, BlockState> newDefinition(Map<String, Property<?>> byName, List<BlockState> states) {
        return StateDefinition.of(this, byName, states);
    }

    /** Subclasses add their properties here. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /** The shared state with exactly these values, or null. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) { return statesByValues.get(values); }

    // ---- registry identity ----

    /** Called once by Blocks when the block is registered. */
    public void setId(Identifier id) { this.id = id; }

    public Identifier getId() { return id; }

    public String getIdString() { return id == null ? "unregistered" : id.toString(); }

    @Override
    public Item asItem() {
        if (item == null) {
            Item air = Items.AIR; // makes sure the item registry is filled
            Item it = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
            if (it == null || it == air) return air;
            item = it;
        }
        return item;
    }

    public static Block byItem(Item item) {
        return item instanceof BlockItem bi ? bi.getBlock() : Blocks.AIR;
    }

    // ---- tags ----

    /** Tag membership is held by the tag itself (Blocks fills the tags). */
    public boolean isInTag(TagKey<Block> tag) { return tag.contains(this); }

    // ---- settings ----

    public boolean isAirBlock() { return properties.air; }

    public boolean isSeeThrough() { return properties.seeThrough; }

    public float defaultDestroyTime() { return properties.destroyTime; }

    public boolean requiresTool() { return properties.requiresCorrectToolForDrops; }

    public boolean canBeReplaced(BlockState state) { return properties.replaceable; }

    /**
     * Any state whose waterlogged property is true reports water. Minecraft's plain Block always
     * gives an empty fluid, and only waterloggable subclasses change that.
     */
    public FluidState getFluidState(BlockState state) {
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.WATERLOGGED))
            return Fluids.WATER.defaultFluidState();
        return Fluids.EMPTY.defaultFluidState();
    }

    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (!properties.hasCollision) return Shapes.empty();
        return properties.shape != null ? properties.shape : Shapes.block();
    }

    /** Outline shape (what a look ray hits): the collision box, or a full cube for blocks without one. */
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        VoxelShape c = getCollisionShape(state, level, pos, ctx);
        if (!c.isEmpty() || properties.air || this instanceof LiquidBlock) return c;
        return Shapes.block();
    }

    /** Plants need ground below; everything else stays anywhere. */
    public boolean canSurvive(BlockState state, Level level, BlockPos pos) { return true; }

    /** Right-click with an empty hand (or an item that does nothing here). */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /** Called by Level.setBlock after this block was put in place. */
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    // ---- drops ----

    /**
     * The loot of a broken block. With a breaker given, a block that needs the right tool gives
     * nothing unless the tool is right for it.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity be,
                                           Entity entity, ItemStack tool) {
        // Drops come from the drop name and count in the block's settings, not from a loot table
        // as in Minecraft. So there is no random count, no Fortune and no chance drop.
        Block b = state.getBlock();
        if (entity != null && b.requiresTool() && (tool == null || !tool.isCorrectToolForDrops(state))) return List.of();
        // Silk touch gives the block itself (an ender chest rather than its obsidian).
        if (tool != null && !tool.isEmpty() && Enchantments.REGISTRY.get(Enchantments.SILK_TOUCH)
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool) > 0).orElse(false) && b.asItem() != Items.AIR) {
            return List.of(new ItemStack(b.asItem()));
        }
        String drop = b.properties.drops;
        if ("".equals(drop)) return List.of();
        Item it = drop == null ? b.asItem() : BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(drop));
        if (it == null || it == Items.AIR) return List.of();
        return List.of(new ItemStack(it, b.properties.dropCount));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel sl)) return;
        for (ItemStack s : getDrops(state, sl, pos, be, entity, tool)) popResource(level, pos, s);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    /** Spawns the stack as an item entity in the middle of the block (no sideways throw, so it stays there). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) return;
        // The item sits at the block's centre with a fixed upward push; Minecraft adds a small
        // random offset and random motion.
        ItemEntity e = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.25, pos.getZ() + 0.5, stack, 0, 0.2, 0);
        e.setDefaultPickUpDelay();
        level.addFreshEntity(e);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    @Override
    public String toString() { return "Block{" + getIdString() + "}"; }
}
