package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Lightweight per-player named groups of BCB bots, so a command can address a set
 * of bots with one short name instead of an enumerated list.
 *
 * <p>A group is just a named set of bot names owned by a player —
 * {@code owner UUID -> group name -> [bot names]}, persisted per world.
 */
public final class GroupRegistry {
    private GroupRegistry() {}

    /** owner -> (group name -> member bot names). */
    private static final Map<UUID, Map<String, LinkedHashSet<String>>> GROUPS = new HashMap<>();
    private static MinecraftServer server;

    public static void init(MinecraftServer s) {
        server = s;
        // The map is static, so it is cleared here; without that, groups from a previous world
        // loaded in the same JVM would mix in.
        GROUPS.clear();
        load();
    }

    /** Add {@code bot} to {@code group} (created on first member). Idempotent. True if newly added. */
    public static synchronized boolean add(UUID owner, String group, String bot) {
        // Creates the owner map and the group on demand. The file is rewritten only when the bot
        // was not already a member.
        boolean r = GROUPS.computeIfAbsent(owner, k -> new HashMap<>())
                .computeIfAbsent(group, k -> new LinkedHashSet<>()).add(bot);
        if (r) save();
        return r;
    }

    /** Remove {@code bot} from {@code group}; drops the group when it empties. True if it was a member. */
    public static synchronized boolean kick(UUID owner, String group, String bot) {
        Map<String, LinkedHashSet<String>> g = GROUPS.get(owner);
        if (g == null || !g.containsKey(group)) return false;
        LinkedHashSet<String> set = g.get(group);
        boolean r = set.remove(bot);
        // A group that was already empty is removed here too, but r is false, so that removal is
        // not saved.
        if (set.isEmpty()) g.remove(group);
        if (r) save();
        return r;
    }

    /** Which of {@code owner}'s groups {@code bot} is in. */
    public static synchronized List<String> groupsContaining(UUID owner, String bot) {
        Map<String, LinkedHashSet<String>> g = GROUPS.get(owner);
        if (g == null) return List.of();
        List<String> out = new ArrayList<>();
        for (var e : g.entrySet()) if (e.getValue().contains(bot)) out.add(e.getKey());
        return out;
    }

    /**
     * Drop {@code bot} from EVERY group it is in, for EVERY owner; groups left
     * empty are removed.
     */
    public static synchronized void forget(String bot) {
        boolean dirty = false;
        for (Map<String, LinkedHashSet<String>> g : GROUPS.values()) {
            Iterator<Map.Entry<String, LinkedHashSet<String>>> it = g.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, LinkedHashSet<String>> e = it.next();
                // Removing through the iterator avoids a ConcurrentModificationException. Owner
                // maps left empty stay in memory, and save() skips them.
                if (e.getValue().remove(bot)) { dirty = true; if (e.getValue().isEmpty()) it.remove(); }
            }
        }
        if (dirty) save();
    }

    /** Delete a whole group for its owner. True if it existed. */
    public static synchronized boolean disband(UUID owner, String group) {
        Map<String, LinkedHashSet<String>> g = GROUPS.get(owner);
        if (g == null) return false;
        boolean r = g.remove(group) != null;
        if (r) save();
        return r;
    }

    /** True if {@code owner} has a group named {@code name}. */
    public static synchronized boolean isGroup(UUID owner, String name) {
        Map<String, LinkedHashSet<String>> g = GROUPS.get(owner);
        return g != null && g.containsKey(name);
    }

    /** True if {@code name} is a group name of any owner. */
    public static synchronized boolean isGroupAnywhere(String name) {
        for (Map<String, LinkedHashSet<String>> g : GROUPS.values()) if (g.containsKey(name)) return true;
        return false;
    }

    /** Members of {@code owner}'s group, or null if no such group. */
    public static synchronized List<String> members(UUID owner, String group) {
        Map<String, LinkedHashSet<String>> g = GROUPS.get(owner);
        if (g == null || !g.containsKey(group)) return null;
        // Returns a copy, so callers can't change the registry. Null means no such group; an empty
        // list never comes back.
        return new ArrayList<>(g.get(group));
    }

    /** {@code owner}'s group names. */
    public static synchronized List<String> groupNames(UUID owner) {
        Map<String, LinkedHashSet<String>> g = GROUPS.get(owner);
        return g == null ? List.of() : new ArrayList<>(g.keySet());
    }

    /** The group members a name resolves to for a player source, if the name is not
     *  a bot name; otherwise null. */
    public static List<String> membersFor(CommandSourceStack src, String name) {
        ServerPlayer p = src.getPlayer();
        // Not synchronized itself, but members() is.
        if (p == null || BotRegistry.has(name)) return null; // console / a bot of this name shadows the group
        return members(p.getUUID(), name);
    }

    // ---- persistence: world-scoped data/bcb/groups.nbt ----

    private static Path path() {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb");
        try {
            // A failure here is ignored; the write in save() then fails and logs a warning.
            Files.createDirectories(dir);
        } catch (IOException ignored) {}
        return dir.resolve("groups.nbt");
    }

    private static void save() {
        // Before init() there is no world to write to, so changes stay in memory only.
        if (server == null) return;
        CompoundTag root = new CompoundTag();
        for (var oe : GROUPS.entrySet()) {
            if (oe.getValue().isEmpty()) continue;
            CompoundTag oc = new CompoundTag();
            // Members are stored as one comma-joined string in insertion order, and load() splits
            // it back.
            for (var ge : oe.getValue().entrySet()) oc.putString(ge.getKey(), String.join(",", ge.getValue()));
            root.put(oe.getKey().toString(), oc);
        }
        try {
            NbtIo.write(root, path());
        } catch (IOException e) {
            BaritoneCarpetBotMod.LOGGER.warn("groups save failed: " + e.getMessage());
        }
    }

    private static void load() {
        try {
            Path p = path();
            if (!Files.exists(p)) return;
            CompoundTag root = NbtIo.read(p);
            if (root == null) return;
            for (String ownerKey : root.keySet()) {
                CompoundTag oc = root.getCompoundOrEmpty(ownerKey);
                Map<String, LinkedHashSet<String>> gm = new HashMap<>();
                for (String gname : oc.keySet()) {
                    LinkedHashSet<String> set = new LinkedHashSet<>();
                    // A missing entry gives a group with no members, which is still registered.
                    for (String b : oc.getString(gname).orElse("").split(",")) if (!b.isEmpty()) set.add(b);
                    gm.put(gname, set);
                }
                // A key that is not a UUID throws and ends the load; owners read before it stay
                // loaded.
                GROUPS.put(UUID.fromString(ownerKey), gm);
            }
        } catch (Exception e) {
            BaritoneCarpetBotMod.LOGGER.warn("groups load failed: " + e.getMessage());
        }
    }
}
