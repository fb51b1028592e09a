/*
 * Runs pre-flight checks on a fake player's gear before a task and broadcasts a warning for each
 * missing or worn-out item; it never blocks or changes the task. Each public check matches one
 * kind of task and reads BotSettings flags to decide which gear matters; forHunt builds on
 * forCombat and forBuild ends with forAreaMine. Inventory scans cover main slots 0 to 35, and the
 * has helpers also look at the offhand.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Warn the owner up front when a requested action lacks the gear to do it. The bot still runs
 * — this is informational only. */
public final class BotWarnings {
    /**
     * Remaining-uses threshold, compared differently per check: with exactly 10 uses left, forMine
     * warns (<=), forAreaMine does not count the tool as fresh (>), and an elytra still counts as
     * usable (>=).
     */
    private static final int LOW_DURA = 10;

    private BotWarnings() {}

    /** Red warning prefix, grey message text. */
    private static void warn(EntityPlayerMPFake p, String msg) {
        BotUtils.broadcastError(p, "§c[Möbius Automata] §7" + msg);
    }

    /**
     * Scans main inventory slots 0 to 35 plus the offhand; armour slots are not looked at.
     */
    private static boolean has(EntityPlayerMPFake p, Item item) {
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(item)) return true;
        return p.getOffhandItem().is(item);
    }

    private static boolean has(EntityPlayerMPFake p, TagKey<Item> tag) {
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).is(tag)) return true;
        return p.getOffhandItem().is(tag);
    }

    /** Elytra with durability left. */
    private static boolean usableElytra(ItemStack s) {
        return s.is(Items.ELYTRA) && (!s.isDamageableItem() || (s.getMaxDamage() - s.getDamageValue()) >= LOW_DURA);
    }

    /**
     * Looks at the chest slot and main inventory but not the offhand.
     */
    private static boolean hasElytra(EntityPlayerMPFake p) {
        if (usableElytra(p.getItemBySlot(EquipmentSlot.CHEST))) return true;
        for (int i = 0; i < 36; i++) if (usableElytra(p.getInventory().getItem(i))) return true;
        return false;
    }

    /** Small instructed mine of one block type: require a correct tool when the block demands one. */
    public static void forMine(EntityPlayerMPFake p, BotSettings s, Block target) {
        if (target == null) return;
        BlockState state = target.defaultBlockState();
        String name = BuiltInRegistries.BLOCK.getKey(target).getPath();
        // Blocks that drop without a tool end the check before any inventory scan, so they never
        // warn.
        if (!state.requiresCorrectToolForDrops()) return; // hand breakable — fine as is.
        ItemStack best = null;
        // Offhand items are not considered here, only main slots 0 to 35.
        for (int i = 0; i < 36; i++) {
            ItemStack st = p.getInventory().getItem(i);
            if (!st.isEmpty() && st.isCorrectToolForDrops(state)) {
                // Keeps the fastest correct tool for this block; only that one is then tested for
                // durability, so a low fastest tool warns even when a slower fresh one is carried.
                if (best == null || st.getDestroySpeed(state) > best.getDestroySpeed(state)) best = st;
            }
        }
        if (best == null) {
            warn(p, "No correct tool for " + name + " — proceeding without drops.");
        } else if (s.durability && best.isDamageableItem() && (best.getMaxDamage() - best.getDamageValue()) <= LOW_DURA) {
            warn(p, "Only tool for " + name + " (" + best.getHoverName().getString() + ") below durability threshold — blocked by gameplayrule durability.");
        }
    }

    /** Cuboid mine / vein: needs at least one tool for tool-required blocks to drop. */
    public static void forAreaMine(EntityPlayerMPFake p, BotSettings s) {
        boolean any = false, anyFresh = false;
        for (int i = 0; i < 36; i++) {
            ItemStack st = p.getInventory().getItem(i);
            // Anything with the TOOL data component counts; a tool with no durability always
            // counts as fresh.
            if (!st.isEmpty() && st.has(DataComponents.TOOL)) {
                any = true;
                if (!st.isDamageableItem() || (st.getMaxDamage() - st.getDamageValue()) > LOW_DURA) anyFresh = true;
            }
        }
        if (!any) warn(p, "No tools carried — tool-required blocks will not drop.");
        else if (!anyFresh && s.durability) warn(p, "All tools below durability threshold — mining unarmed (blocked by gameplayrule durability).");
        // Checked independently of the tool result, so a bot can get both warnings.
        if (s.draining && !has(p, Items.SPONGE)) warn(p, "Draining enabled, no sponges carried — water will be filled in with blocks.");
    }

    public static void forCombat(EntityPlayerMPFake p, BotSettings s) {
        if (s.allowBow) {
            if (!has(p, Items.BOW)) warn(p, "allowbow enabled, no bow carried.");
            else if (!has(p, ItemTags.ARROWS)) warn(p, "allowbow enabled, no arrows carried.");
        }
        if (s.allowTrident && !has(p, Items.TRIDENT)) warn(p, "allowtrident enabled, no trident carried.");
        if (s.allowMace && !has(p, Items.MACE)) warn(p, "allowmace enabled, no mace carried.");
        if (s.allowSpear) {
            // The spear case also requires allowElytra; a missing spear is reported before that
            // requirement.
            if (!has(p, ItemTags.SPEARS)) warn(p, "allowspear enabled, no spear carried.");
            else if (!s.allowElytra) warn(p, "allowspear requires allowelytra — the charge is an elytra dive.");
        }
        // Either setting triggers the elytra and rocket check, since a spear charge needs a usable
        // elytra.
        if (s.allowElytra || s.allowSpear) {
            if (!hasElytra(p)) warn(p, "allowelytra enabled, no usable elytra carried.");
            else if (!has(p, Items.FIREWORK_ROCKET)) warn(p, "allowelytra enabled, no firework rockets carried.");
        }
    }

    public static void forHunt(EntityPlayerMPFake p, BotSettings s) {
        forCombat(p, s);
        boolean weapon = false;
        // Looks for the WEAPON data component in main slots only; the offhand is not scanned here.
        for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).has(DataComponents.WEAPON)) { weapon = true; break; }
        // With allowBow on, the bow warnings from forCombat already cover ranged gear, so the
        // unarmed warning is left out.
        if (!weapon && !s.allowBow) warn(p, "No weapon carried — melee unarmed.");
    }

    public static void forFish(EntityPlayerMPFake p) {
        if (!has(p, Items.FISHING_ROD)) warn(p, "No fishing rod carried.");
    }

    public static void forDrain(EntityPlayerMPFake p, BotSettings s, boolean hasStorage) {
        // Carrying any sponge ends the check, whatever the storage state.
        if (has(p, Items.SPONGE)) return;
        if (hasStorage) warn(p, "No sponges carried — drawing from storage.");
        else warn(p, "No sponges carried and no storage set — drain not possible.");
    }

    public static void forBuild(EntityPlayerMPFake p, BotSettings s, boolean hasStorage) {
        // The missing-storage warning also shows the command that sets build storage; the
        // area-mine checks then run as well.
        if (!hasStorage) warn(p, "No build storage set — limited to carried materials. /bot <name> storage build <x> <y> <z> <radius>");
        forAreaMine(p, s);
    }
}
