package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Saved, named command chains — per player, persisted to the world as nbt under
 * {@code data/bcb/chains/<uuid>.nbt} (only when they change).
 *
 * <p>A chain is just an ordered list of plain commands, saved once and run
 * repeatedly — instead of retyping the same sequence every time.
 *
 * <p>Commands are stored without a bot name, so running a saved chain on any bot
 * is just a matter of putting that bot's name on the front. They are not
 * validated when saved — a step that turns out to be wrong simply fails when it
 * runs, and the runner reports which step it stopped on.
 */
public final class ChainStore {

    private ChainStore() {
    }

    /** owner uuid → (chain name → its ordered command list). */
    private static final Map<UUID, Map<String, List<String>>> CHAINS = new LinkedHashMap<>();
    /**
     * Null until init runs, and save does nothing while it is null.
     */
    private static MinecraftServer server;

    public static void init(MinecraftServer s) {
        server = s;
        // Cleared first so that chains loaded for an earlier server are not carried into this one.
        CHAINS.clear();
        load();
    }

    // ---- Queries ----------------------------------------------------------

    /** The chain names a player has saved. */
    public static synchronized List<String> names(UUID owner) {
        Map<String, List<String>> m = CHAINS.get(owner);
        return m == null ? List.of() : new ArrayList<>(m.keySet());
    }

    /** A player's chain as an ordered list of commands, or null when there is no
     *  such chain. Returns a copy — the store's own list is never handed out. */
    public static synchronized List<String> get(UUID owner, String name) {
        Map<String, List<String>> m = CHAINS.get(owner);
        if (m == null || !m.containsKey(name)) return null;
        return new ArrayList<>(m.get(name));
    }

    // ---- Edits (all persist immediately) ----------------------------------

    /** Create a chain, or replace one with the same name. */
    public static synchronized void put(UUID owner, String name, List<String> steps) {
        // The steps are stored as a copy. An empty list is kept in memory, but load drops chains
        // with no steps, so an empty chain does not survive a reload.
        CHAINS.computeIfAbsent(owner, k -> new LinkedHashMap<>()).put(name, new ArrayList<>(steps));
        save();
    }

    /** @return whether a chain was removed. */
    public static synchronized boolean delete(UUID owner, String name) {
        Map<String, List<String>> m = CHAINS.get(owner);
        // Returns false without saving when the owner or the chain is unknown.
        if (m == null || m.remove(name) == null) return false;
        save();
        return true;
    }

    /** Replace one step. @return false when the chain or step is missing. */
    public static synchronized boolean setStep(UUID owner, String name, int index, String step) {
        Map<String, List<String>> m = CHAINS.get(owner);
        if (m == null) return false;
        List<String> steps = m.get(name);
        if (steps == null || index < 0 || index >= steps.size()) return false;
        steps.set(index, step);
        save();
        return true;
    }

    /** Delete one step. A chain left with no steps is removed entirely.
     *  @return whether anything was removed. */
    public static synchronized boolean removeStep(UUID owner, String name, int index) {
        Map<String, List<String>> m = CHAINS.get(owner);
        if (m == null) return false;
        List<String> steps = m.get(name);
        if (steps == null || index < 0 || index >= steps.size()) return false;
        steps.remove(index);
        // Keeps the rule that a stored chain always has at least one step, the same rule load
        // applies.
        if (steps.isEmpty()) m.remove(name);
        save();
        return true;
    }

    /**
     * Split raw input into steps: commas separate, whitespace is collapsed.
     * Steps are kept verbatim otherwise — the bot's name is put in front when
     * the chain runs, so one chain can be pointed at any bot.
     *
     * <p>Never validates: the parser is dumb on purpose. If a step is wrong the
     * runner stops there and says so.
     */
    public static List<String> parse(String text) {
        List<String> out = new ArrayList<>();
        // Commas always split, so no single step can contain a comma. Example: " walk 1 2 ,, mine
        // stone " becomes ["walk 1 2", "mine stone"]. Empty or blank input gives an empty list.
        for (String part : text.split(",")) {
            String step = part.trim().replaceAll("\\s+", " ");
            if (!step.isEmpty()) out.add(step);
        }
        return out;
    }

    // ---- Persistence ------------------------------------------------------

    private static Path dir() {
        Path d = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb").resolve("chains");
        try {
            // A failure here is ignored; the write or list that follows then fails and is handled
            // there.
            Files.createDirectories(d);
        } catch (IOException ignored) {
        }
        return d;
    }

    /**
     * Every edit rewrites every owner's file, not just the file of the owner who changed
     * something. An owner whose last chain was deleted keeps an empty map, so their file is
     * rewritten empty rather than left holding the old chains.
     */
    private static void save() {
        if (server == null) return;
        for (var oe : CHAINS.entrySet()) {
            CompoundTag root = new CompoundTag();
            for (var ce : oe.getValue().entrySet()) {
                CompoundTag c = new CompoundTag();
                // File layout: one compound per chain name, with "n" holding the step count and
                // "s0" through "s(n-1)" holding the steps in order.
                c.putInt("n", ce.getValue().size());
                for (int i = 0; i < ce.getValue().size(); i++) c.putString("s" + i, ce.getValue().get(i));
                root.put(ce.getKey(), c);
            }
            try {
                NbtIo.write(root, dir().resolve(oe.getKey() + ".nbt"));
            } catch (IOException e) {
                BaritoneCarpetBotMod.LOGGER.warn("chain save failed: " + e.getMessage());
            }
        }
    }

    private static void load() {
        try (Stream<Path> files = Files.list(dir())) {
            files.filter(f -> f.getFileName().toString().endsWith(".nbt")).forEach(f -> {
                try {
                    // A file name that is not a UUID throws here, and the file is skipped.
                    UUID owner = UUID.fromString(f.getFileName().toString().replaceAll("\\.nbt$", ""));
                    CompoundTag root = NbtIo.read(f);
                    if (root == null) return;
                    Map<String, List<String>> m = new LinkedHashMap<>();
                    for (String name : root.keySet()) {
                        CompoundTag c = root.getCompoundOrEmpty(name);
                        // A missing "n" reads as 0 and a missing "sI" is skipped. A chain that
                        // ends up with no steps is not loaded.
                        int n = c.getInt("n").orElse(0);
                        List<String> steps = new ArrayList<>();
                        for (int i = 0; i < n; i++) c.getString("s" + i).ifPresent(steps::add);
                        if (!steps.isEmpty()) m.put(name, steps);
                    }
                    CHAINS.put(owner, m);
                } catch (Exception e) {
                    BotUtils.keepUnreadable(f);
                }
            });
        } catch (IOException ignored) {
        }
    }
}
