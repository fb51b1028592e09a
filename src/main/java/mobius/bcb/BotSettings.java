/*
 * Holds one bot's owner, share list, behaviour toggles, mend block lists and two storage areas,
 * and keeps them in an NBT file named after the bot under the world's data/bcb folder. The
 * constructor reads that file once, over the field defaults. Each setter and sharing method
 * changes a field and then rewrites the whole file through save. Public fields can also be
 * assigned directly; such a change reaches disk only when a later call runs save. Sharing is keyed
 * by UUID with cached display names, which nameFor and noteName read and refresh.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Per-bot configuration, persisted as NBT in the world save at
 * data/bcb/<name>.nbt. */
public class BotSettings {
    /**
     * NBT tag names for the persisted fields; the storage coordinate tags are written as literal
     * names inline in load and save instead.
     */
    private static final String KEY_OWNER = "owner";
    private static final String KEY_SHARED = "sharedWith";
    private static final String KEY_OWNER_NAME = "ownerName";
    private static final String KEY_MEND = "mend";
    private static final String KEY_MEND_ORDER = "mendOrder";
    private static final String KEY_MEND_BLACK = "mendBlacklist";
    private static final String KEY_DURA_FORCED = "durabilityForcedByMend";
    private static final String KEY_CHAIN_LOOP = "chainLoop";
    private static final String KEY_ALLOW_ELYTRA = "allowElytra";
    private static final String KEY_ALLOW_SPEAR = "allowSpear";
    private static final String KEY_BIOME_SEEK = "biomeSeek";
    private static final String KEY_ADAPTIVE = "adaptiveCrafting";
    private static final String KEY_PICKUP_FORCED = "pickupForcedByAdaptive";
    private static final String KEY_EASY_CONTROLS = "easyControls";
    private static final String KEY_VISUAL_SELECT = "visualSelect";
    private static final String KEY_ALLOW_MACE = "allowMace";
    private static final String KEY_ALLOW_BOW = "allowBow";
    private static final String KEY_ALLOW_TRIDENT = "allowTrident";
    private static final String KEY_PICK_MINE_ITEMS = "pickMineItems";
    private static final String KEY_MOB_DEFENSE = "mobDefense";
    private static final String KEY_BREATHING = "breathing";
    private static final String KEY_EATING = "eating";
    private static final String KEY_DURABILITY = "durability";
    private static final String KEY_DRAINING = "draining";
    private static final String KEY_WORKFLOW_LOOP = "workflowLoop";
    private static final String KEY_MINE_STORAGE_POS = "mineStoragePos";
    private static final String KEY_MINE_STORAGE_RAD = "mineStorageRadius";

    /**
     * Also forms the file name in getPath, so two bots with the same name read and write the same
     * file.
     */
    private final String botName;
    /**
     * Used only to find the world root directory for the settings file.
     */
    private final MinecraftServer server;

    // Owner plus the players granted command rights (uuid -> cached name).
    public UUID ownerUuid = null;
    /**
     * Insertion order is kept, so save writes shares in the order they were granted; a value is
     * null when the loaded entry was a bare uuid with no "=name".
     */
    public final Map<UUID, String> sharedWith = new LinkedHashMap<>();
    public String ownerName = null;
    public boolean allowElytra = false;
    public boolean allowSpear = false;
    public boolean allowMace = false;
    public boolean allowBow = false;
    public boolean allowTrident = false;
    public boolean pickMineItems = false;
    /**
     * These defaults (mobDefense, breathing, eating, durability, draining and easyControls true,
     * the rest false) are what a bot gets when there is no file or its key is missing.
     */
    public boolean mobDefense = true;
    public boolean breathing = true;
    public boolean eating = true;
    public boolean durability = true;
    public boolean draining = true;
    public boolean workflowLoop = false;
    public boolean biomeSeek = false;
    public boolean adaptiveCrafting = false;
    public boolean pickupForcedByAdaptive = false;
    public boolean easyControls = true;
    public boolean visualSelect = false;
    public boolean mend = false;
    public boolean chainLoop = false;
    // Ordered list of block ids for mending, persisted as a comma-separated string.
    public final List<String> mendOrder = new ArrayList<>();
    // Block ids excluded from mend replacement, persisted as a comma-separated string.
    public final Set<String> mendBlacklist = new LinkedHashSet<>();
    // True when the mend system, rather than the operator, turned durability off.
    public boolean durabilityForcedByMend = false;
    // Storage area for gather/auto-mine; null when unset.
    public BlockPos gatherStoragePos = null;
    /**
     * Stays 0 until set or loaded; it is written to disk only together with a non-null
     * gatherStoragePos.
     */
    public int gatherStorageRadius = 0;
    // Storage area for mend replacement blocks; null when unset.
    public BlockPos mendStoragePos = null;
    public int mendStorageRadius = 0;

    /**
     * Fields are initialised to their defaults before load runs, so load only overwrites keys that
     * are present in the file.
     */
    public BotSettings(String botName, MinecraftServer server) {
        this.botName = botName;
        this.server = server;
        load();
    }

    // ─── Toggle helpers (mutate + persist) ─────────────────────────────────
    public void setAllowElytra(boolean v) { allowElytra = v; save(); }
    public void setAllowSpear(boolean v) { allowSpear = v; save(); }
    public void setAllowMace(boolean v) { allowMace = v; save(); }
    public void setAllowBow(boolean v) { allowBow = v; save(); }
    public void setAllowTrident(boolean v) { allowTrident = v; save(); }
    public void setPickMineItems(boolean v) { pickMineItems = v; save(); }
    public void setMobDefense(boolean v) { mobDefense = v; save(); }
    public void setBreathing(boolean v) { breathing = v; save(); }
    public void setEating(boolean v) { eating = v; save(); }
    public void setDurability(boolean v) { durability = v; save(); }
    public void setDraining(boolean v) { draining = v; save(); }
    public void setWorkflowLoop(boolean v) { workflowLoop = v; save(); }
    public void setBiomeSeek(boolean v) { biomeSeek = v; save(); }
    public void setAdaptiveCrafting(boolean v) { adaptiveCrafting = v; save(); }
    public void setPickupForced(boolean v) { pickupForcedByAdaptive = v; save(); }
    public void setEasyControls(boolean v) { easyControls = v; save(); }
    public void setVisualSelect(boolean v) { visualSelect = v; save(); }

    // Mend toggles + configuration
    public void setMend(boolean v) { mend = v; save(); }
    public void setChainLoop(boolean v) { chainLoop = v; save(); }
    public void setDurabilityForced(boolean v) { durabilityForcedByMend = v; save(); }
    /**
     * Both collections are cleared and refilled, so the call replaces rather than merges;
     * duplicates in order stay in the list, while duplicates in black collapse in the set.
     */
    public void setMendOrder(List<String> order, Collection<String> black) {
        mendOrder.clear(); mendOrder.addAll(order);
        mendBlacklist.clear(); mendBlacklist.addAll(black);
        save();
    }
    /**
     * Passing a null pos unsets the area; the radius is still kept in memory but is not saved
     * without a position.
     */
    public void setGatherStorage(BlockPos pos, int r) {
        this.gatherStoragePos = pos; this.gatherStorageRadius = r; save();
    }
    public void setMendStorage(BlockPos pos, int r) {
        this.mendStoragePos = pos; this.mendStorageRadius = r; save();
    }

    // ─── Sharing / transfer ────────────────────────────────────────────────
    /** Bind the owner, keeping the cached owner name. */
    public void setOwner(UUID uuid) { setOwner(uuid, null); }
    /**
     * A null name leaves the previous ownerName in place even if it belonged to another uuid,
     * until noteName or a later call supplies the new one.
     */
    public void setOwner(UUID uuid, String name) {
        this.ownerUuid = uuid;
        if (name != null) this.ownerName = name;
        save();
    }
    /** Hand the whole bot over — new owner becomes `uuid`/`name` and is
     * dropped from the share list. */
    public void transferTo(UUID uuid, String name) {
        this.ownerUuid = uuid;
        this.ownerName = name;
        // Keeps the new owner from being both owner and a shared player; the previous owner is not
        // added to the share list, so it loses command rights.
        this.sharedWith.remove(uuid);
        save();
    }
    /** Grant command rights to another player. False if they are the owner or already shared. */
    public boolean share(UUID uuid, String name) {
        // An existing share returns false without updating its cached name; noteName handles name
        // changes.
        if (uuid.equals(ownerUuid) || sharedWith.containsKey(uuid)) return false;
        sharedWith.put(uuid, name);
        save();
        return true;
    }
    /** Revoke someone's command rights. False if they had none. */
    public boolean unshare(UUID uuid) {
        // The value returned by Map.remove decides whether the file is rewritten.
        if (sharedWith.remove(uuid) == null) return false;
        save();
        return true;
    }
    /** Keep cached names fresh as players log in under the same uuid. */
    public void noteName(UUID uuid, String name) {
        // Nothing is recorded for a null uuid or name.
        if (name == null || uuid == null) return;
        // Saving only when a cached name actually changed avoids rewriting the file on every login
        // of a known player.
        boolean dirty = false;
        if (uuid.equals(ownerUuid) && !name.equals(ownerName)) { ownerName = name; dirty = true; }
        if (sharedWith.containsKey(uuid) && !name.equals(sharedWith.get(uuid))) {
            sharedWith.put(uuid, name); dirty = true;
        }
        if (dirty) save();
    }
    /** Best-known name for a uuid (cache), else a short uuid slice. */
    public String nameFor(UUID uuid) {
        // A null uuid is treated as a command from the server itself.
        if (uuid == null) return "the server";
        if (uuid.equals(ownerUuid) && ownerName != null) return ownerName;
        String n = sharedWith.get(uuid);
        if (n != null) return n;
        // Falls back to the first 8 characters of the canonical form, e.g.
        // "123e4567-e89b-12d3-a456-426614174000" gives "123e4567".
        return uuid.toString().substring(0, 8);
    }
    /** True if this player may give the bot work: owner or anyone it was shared with. */
    public boolean mayCommand(UUID uuid) {
        // A null uuid can never command, even if ownerUuid is also null.
        return uuid != null && (uuid.equals(ownerUuid) || sharedWith.containsKey(uuid));
    }

    // ─── Persistence ───────────────────────────────────────────────────────
    private Path getPath() {
        // Directories are created on each call and a failure is ignored, so a later read or write
        // reports the problem instead.
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb");
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir.resolve(botName + ".nbt");
    }

    /**
     * A single outer catch covers the whole read. If an exception escapes, such as a malformed
     * owner uuid at UUID.fromString, loading stops at that point. Fields read before it keep their
     * loaded values and the rest stay at their defaults, and the file is copied to
     * {@code <bot>.nbt.bad}.
     */
    private void load() {
        Path path = getPath();
        // With no file, every field keeps its default and nothing is written until the first save.
        if (!Files.exists(path)) return;
        try {
            CompoundTag nbt = NbtIo.read(path);
            // A null tag is handled like a missing file: defaults stay.
            if (nbt == null) return;
            Optional<String> ownerStr = nbt.getString(KEY_OWNER);
            if (ownerStr.isPresent()) ownerUuid = UUID.fromString(ownerStr.get());
            nbt.getString(KEY_OWNER_NAME).ifPresent(n -> ownerName = n);
            // Shares = comma-separated "uuid" or "uuid=name".
            Optional<String> sharedStr = nbt.getString(KEY_SHARED);
            // Example: "uuidA=Steve,uuidB" gives uuidA mapped to Steve and uuidB mapped to null; a
            // name containing a comma would be split across entries.
            if (sharedStr.isPresent()) for (String entry : sharedStr.get().split(",")) {
                if (entry.isBlank()) continue;
                int eq = entry.indexOf('=');
                // The first '=' ends the uuid, so the rest of the entry, including any further
                // '=', is the name; the inner catch skips only the malformed entry instead of
                // aborting the whole load.
                try { sharedWith.put(UUID.fromString(eq < 0 ? entry : entry.substring(0, eq)),
                        eq < 0 ? null : entry.substring(eq + 1)); } catch (Exception ignored) {}
            }
            // Each flag is overwritten only when its key is present, so a file lacking a key
            // leaves that setting at its default.
            var eOpt = nbt.getBoolean(KEY_ALLOW_ELYTRA); if (eOpt.isPresent()) allowElytra = eOpt.get();
            var sOpt = nbt.getBoolean(KEY_ALLOW_SPEAR); if (sOpt.isPresent()) allowSpear = sOpt.get();
            var mOpt = nbt.getBoolean(KEY_ALLOW_MACE); if (mOpt.isPresent()) allowMace = mOpt.get();
            var bOpt = nbt.getBoolean(KEY_ALLOW_BOW); if (bOpt.isPresent()) allowBow = bOpt.get();
            var trOpt = nbt.getBoolean(KEY_ALLOW_TRIDENT); if (trOpt.isPresent()) allowTrident = trOpt.get();
            var piOpt = nbt.getBoolean(KEY_PICK_MINE_ITEMS); if (piOpt.isPresent()) pickMineItems = piOpt.get();
            var mdOpt = nbt.getBoolean(KEY_MOB_DEFENSE); if (mdOpt.isPresent()) mobDefense = mdOpt.get();
            var brOpt = nbt.getBoolean(KEY_BREATHING); if (brOpt.isPresent()) breathing = brOpt.get();
            var enOpt = nbt.getBoolean(KEY_EATING); if (enOpt.isPresent()) eating = enOpt.get();
            var duOpt = nbt.getBoolean(KEY_DURABILITY); if (duOpt.isPresent()) durability = duOpt.get();
            var dnOpt = nbt.getBoolean(KEY_DRAINING); if (dnOpt.isPresent()) draining = dnOpt.get();
            var wlOpt = nbt.getBoolean(KEY_WORKFLOW_LOOP); if (wlOpt.isPresent()) workflowLoop = wlOpt.get();
            var bsOpt = nbt.getBoolean(KEY_BIOME_SEEK); if (bsOpt.isPresent()) biomeSeek = bsOpt.get();
            var acOpt = nbt.getBoolean(KEY_ADAPTIVE); if (acOpt.isPresent()) adaptiveCrafting = acOpt.get();
            var pfOpt = nbt.getBoolean(KEY_PICKUP_FORCED); if (pfOpt.isPresent()) pickupForcedByAdaptive = pfOpt.get();
            var ecOpt = nbt.getBoolean(KEY_EASY_CONTROLS); if (ecOpt.isPresent()) easyControls = ecOpt.get();
            var vsOpt = nbt.getBoolean(KEY_VISUAL_SELECT); if (vsOpt.isPresent()) visualSelect = vsOpt.get();

            // Mend settings
            nbt.getBoolean(KEY_MEND).ifPresent(v -> mend = v);
            nbt.getBoolean(KEY_CHAIN_LOOP).ifPresent(v -> chainLoop = v);
            nbt.getBoolean(KEY_DURA_FORCED).ifPresent(v -> durabilityForcedByMend = v);
            // Blank tokens are skipped, so an empty string or a trailing comma adds nothing;
            // mendOrder is appended to, not cleared, since load runs once on a fresh object.
            nbt.getString(KEY_MEND_ORDER).ifPresent(v -> {
                for (String t : v.split(",")) if (!t.isBlank()) mendOrder.add(t);
            });
            nbt.getString(KEY_MEND_BLACK).ifPresent(v -> {
                for (String t : v.split(",")) if (!t.isBlank()) mendBlacklist.add(t);
            });
            // The position is restored only if all three coordinates exist, while the radius is
            // read on its own, so a radius can load without a position.
            var msx = nbt.getInt("mineStoragePosX");
            var msy = nbt.getInt("mineStoragePosY");
            var msz = nbt.getInt("mineStoragePosZ");
            var msr = nbt.getInt(KEY_MINE_STORAGE_RAD);
            if (msx.isPresent() && msy.isPresent() && msz.isPresent()) {
                gatherStoragePos = new BlockPos(msx.get(), msy.get(), msz.get());
            }
            if (msr.isPresent()) gatherStorageRadius = msr.get();
            // Same scheme for the mend storage area, under its own tag names.
            var ndx = nbt.getInt("mendStorageX");
            var ndy = nbt.getInt("mendStorageY");
            var ndz = nbt.getInt("mendStorageZ");
            var ndr = nbt.getInt("mendStorageRad");
            if (ndx.isPresent() && ndy.isPresent() && ndz.isPresent()) {
                mendStoragePos = new BlockPos(ndx.get(), ndy.get(), ndz.get());
            }
            if (ndr.isPresent()) mendStorageRadius = ndr.get();
        } catch (Exception e) {
            BotUtils.keepUnreadable(path);
        }
    }

    private void save() {
        // A new tag is built on every save, so anything null or empty in memory is simply absent
        // from the file and reloads as its default.
        CompoundTag nbt = new CompoundTag();
        if (ownerUuid != null) nbt.putString(KEY_OWNER, ownerUuid.toString());
        if (ownerName != null) nbt.putString(KEY_OWNER_NAME, ownerName);
        // An empty share list writes no key, and load then leaves the map empty.
        if (!sharedWith.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<UUID, String> e : sharedWith.entrySet()) {
                if (sb.length() > 0) sb.append(',');
                sb.append(e.getKey());
                // A null cached name writes a bare uuid, which load reads back as a null name, so
                // the round trip keeps the entry.
                if (e.getValue() != null) sb.append('=').append(e.getValue());
            }
            nbt.putString(KEY_SHARED, sb.toString());
        }
        nbt.putBoolean(KEY_ALLOW_ELYTRA, allowElytra);
        nbt.putBoolean(KEY_ALLOW_SPEAR, allowSpear);
        nbt.putBoolean(KEY_ALLOW_MACE, allowMace);
        nbt.putBoolean(KEY_ALLOW_BOW, allowBow);
        nbt.putBoolean(KEY_ALLOW_TRIDENT, allowTrident);
        nbt.putBoolean(KEY_PICK_MINE_ITEMS, pickMineItems);
        nbt.putBoolean(KEY_MOB_DEFENSE, mobDefense);
        nbt.putBoolean(KEY_BREATHING, breathing);
        nbt.putBoolean(KEY_EATING, eating);
        nbt.putBoolean(KEY_DURABILITY, durability);
        nbt.putBoolean(KEY_DRAINING, draining);
        nbt.putBoolean(KEY_WORKFLOW_LOOP, workflowLoop);
        nbt.putBoolean(KEY_BIOME_SEEK, biomeSeek);
        nbt.putBoolean(KEY_ADAPTIVE, adaptiveCrafting);
        nbt.putBoolean(KEY_PICKUP_FORCED, pickupForcedByAdaptive);
        nbt.putBoolean(KEY_EASY_CONTROLS, easyControls);
        nbt.putBoolean(KEY_VISUAL_SELECT, visualSelect);
        nbt.putBoolean(KEY_MEND, mend);
        nbt.putBoolean(KEY_CHAIN_LOOP, chainLoop);
        nbt.putBoolean(KEY_DURA_FORCED, durabilityForcedByMend);
        // Joined with commas to match the split in load; an id containing a comma would not
        // survive the round trip.
        if (!mendOrder.isEmpty()) nbt.putString(KEY_MEND_ORDER, String.join(",", mendOrder));
        if (!mendBlacklist.isEmpty()) nbt.putString(KEY_MEND_BLACK, String.join(",", mendBlacklist));
        // The radius is written only with a position, so after unsetting the area a reload yields
        // radius 0.
        if (gatherStoragePos != null) {
            nbt.putInt("mineStoragePosX", gatherStoragePos.getX());
            nbt.putInt("mineStoragePosY", gatherStoragePos.getY());
            nbt.putInt("mineStoragePosZ", gatherStoragePos.getZ());
            nbt.putInt(KEY_MINE_STORAGE_RAD, gatherStorageRadius);
        }
        if (mendStoragePos != null) {
            nbt.putInt("mendStorageX", mendStoragePos.getX());
            nbt.putInt("mendStorageY", mendStoragePos.getY());
            nbt.putInt("mendStorageZ", mendStoragePos.getZ());
            nbt.putInt("mendStorageRad", mendStorageRadius);
        }
        // A write failure is ignored: memory keeps the change while the file keeps its last
        // written content.
        try { NbtIo.write(nbt, getPath()); } catch (IOException ignored) {}
    }
}
