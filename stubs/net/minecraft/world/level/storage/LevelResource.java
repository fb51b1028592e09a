// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource (plain; members the mod calls).
package net.minecraft.world.level.storage;

/** A folder or file name inside the world folder; MinecraftServer.getWorldPath resolves it. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
