package mobius.bcb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-wide gatekeeping for bot spawning, stored in the world folder
 * ({@code automata-world-settings.json}). Everything defaults permissive
 * except name-impersonation protection: a fake player named after a real
 * account would load that account's save data — inventory and all.
 */
public final class WorldSettings {
    /** Sentinel: no limit. */
    public static final int UNLIMITED = -1;

    /** Max live bots on the server, for everyone. UNLIMITED = no cap. */
    public int maxBotsTotal = UNLIMITED;
    /** Max live bots per player. UNLIMITED = no cap; operators are exempt only with opSurpassLimit. */
    public int maxBotsPerPlayer = UNLIMITED;
    /**
     * Refuse a spawn whose name matches a player who HAS played on this
     * server (their playerdata file exists), since the fake would load
     * that player's save.
     */
    public boolean protectRealPlayers = true;
    /** Only operators may spawn bots on this server. */
    public boolean opOnly = false;
    /** Operators ignore total/per-player bot caps. */
    public boolean opSurpassLimit = false;
    /** Names ever used by bots on this server — lets renames/respawns of a bot keep working even with protection on. */
    public List<String> knownBotNames = new ArrayList<>();

    /**
     * Record a bot name so protection never blocks that specific name again.
     */
    public static void rememberBotName(MinecraftServer server, String name) {
        WorldSettings s = get(server);
        String key = name.toLowerCase(java.util.Locale.ROOT);
        // An explicit null for this field in the file leaves the list null.
        if (s.knownBotNames == null) s.knownBotNames = new ArrayList<>();
        // Names are stored lower-case and compared ignoring case, so the file is only rewritten
        // when a new name is added.
        if (s.knownBotNames.stream().noneMatch(x -> x.equalsIgnoreCase(key))) {
            s.knownBotNames.add(key);
            save(server);
        }
    }

    public static boolean isKnownBotName(MinecraftServer server, String name) {
        List<String> l = get(server).knownBotNames;
        return l != null && l.stream().anyMatch(x -> x.equalsIgnoreCase(name));
    }

    public double gotoTolerance = 0.5;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The cache is keyed on the file path, so a different world folder reloads instead of reusing
     * another world's settings.
     */
    private static WorldSettings cached;
    private static Path cachedPath;

    private static Path fileFor(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("automata-world-settings.json");
    }

    /** Loads (and caches) the server's settings, falling back to defaults when the file is missing or unreadable. */
    public static WorldSettings get(MinecraftServer server) {
        Path p = fileFor(server);
        if (cached != null && p.equals(cachedPath)) return cached;
        WorldSettings s = new WorldSettings();
        try {
            if (Files.exists(p)) {
                // Fields missing from the file keep their defaults. An empty file parses to null
                // and leaves the defaults in place.
                WorldSettings read = GSON.fromJson(Files.readString(p), WorldSettings.class);
                if (read != null) s = read;
            }
        } catch (Exception e) {
            BotUtils.keepUnreadable(p);
            System.out.println("[Mobius Automata] world settings unreadable, kept as " + p.getFileName() + ".bad, using defaults: " + e);
        }
        cached = s;
        cachedPath = p;
        return s;
    }

    public static void save(MinecraftServer server) {
        // Only settings already loaded through get are written; before that there is nothing to
        // save.
        if (cached == null) return;
        Path p = fileFor(server);
        // Writing to a temporary file first means the old file is replaced only once the new
        // content has been fully written.
        Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
        try {
            Files.writeString(tmp, GSON.toJson(cached));
            Files.move(tmp, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            System.out.println("[Mobius Automata] could not save world settings: " + e);
        }
    }

    /**
     * True when a real player has data on this server for this name — the
     * condition under which a fake using the name would inherit their save.
     */
    public static boolean nameBelongsToRealPlayer(MinecraftServer server, String name) {
        try {
            java.nio.file.Path dir = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR);
            if (dir == null || !Files.isDirectory(dir)) return false;
            // The offline-mode UUID for the name, plus the UUID the server's
            // name cache knows for it, if any.
            java.util.Set<java.util.UUID> ids = new java.util.HashSet<>();
            // This is the UUID an offline-mode server derives from the name. The name is hashed
            // exactly as given, so case matters.
            ids.add(java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            try {
                net.minecraft.server.players.UserNameToIdResolver cache = server.services().nameToIdCache();
                // On an online-mode server, the account UUID comes from the name cache.
                if (cache != null) cache.get(name).ifPresent(p -> ids.add(p.id()));
            } catch (Exception ignored) {}
            for (java.util.UUID id : ids) {
                // A playerdata file for either UUID means that account has been on this server.
                if (Files.exists(dir.resolve(id + ".dat"))) return true;
            }
            return false;
        } catch (Exception e) {
            return false; // never block a spawn over a lookup failure
        }
    }

    /**
     * The spawn gate. Returns null when the spawn may proceed, otherwise a
     * player-facing refusal reason.
     */
    public static String refuseSpawn(MinecraftServer server, String name, java.util.UUID owner, boolean isOp) {
        WorldSettings s = get(server);
        // The checks run in a fixed order: operator gate, then name protection, then caps. The
        // first refusal is the one reported.
        if (s.opOnly && !isOp) {
            return "Only operators may spawn bots on this server.";
        }
        // Name protection applies to operators too. Only names already recorded as bot names get
        // past it.
        if (s.protectRealPlayers && !isKnownBotName(server, name) && nameBelongsToRealPlayer(server, name)) {
            return "'" + name + "' belongs to a player who has been on this server. "
                    + "A fake player with that name would load their inventory. Pick another name, "
                    + "or an operator can allow it with /automataworldsettings allowname " + name;
        }
        boolean uncapped = isOp && s.opSurpassLimit;
        // Uses >= because the new bot would go over the cap: a cap of 5 refuses when 5 are live,
        // and a cap of 0 refuses every spawn.
        if (!uncapped && s.maxBotsTotal != UNLIMITED
                && BotRegistry.getAll().size() >= s.maxBotsTotal) {
            return "This server allows " + s.maxBotsTotal + " bots at a time and they are all in use.";
        }
        // A spawn with no owner is never checked against the per-player cap.
        if (!uncapped && s.maxBotsPerPlayer != UNLIMITED && owner != null) {
            long mine = BotRegistry.getAll().values().stream()
                    .filter(b -> owner.equals(b.getSettings().ownerUuid)).count();
            if (mine >= s.maxBotsPerPlayer) {
                return "You already have " + mine + " bots out; this server allows "
                        + s.maxBotsPerPlayer + " each.";
            }
        }
        return null;
    }
}
