// Stand-in for Minecraft's net.minecraft.world.level.Level (plain; members the mod calls).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One dimension: its chunks (made on first touch and filled with the flat default of the
 * dimension), their block entities, and the entities in it (players included).
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /**
     * Every dimension here gets this overworld range of −64 to 319, while in Minecraft the nether
     * and the end span Y 0 to 255.
     */
    public static final int MIN_Y = -64, HEIGHT = 384;

    protected final ResourceKey<Level> dimension;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private final DamageSources damageSources = new DamageSources();
    // The chunk of the last block read, as most reads stay in one chunk.
    private LevelChunk lastChunk;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return false; }

    public MinecraftServer getServer() { return null; }

    public long getGameTime() { return gameTime; }

    public int getMinY() { return MIN_Y; }

    public int getHeight() { return HEIGHT; }

    public int getMaxY() { return MIN_Y + HEIGHT - 1; }

    public boolean isOutsideBuildHeight(int y) { return y < MIN_Y || y >= MIN_Y + HEIGHT; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    /** The biome everywhere in this flat dimension. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return Biomes.holder(dimension == NETHER ? Biomes.NETHER_WASTES : dimension == END ? Biomes.THE_END : Biomes.PLAINS);
    }

    public RegistryAccess registryAccess() { return RegistryAccess.SERVER; }

    public DamageSources damageSources() { return damageSources; }

    /**
     * The spawn is a fixed point, and Y −60 is the air cell just above the overworld grass here.
     * Minecraft reads the spawn from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, MIN_Y + 4, 0); }

    // ---- chunks ----

    /** The chunk, made (and announced) on first touch. */
    public LevelChunk getChunk(int cx, int cz) {
        LevelChunk c = lastChunk;
        if (c != null && c.getPos().x == cx && c.getPos().z == cz) return c;
        long k = ChunkPos.asLong(cx, cz);
        c = chunks.get(k);
        if (c == null) {
            c = new LevelChunk(this, new ChunkPos(cx, cz));
            generate(c);
            chunks.put(k, c);
            onChunkMade(c);
        }
        lastChunk = c;
        return c;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The chunk if it was made already, else null. */
    public LevelChunk getChunkNow(int cx, int cz) { return chunks.get(ChunkPos.asLong(cx, cz)); }

    public boolean hasChunk(int cx, int cz) { return chunks.containsKey(ChunkPos.asLong(cx, cz)); }

    /** Called once for each chunk made; the server level fires CHUNK_LOAD here. */
    protected void onChunkMade(LevelChunk chunk) {
    }

    /** The flat default: overworld bedrock, two dirt and grass; nether a netherrack floor; end a small end stone island. */
    protected void generate(LevelChunk chunk) {
        int bx = chunk.getPos().getMinBlockX(), bz = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = MIN_Y; y <= MIN_Y + 3; y++) {
                    BlockState s;
                    if (dimension == NETHER) {
                        s = Blocks.NETHERRACK.defaultBlockState();
                    } else if (dimension == END) {
                        if (Math.abs(bx + x) > 8 || Math.abs(bz + z) > 8) continue;
                        s = Blocks.END_STONE.defaultBlockState();
                    } else {
                        s = (y == MIN_Y ? Blocks.BEDROCK : y == MIN_Y + 3 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
                    }
                    chunk.setBlockState(p.set(bx + x, y, bz + z), s);
                }
            }
        }
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return null;
        return getChunkAt(pos).getBlockEntity(pos.immutable());
    }

    /**
     * Puts a state in place (flags are accepted but there are no neighbour updates). Makes the
     * block entity of an EntityBlock, drops the old one when the block changes, and calls the
     * new block's onPlace. False when out of height or nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockPos at = pos.immutable();
        LevelChunk chunk = getChunkAt(at);
        BlockState old = chunk.setBlockState(at, state);
        if (old == null || old == state) return false;
        BlockEntity be = chunk.getBlockEntity(at);
        // The old block gets no removal hook here, only setRemoved on its block entity, whereas
        // Minecraft also runs the old block's removal side effects.
        if (be != null && !old.is(state.getBlock())) {
            be.setRemoved();
            chunk.removeBlockEntity(at);
            be = null;
        }
        if (be != null) {
            be.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock eb) {
            be = eb.newBlockEntity(at, state);
            if (be != null) {
                be.setLevel(this);
                chunk.setBlockEntity(be);
            }
        }
        // The flags are ignored, so onPlace always gets false for movedByPiston, whereas Minecraft
        // derives it from the flags.
        state.getBlock().onPlace(state, this, at, old, false);
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    /**
     * Breaks the block. With drop, its loot appears as item entities; when a breaker is given, its
     * main-hand item is the tool (a block that needs the right tool then drops nothing without
     * it). A container's contents always spill.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity be = getBlockEntity(pos);
        if (drop) {
            // The breaker's main-hand item is passed as the tool, so its tier and enchantments
            // shape the loot. Minecraft's destroyBlock passes an empty stack instead.
            ItemStack tool = breaker instanceof LivingEntity le ? le.getMainHandItem() : ItemStack.EMPTY;
            Block.dropResources(state, this, pos, be, breaker, tool);
        }
        if (be instanceof Container c) {
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.removeItemNoUpdate(i);
                if (!s.isEmpty()) Block.popResource(this, pos, s);
            }
        }
        return setBlock(pos, state.getFluidState().createLegacyBlock(), 3);
    }

    /** Y of the first cell above the highest block that counts for the type (minY when none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunk(x >> 4, z >> 4);
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--) {
                if (type.isOpaque(sections[i].getBlockState(x & 15, y, z & 15))) return MIN_Y + i * 16 + y + 1;
            }
        }
        return MIN_Y;
    }

    /**
     * Walks the cells along the segment in order and returns the first block (or fluid) shape the
     * context picks that the segment enters; a miss at the end point when there is none.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int ex = Mth.floor(to.x), ey = Mth.floor(to.y), ez = Mth.floor(to.z);
        int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - from.x : from.x - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - from.y : from.y - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - from.z : from.z - z) * tdz;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The walk stops after 4096 cells and then reports a miss at the end point, while
        // Minecraft's block traversal has no step cap.
        for (int guard = 0; guard < 4096; guard++) {
            p.set(x, y, z);
            if (!isOutsideBuildHeight(y)) {
                BlockHitResult hit = clipCell(ctx, p.immutable(), from, to);
                if (hit != null) return hit;
            }
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) {
                if (tx > 1) break;
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                if (ty > 1) break;
                y += sy;
                ty += tdy;
            } else {
                if (tz > 1) break;
                z += sz;
                tz += tdz;
            }
        }
        Vec3 d = to.subtract(from);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipCell(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape bs = ctx.getBlockShape(state, this, pos);
        BlockHitResult b = bs.isEmpty() ? null : bs.clip(from, to, pos);
        FluidState fs = state.getFluidState();
        VoxelShape fsh = fs.isEmpty() ? null : ctx.getFluidShape(fs, this, pos);
        BlockHitResult f = fsh == null || fsh.isEmpty() ? null : fsh.clip(from, to, pos);
        if (b == null) return f;
        if (f == null) return b;
        return from.distanceToSqr(b.getLocation()) <= from.distanceToSqr(f.getLocation()) ? b : f;
    }

    /** Block collision boxes (in world coordinates) that touch the area. */
    public List<AABB> getBlockCollisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = Mth.floor(area.minX) - 1, x1 = Mth.floor(area.maxX);
        int y0 = Mth.floor(area.minY) - 1, y1 = Mth.floor(area.maxY);
        int z0 = Mth.floor(area.minZ) - 1, z1 = Mth.floor(area.maxZ);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos p = new BlockPos(x, y, z);
            BlockState s = getBlockState(p);
            if (s.isAir()) continue;
            for (AABB b : s.getCollisionShape(this, p).toAabbs()) {
                AABB w = b.move(p);
                if (w.intersects(area)) out.add(w);
            }
        }
        return out;
    }

    /** No block collision box overlaps the area (entities are not counted). */
    public boolean noCollision(Entity entity, AABB area) { return getBlockCollisionBoxes(area).isEmpty(); }

    /** No living entity stands where the state's collision box would be at pos. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext ctx) {
        VoxelShape shape = state.getCollisionShape(this, pos, ctx);
        if (shape.isEmpty()) return true;
        for (AABB b : shape.toAabbs()) {
            AABB w = b.move(pos);
            for (Entity e : entities) {
                // Only living non-spectators block placement here, while Minecraft checks every
                // entity that blocks building, boats and minecarts included.
                if (!e.isRemoved() && e instanceof LivingEntity && !e.isSpectator() && e.getBoundingBox().intersects(w)) return false;
            }
        }
        return true;
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entities.contains(entity)) return false;
        if (entity.level() != this) entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Takes an entity out of this level's list (it left or was removed). */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Live entities of this level, in the order they were added. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (!e.isRemoved() && e.level() == this) out.add(e);
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (!e.isRemoved() && e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, null); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (e.getType() == type && e.getBoundingBox().intersects(box) && (filter == null || filter.test((T) e))) out.add((T) e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (cls.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = cls.cast(e);
                if (filter == null || filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }
}
