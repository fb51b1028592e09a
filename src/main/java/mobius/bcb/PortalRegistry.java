/*
 * Keeps two ordered sets of portal positions in memory and mirrors both to a single NBT file under
 * the world's data folder. init binds the server, empties both sets and reloads the file. Each
 * register call that adds a new position rewrites the whole file. Readers get snapshot copies, so
 * iterating them never sees later additions. Every public method synchronizes on the class, and
 * that lock also covers the save and load they trigger.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The nether and end portal blocks this world knows of, from chunk scans and the declare
 * commands, persisted per world. Positions carry no dimension: whoever queries checks the block
 * in the level it walks in.
 */
public final class PortalRegistry {
    private PortalRegistry() {}

    /**
     * Insertion order is kept, so the saved arrays and the snapshots list portals in the order
     * they were first seen.
     */
    private static final Set<BlockPos> NETHER = new LinkedHashSet<>();
    private static final Set<BlockPos> END = new LinkedHashSet<>();
    private static MinecraftServer server;

    public static synchronized void init(MinecraftServer s) {
        server = s;
        NETHER.clear();
        END.clear();
        load();
    }

    /** Idempotent: a known position changes nothing and writes nothing. */
    public static synchronized void registerNetherPortal(BlockPos pos) {
        if (NETHER.add(pos.immutable())) save();
    }

    public static synchronized void registerEndPortal(BlockPos pos) {
        if (END.add(pos.immutable())) save();
    }

    public static synchronized Set<BlockPos> netherPortals() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(NETHER));
    }

    public static synchronized Set<BlockPos> endPortals() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(END));
    }

    private static Path path() {
        // A failure to create the folder is swallowed here. The write in save then fails, and that
        // failure is only logged.
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {}
        return dir.resolve("portals.nbt");
    }

    /**
     * Each position becomes its packed long form, which BlockPos.of in load turns back into a
     * position.
     */
    private static long[] pack(Set<BlockPos> set) {
        return set.stream().mapToLong(BlockPos::asLong).toArray();
    }

    private static void save() {
        // Before init() there is no world to write to, so registrations stay in memory only.
        if (server == null) return;
        CompoundTag root = new CompoundTag();
        root.putLongArray("nether", pack(NETHER));
        root.putLongArray("end", pack(END));
        try {
            NbtIo.write(root, path());
        } catch (IOException e) {
            BaritoneCarpetBotMod.LOGGER.warn("portals save failed: " + e.getMessage());
        }
    }

    private static void load() {
        try {
            Path p = path();
            // No file yet means nothing was ever registered in this world, so both sets stay
            // empty.
            if (!Files.exists(p)) return;
            CompoundTag root = NbtIo.read(p);
            if (root == null) return;
            // A missing tag yields an empty array, so a file holding only one of the two keys
            // still loads the other.
            for (long l : root.getLongArray("nether").orElse(new long[0])) NETHER.add(BlockPos.of(l));
            for (long l : root.getLongArray("end").orElse(new long[0])) END.add(BlockPos.of(l));
        } catch (Exception e) {
            BaritoneCarpetBotMod.LOGGER.warn("portals load failed: " + e.getMessage());
        }
    }
}
