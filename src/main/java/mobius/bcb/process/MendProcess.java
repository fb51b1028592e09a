package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.List;

import mobius.bcb.BotSettings;
import mobius.bcb.BotUtils;
import mobius.bcb.EnderStore;
import mobius.bcb.EnderStow;

import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;

/**
 * Repairs the bot's gear with experience bottles: hold a damaged item,
 * throw bottles at its own feet until the item is repaired or no more progress
 * is made, then move on to the next tool on the mend order.
 *
 * <p>The queue holds slot indices, so items are re-read from the inventory every
 * tick. Bottles found outside the hotbar are swapped into it before throwing.
 */
public class MendProcess {

    /** At or below this many uses left an item counts as worn. */
    public static final int LOW_DURABILITY = 20;

    private static final int THROW_EVERY = 2;
    /** Settled checks without progress before a tool may be given up on. */
    private static final int PATIENCE = 3;
    /** Bottles thrown without any repair before giving up on a tool. */
    private static final int DRY_GIVE_UP = 40;

    private final EntityPlayerMPFake player;
    private final BotSettings settings;
    private final boolean onlyWorn;

    private List<Integer> queue;
    /** Which queue entry is in hand; {@code queue.size()} means finished. */
    private int at;
    private ItemStack savedOffhand = ItemStack.EMPTY;
    private boolean offhandSaved;
    /** True while the current tool has been moved into the offhand slot. */
    private boolean holding;
    private int tick;
    private int lastDamage = -1;
    /** Damage when the slot came in hand — the baseline for "did we do anything at all". */
    private int startDamage = -1;
    /** Bottles thrown since the tool last gained durability. */
    private int dryThrows = 0;
    private int stale;
    private int repaired;

    private boolean done;
    /** Finished, with the spare bottles still on their way back to mend storage. */
    private boolean finished;
    private String failure;
    private EnderChestProcess enderTrip;
    private boolean enderTripTried;
    private MendStoreProcess mendTrip;
    private boolean mendTripTried;
    /** A spare-tool fetch from mend storage has already been started. */
    private boolean mendToolTried;

    private static final int ARMOR_FIRST = 36;
    private static final int ARMOR_LAST = 39;

    public MendProcess(EntityPlayerMPFake player, BotSettings settings, boolean onlyWorn) {
        this.player = player;
        this.settings = settings;
        this.onlyWorn = onlyWorn;
    }

    public boolean isDone() { return done; }
    public String failure() { return failure; }

    public String describe() {
        if (queue == null || at >= queue.size()) return "mending";
        var st = holding
            ? player.getInventory().getItem(OFFHAND_SLOT)
            : player.getInventory().getItem(queue.get(at));
        return "mending " + st.getHoverName().getString()
            + " (" + (st.getMaxDamage() - st.getDamageValue()) + "/" + st.getMaxDamage() + ")";
    }

    public void cancel() {
        if (enderTrip != null) { enderTrip.cancel(); enderTrip = null; }
        if (mendTrip != null) { mendTrip.cancel(); mendTrip = null; }
        restoreOffhand();
        done = true;
    }

    public void tick() {
        if (done) return;
        var world = player.level();

        // A running storage trip owns the tick until it reports done; nothing else runs meanwhile.
        if (mendTrip != null) {
            mendTrip.tick();
            if (!mendTrip.isDone()) return;
            if (finished) { mendTrip = null; done = true; return; }
            var tripFailure = mendTrip.failure();
            mendTrip = null;
            // Still no bottles after the storage trip: try another source or give up.
            if (bottleSlot() < 0) {
                if (!fetchBottles()) { queue = null; at = 0; }
                else if (mendTrip == null && enderTrip == null && !finished) {
                    finish(tripFailure != null ? tripFailure : "no bottles in my mend storage");
                    return;
                }
                // Another source (the ender chest or a spare tool) has just been started, so wait
                // for it; or outOfBottles has already finished the run.
                if (mendTrip != null || enderTrip != null || finished) return;
            }
            // The trip changed the inventory, so the slot queue is rebuilt from scratch.
            queue = null;
            at = 0;
        }

        if (enderTrip != null) {
            enderTrip.tick();
            if (!enderTrip.isDone()) return;
            var tripFailure = enderTrip.failure();
            enderTrip = null;
            if (bottleSlot() < 0) {
                finish(tripFailure != null ? tripFailure
                    : "no bottles o' enchanting — none in my pack, none in my enderchest");
                return;
            }
            queue = null;
            at = 0;
        }

        if (queue == null) {
            if (settings.mendOrder.isEmpty()) {
                finish("no mend order set — say which tools matter first "
                    + "(shift-click Mend in the menu, or /bot <name> mendOrder <tools…>)");
                return;
            }
            queue = findTargets();
            if (queue.isEmpty()) {
                finish(onlyWorn ? null
                    : "nothing on the mend order is worn and has Mending");
                return;
            }
            // A true result means a trip was started or the process already finished.
            if (bottleSlot() < 0 && fetchBottles()) return;
        }

        // bottleSlot() may have swapped bottles into the hotbar and cleared the queue; the queue
        // is rebuilt next tick rather than using stale slot indices.
        if (queue == null) return;
        if (at >= queue.size()) { finish(null); return; }

        int slot = queue.get(at);
        // Put the tool in offhand. Armour holds itself, so wearing it is enough.
        ItemStack tool;
        if (isArmorSlot(slot)) {
            tool = player.getInventory().getItem(slot);
            // Skipped if undamaged when its turn comes; repaired during its turn, it is counted below.
            if (tool.isEmpty() || (!tool.isDamaged() && startDamage < 0)) { nextTool(); return; }
            // The original offhand is saved only once per run, before anything overwrites it;
            // restoreOffhand puts it back on finish or cancel.
            if (!offhandSaved) { savedOffhand = player.getInventory().getItem(OFFHAND_SLOT).copy(); offhandSaved = true; }
            // Empty the offhand so it does not compete with the armour for the orbs.
            if (!player.getInventory().getItem(OFFHAND_SLOT).isEmpty()) player.getInventory().setItem(OFFHAND_SLOT, ItemStack.EMPTY);
            holding = false;
        } else if (holding) {
            tool = player.getInventory().getItem(OFFHAND_SLOT);
            if (tool.isEmpty()) { holding = false; nextTool(); return; }  // the tool is gone from the offhand
        } else {
            var here = player.getInventory().getItem(slot);
            if (here.isEmpty() || !here.isDamaged()) { nextTool(); return; }
            if (!offhandSaved) {
                savedOffhand = player.getInventory().getItem(OFFHAND_SLOT).copy();
                offhandSaved = true;
            }
            // Move the tool into the offhand slot; bottles are thrown from the main hand.
            player.getInventory().setItem(OFFHAND_SLOT, here.copy());
            player.getInventory().setItem(slot, ItemStack.EMPTY);
            tool = player.getInventory().getItem(OFFHAND_SLOT);
            holding = true;
        }
        // Both baselines are set once per tool; nextTool resets them to -1.
        if (lastDamage < 0) lastDamage = tool.getDamageValue();
        if (startDamage < 0) startDamage = tool.getDamageValue();
        // Fully repaired: put it back, count it, and move on.
        if (tool.getDamageValue() <= 0) {
            stow(tool, slot);
            repaired++;
            nextTool();
            return;
        }

        // No throwing until the bot stands within 0.3 blocks of the block centre; centred() walks
        // it there.
        if (!centred()) return;
        // The counter only advances while centred, so one bottle goes out every second counted
        // tick.
        if (++tick % THROW_EVERY != 0) return;

        // Only judge progress once no orbs are left nearby.
        boolean settled = !orbsPending(world);
        if (settled) {
            // Any repair resets both counters, so only unbroken dry spells lead to giving up.
            if (tool.getDamageValue() < lastDamage) {
                lastDamage = tool.getDamageValue();
                stale = 0; dryThrows = 0;
            } else if (++stale >= PATIENCE) {
                // No repair at all after many bottles: something else is taking the orbs.
                if (startDamage >= 0 && tool.getDamageValue() >= startDamage && dryThrows >= DRY_GIVE_UP) {
                    stow(tool, slot);
                    BotUtils.broadcastError(player,
                        "§c[Möbius Automata] §7" + tool.getHoverName().getString()
                        + " is not absorbing any experience at all — something else nearby"
                        + " must be catching the orbs.");
                    nextTool();
                    return;
                }
            }
        }

        int bs = bottleSlot();
        if (bs < 0) {
            // Wait for pending orbs before fetching more bottles.
            if (!settled) return;
            // Summary of what this tool gained, for the out-of-bottles message.
            int restored = startDamage < 0 ? 0 : startDamage - tool.getDamageValue();
            lastReport = tool.getHoverName().getString() + " took " + restored
                + " durability, now at " + (tool.getMaxDamage() - tool.getDamageValue()) + ".";
            // The tool goes back before any trip, so the offhand slot is empty again.
            stow(tool, slot);
            // Try to restock before reporting.
            if (fetchBottles()) return;
            BotUtils.broadcastError(player,
                "§c[Möbius Automata] §7Out of bottles — " + lastReport);
            finish(null);
            return;
        }

        // Counted per throw; only a gain in durability clears it.
        dryThrows++;
        throwBottle(world, bs);
    }

    /** Offhand slot index. */
    private static final int OFFHAND_SLOT = 40;

    private void throwBottle(net.minecraft.server.level.ServerLevel world, int slot) {
        // The bottle is thrown from the main hand, looking straight down.
        player.getInventory().setSelectedSlot(slot);
        // A pitch of 90 degrees looks straight down, so the bottle breaks at the bot's feet.
        player.setXRot(90);
        var sp = player;
        sp.gameMode.useItem(sp, world, player.getInventory().getItem(slot), net.minecraft.world.InteractionHand.MAIN_HAND);
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    private boolean centred() {
        var p = player.position();
        // Example: x = 10.2 gives a centre x of 10.5.
        double cx = Math.floor(p.x) + 0.5, cz = Math.floor(p.z) + 0.5;
        double dx = cx - p.x, dz = cz - p.z;
        // 0.09 is 0.3 squared, so this means within 0.3 blocks of the centre.
        if (dx * dx + dz * dz < 0.09) {
            ((carpet.fakes.ServerPlayerInterface) player).getActionPack().setForward(0);
            ((carpet.fakes.ServerPlayerInterface) player).getActionPack().setStrafing(0);
            return true;
        }
        var ap = ((carpet.fakes.ServerPlayerInterface) player).getActionPack();
        // Yaw 0 faces +z and yaw 90 faces -x, so atan2(-dx, dz) turns the bot toward the centre.
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        ap.setForward(0.4f);
        ap.setStrafing(0);
        ap.setSprinting(false);
        player.setSprinting(false);
        return false;
    }

    /**
     * Starts a trip to mend storage for a spare of the given family that has
     * more than {@link #LOW_DURABILITY} uses left. Only tried once.
     */
    private boolean fetchSpareTool(String family) {
        // A spare is fetched at most once per run.
        if (settings.mendStoragePos == null || mendToolTried) return false;
        var world = player.level();
        var spare = MendStoreProcess.bestSpare(world, settings.mendStoragePos, settings.mendStorageRadius, family);
        // Only a spare with more than 20 uses left is worth the trip.
        if (spare.isEmpty() || spare.getMaxDamage() - spare.getDamageValue() <= LOW_DURABILITY)
            return false;
        mendToolTried = true;
        mendTrip = new MendStoreProcess(player, java.util.List.of(MendStoreProcess.Want.tool(family)),
            settings.mendStoragePos, settings.mendStorageRadius);
        return true;
    }

    /**
     * Brings leftover bottles back to mend storage when mending ends, if the
     * storage is close by.
     */
    private void returnSpareBottles() {
        if (settings.mendStoragePos == null) return;
        int spare = 0;
        var inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++)
            if (inv.getItem(i).is(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE))
                spare += inv.getItem(i).getCount();
        if (spare <= 0) return;
        // Only worth the trip when the storage is nearby.
        double d = player.blockPosition().distSqr(settings.mendStoragePos);
        double reach = settings.mendStorageRadius + 6;
        if (d > reach * reach) return;
        // The trip asks for nothing and only hands the bottles back.
        mendTrip = new MendStoreProcess(player, java.util.List.of(), settings.mendStoragePos,
            settings.mendStorageRadius).returning(
                java.util.List.of(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE));
    }

    private boolean orbsPending(net.minecraft.server.level.ServerLevel world) {
        var box = player.getBoundingBox().inflate(8);
        return !world.getEntities(EntityTypes.EXPERIENCE_ORB, box, e -> true).isEmpty();
    }

    /** Returns the tool to the slot it came from, or keeps it elsewhere if that slot is taken. */
    private void stow(ItemStack tool, int backTo) {
        if (isArmorSlot(backTo)) {
            // Armour never left its slot.
            holding = false;
            return;
        }
        var saved = tool.copy();   // copy before the offhand slot is cleared
        player.getInventory().setItem(OFFHAND_SLOT, net.minecraft.world.item.ItemStack.EMPTY);
        holding = false;
        // The original slot may have filled up meanwhile, for example from a bottle swap, so the
        // tool is pocketed or dropped instead.
        if (player.getInventory().getItem(backTo).isEmpty())
            player.getInventory().setItem(backTo, saved);
        else
            keep(saved);
    }

    private void nextTool() {
        at++;
        startDamage = -1;
        dryThrows = 0;
        holding = false;
        lastDamage = -1;
        stale = 0;
        tick = 0;
    }
    static boolean isArmorSlot(int slot) { return slot >= ARMOR_FIRST && slot <= ARMOR_LAST; }

    private List<Integer> findTargets() {
        var inv = player.getInventory();
        List<Integer> ordered = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        // Main inventory slots first, then armour slots 36 to 39; the offhand is never a target.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) slots.add(i);
        for (int i = ARMOR_FIRST; i <= ARMOR_LAST; i++) slots.add(i);

        for (int i : slots) {
            var st = inv.getItem(i);
            if (!qualifies(st)) continue;
            var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
            // Only items named on the mend order and not blacklisted are queued.
            if (settings.mendOrder.contains(id) && !settings.mendBlacklist.contains(id)) ordered.add(i);
        }
        // Sorted by position in the mend order; the sort is stable, so equal names keep slot
        // order.
        ordered.sort(java.util.Comparator.comparingInt(slot ->
            settings.mendOrder.indexOf(
                net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(inv.getItem(slot).getItem()).getPath())));
        return ordered;
    }

    private boolean qualifies(ItemStack st) {
        // A max damage of 0 or less means unbreakable.
        if (st.isEmpty() || !st.isDamaged() || st.getMaxDamage() <= 0) return false;
        // With onlyWorn, only items with at most 20 uses left qualify.
        if (onlyWorn && remaining(st) > LOW_DURABILITY) return false;
        return hasMending(st);
    }

    private static int remaining(ItemStack st) { return st.getMaxDamage() - st.getDamageValue(); }

    private boolean hasMending(ItemStack st) {
        var reg = player.level().registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
        var mending = reg.get(net.minecraft.world.item.enchantment.Enchantments.MENDING).orElse(null);
        // If Mending is missing from the registry, nothing qualifies.
        if (mending == null) return false;
        return net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(mending, st) > 0;
    }

    private int bottleSlot() {
        var inv = player.getInventory();
        // Hotbar slots 0 to 8 are checked first.
        for (int i = 0; i < 9; i++)
            if (inv.getItem(i).is(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE)) return i;
        // Not in the hotbar: swap the first stack found into a free hotbar slot,
        // or the last one. The inventory changed, so the queue is rebuilt.
        for (int i = 9; i < inv.getNonEquipmentItems().size(); i++) {
            if (!inv.getItem(i).is(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE)) continue;
            // A tool held in the offhand goes back to its slot first, so the rebuilt queue has it.
            if (holding && queue != null) stow(inv.getItem(OFFHAND_SLOT), queue.get(at));
            int to = -1;
            for (int h = 0; h < 9 && to < 0; h++) if (inv.getItem(h).isEmpty()) to = h;
            // This is a swap, so the stack displaced from slot 8 moves to where the bottles were
            // and is not lost.
            if (to < 0) to = 8;   // full hotbar: use the last slot
            var bottles = inv.getItem(i).copy();
            var swap = inv.getItem(to).copy();
            inv.setItem(to, bottles);
            inv.setItem(i, swap);
            // Slot indices in the queue may now point at the wrong items.
            queue = null; at = 0;
            return to;
        }
        return -1;
    }

    /** Mend storage first, then the ender chest; each source is tried once. */
    private boolean fetchBottles() {
        // False means bottles are already in the hotbar, possibly just swapped there.
        if (bottleSlot() >= 0) return false;
        if (!mendTripTried && settings.mendStoragePos != null
            && MendStoreProcess.stocked(player.level(), settings.mendStoragePos,
                    settings.mendStorageRadius, net.minecraft.world.item.Items.EXPERIENCE_BOTTLE) > 0) {
            // Marked before the trip starts, so a failed trip is not repeated.
            mendTripTried = true;
            mendTrip = new MendStoreProcess(player,
                java.util.List.of(MendStoreProcess.Want.item(
                    net.minecraft.world.item.Items.EXPERIENCE_BOTTLE, 128)),
                settings.mendStoragePos, settings.mendStorageRadius);
            return true;
        }
        int stored = EnderStore.count(player, net.minecraft.world.item.Items.EXPERIENCE_BOTTLE);
        if (stored <= 0) {
            outOfBottles("no bottles o' enchanting — none in my pack, none in my enderchest");
            return true;
        }
        if (enderTripTried) {
            outOfBottles("could not get bottles out of my enderchest");
            return true;
        }
        enderTripTried = true;
        enderTrip = new EnderChestProcess(player,
            java.util.List.of(new EnderChestProcess.Fetch(
                net.minecraft.world.item.Items.EXPERIENCE_BOTTLE, Math.min(stored, 128))), null);
        // Only bottles: a "spare" stowed here may be an item on the mend order.
        enderTrip.stowSpares = false;
        return true;
    }

    private void outOfBottles(String why) {
        String worn = wornFamily();
        // A started spare-tool trip keeps the run alive instead of finishing it.
        if (worn != null && fetchSpareTool(worn)) return;   // may have set mendTrip
        // A tool too worn to use with no replacement counts as a failure.
        if (stillTooWorn()) { finish(why); return; }
        // Nothing left is too worn to work with, so this is not a failure.
        BotUtils.broadcastError(player,
            "§c[Möbius Automata] §7Out of bottles — "
            + (lastReport == null ? "everything on the mend order is usable again." : lastReport) + " Back to work.");
        finish(null);
    }

    private String lastReport = null;

    /** Family of the first low-durability item still to be mended. */
    private String wornFamily() {
        var inv = player.getInventory();
        if (holding && low(inv.getItem(OFFHAND_SLOT))) return EnderStow.familyOf(inv.getItem(OFFHAND_SLOT));
        if (queue != null) for (int k = at; k < queue.size(); k++) {
            var st = inv.getItem(queue.get(k));
            if (low(st)) return EnderStow.familyOf(st);
        }
        return null;
    }

    /**
     * Whether some item still to be mended is low on durability and has no
     * usable replacement in the pack, mend storage or ender chest.
     */
    private boolean stillTooWorn() {
        var inv = player.getInventory();
        // The tool in the offhand is checked first, since its queue slot is empty while it is
        // held.
        if (holding && low(inv.getItem(OFFHAND_SLOT)) && !replacementFor(inv.getItem(OFFHAND_SLOT))) return true;
        if (queue != null) for (int k = at; k < queue.size(); k++) {
            var st = inv.getItem(queue.get(k));
            if (low(st) && !replacementFor(st)) return true;
        }
        return false;
    }

    private static boolean low(ItemStack st) {
        return !st.isEmpty() && st.getMaxDamage() > 0
            && st.getMaxDamage() - st.getDamageValue() <= LOW_DURABILITY;
    }

    /** Is there a usable spare of the same family in the pack, mend storage or ender chest? */
    private boolean replacementFor(ItemStack st) {
        String fam = EnderStow.familyOf(st);
        if (fam == null) return false;
        var inv = player.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            var o = inv.getItem(i);
            // Skips the worn stack itself, compared by identity.
            if (o == st || o.isEmpty() || o.getMaxDamage() <= 0) continue;
            if (fam.equals(EnderStow.familyOf(o))
                && o.getMaxDamage() - o.getDamageValue() > LOW_DURABILITY) return true;
        }
        var w = player.level();
        if (settings.mendStoragePos != null) {
            var fromStore = MendStoreProcess.bestSpare(w, settings.mendStoragePos,
                settings.mendStorageRadius, fam);
            if (!fromStore.isEmpty() && fromStore.getMaxDamage() - fromStore.getDamageValue() > LOW_DURABILITY)
                return true;
        }
        // The ender chest only counts when it can be reached.
        if (!EnderStore.canReach(player, w)) return false;
        var spare = EnderStore.bestSpareTool(player, fam);
        return !spare.isEmpty() && spare.getMaxDamage() - spare.getDamageValue() > LOW_DURABILITY;
    }

    private void restoreOffhand() {
        if (!offhandSaved) return;
        // Keep whatever is in the offhand now, unless it is the saved item, before putting the saved item back.
        var inHand = player.getInventory().getItem(OFFHAND_SLOT);
        // A different item now in the offhand is pocketed, not overwritten.
        if (!inHand.isEmpty() && !net.minecraft.world.item.ItemStack.matches(inHand, savedOffhand))
            keep(inHand.copy());
        player.getInventory().setItem(OFFHAND_SLOT, savedOffhand.copy());
        offhandSaved = false;
    }

    /** Held means kept: pocket it, and if the pack is full, drop it at the feet. */
    private void keep(net.minecraft.world.item.ItemStack st) {
        if (st == null || st.isEmpty()) return;
        var copy = st.copy();
        // On a partial add, the leftover in the copy is what gets dropped.
        if (player.getInventory().add(copy) && copy.isEmpty()) return;
        player.drop(copy.isEmpty() ? st : copy, false);
        BotUtils.broadcastError(player,
            "§c[Möbius Automata] §7Pack is full — dropped " + st.getHoverName().getString()
            + " at my feet rather than losing it.");
    }

    private void finish(String why) {
        // The offhand is restored before leftover bottles are handed back.
        restoreOffhand();
        returnSpareBottles();
        failure = why;
        finished = true;
        done = mendTrip == null;
        if (why != null)
            BotUtils.broadcastError(player,
                "§c[Möbius Automata] §7Mending stopped — " + why + ".");
        else if (repaired > 0)
            BotUtils.broadcastError(player,
                "§c[Möbius Automata] §7Repaired " + repaired + " item(s).");
    }
}
