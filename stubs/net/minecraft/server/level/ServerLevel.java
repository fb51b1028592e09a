// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (plain; members the mod calls).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

/** A level run by the server: it ticks its entities and announces each chunk it makes. */
public class ServerLevel extends Level {
    /** Chunks within this many chunks of a player are made each tick. */
    public static final int PLAYER_CHUNK_RADIUS = 2;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    @Override
    protected void onChunkMade(LevelChunk chunk) {
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, true);
    }

    @Override
    public List<ServerPlayer> players() {
        // This stub builds a new list on each call, so adding to it changes nothing. Minecraft
        // returns the level's own player list.
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    /**
     * One game tick: time moves on, chunks around players are made, and every entity (players
     * too) ticks. Entities that were removed or went to another level leave the list.
     */
    public void tick() {
        gameTime++;
        // Day time always moves on in this stub. Minecraft advances it only while the
        // daylight-cycle game rule is on.
        dayTime++;
        for (ServerPlayer p : players()) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            for (int x = -PLAYER_CHUNK_RADIUS; x <= PLAYER_CHUNK_RADIUS; x++)
                for (int z = -PLAYER_CHUNK_RADIUS; z <= PLAYER_CHUNK_RADIUS; z++) getChunk(cx + x, cz + z);
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || e.level() != this) continue;
            e.tick();
        }
        entities.removeIf(e -> e.isRemoved() || e.level() != this);
    }

    /**
     * The flat dimensions have one biome each, so the nearest matching biome is right here when
     * this dimension's biome matches, and nowhere otherwise.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> filter, BlockPos from,
                                                            int radius, int horizontalStep, int verticalStep) {
        // This stub ignores radius, horizontalStep and verticalStep. Minecraft searches outward
        // within radius at those steps.
        Holder<Biome> here = getBiome(from);
        return filter.test(here) ? Pair.of(from, here) : null;
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension.identifier() + "]"; }
}
