// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (plain; members the mod calls).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** The chunk access of a server level. */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it exists already, else null (nothing is made). */
    public LevelChunk getChunkNow(int cx, int cz) { return level.getChunkNow(cx, cz); }
}
