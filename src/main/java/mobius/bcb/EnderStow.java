package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobius.bcb.pathfinding.MovementHelper;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Tidies a bot's pack: finds the stacks it doesn't need and moves them into its
 * Ender Chest.
 *
 * <p>What stays: the best weapon, the best tool of each family, armour that beats
 * what is worn, the biggest stack of placeable blocks, a little food, rockets and
 * the elytra when elytra use is allowed, and one totem or shield.
 */
public final class EnderStow {

    private EnderStow() {}

    /** Food kept for healing before the excess goes to the chest. */
    private static final int FOOD_KEEP = 16;
    /** Rockets kept for elytra flight before the excess is parked. */
    private static final int ROCKET_KEEP = 64;

    /**
     * The inventory slots of {@code player}'s pack holding surplus stacks.
     * Items in {@code harvest} or {@code exclude} are never listed.
     */
    public static List<Integer> surplus(EntityPlayerMPFake player, BotSettings settings, Set<Item> harvest, Set<Item> exclude) {
        // A null replacing set means no kept tool loses its protection.
        return surplus(player, settings, harvest, exclude, null);
    }

    /**
     * Like the above, but when {@code replacing} names tool families, the kept
     * best tool of such a family is no longer protected once it has 20 or less
     * durability left, so it can be listed as surplus too.
     */
    public static List<Integer> surplus(EntityPlayerMPFake player, BotSettings settings, Set<Item> harvest, Set<Item> exclude, Set<String> replacing) {
        Inventory inv = player.getInventory();
        List<Integer> out = new ArrayList<>();
        Set<Integer> keep = new java.util.HashSet<>();
        keep.add(bestWeaponSlot(player));
        keep.addAll(bestToolSlots(player));
        if (replacing != null && !replacing.isEmpty()) {
            // This runs before the armour and block slots are added, so only the weapon and tool
            // picks can be released. A worn-out axe kept as the best weapon can be released here
            // too.
            keep.removeIf(slot -> {
                // Also rejects the -1 returned when no weapon was found.
                if (slot < 0 || slot >= inv.getNonEquipmentItems().size()) return false;
                var s = inv.getItem(slot);
                if (s.isEmpty() || s.getMaxDamage() <= 0) return false;
                var fam = familyOf(s);
                return fam != null && replacing.contains(fam)
                        && (s.getMaxDamage() - s.getDamageValue()) <= 20;
            });
        }
        keep.addAll(bestArmourSlots(player));
        keep.add(biggestBlockSlot(player));
        // Drops the -1 "none found" markers from the weapon and block searches.
        keep.remove(Integer.valueOf(-1));

        int foodKept = 0, rocketsKept = 0;
        Item keptSaver = null; // keep exactly one spare totem/shield
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            // Kept slots are skipped before the food and rocket tallies, so they never count
            // toward those limits.
            if (st.isEmpty() || keep.contains(i)) continue;
            Item item = st.getItem();

            // The Ender Chest item itself stays.
            if (item == Items.ENDER_CHEST) continue;

            // Things the caller is still consuming stay.
            if (harvest != null && harvest.contains(item)) continue;
            if (exclude != null && exclude.contains(item)) continue;

            // A little of each consumable is an asset, not clutter.
            if (st.has(DataComponents.FOOD) && foodKept < FOOD_KEEP) { foodKept += st.getCount(); continue; }
            // With elytra use off, every rocket stack is surplus.
            if (item == Items.FIREWORK_ROCKET && settings.allowElytra && rocketsKept < ROCKET_KEEP) { rocketsKept += st.getCount(); continue; }
            if (item == Items.ELYTRA && settings.allowElytra) continue;      // needed for flying
            // Keep the first totem; keep a shield only when no totem is owned anywhere.
            if (item == Items.TOTEM_OF_UNDYING && keptSaver == null) {
                keptSaver = item;
                continue;
            }
            // A shield is kept only if no totem exists in the chest or the pack. With a totem in a
            // later slot, the shield is listed even though that totem is kept.
            if (item == Items.SHIELD && keptSaver == null
                    && EnderStore.count(player, Items.TOTEM_OF_UNDYING) == 0
                    && countInPack(player, Items.TOTEM_OF_UNDYING) == 0) {
                keptSaver = item;
                continue;
            }

            out.add(i);
        }
        return out;
    }

    /**
     * Move the given inventory slots into the Ender Chest. Whatever doesn't fit
     * stays put. Returns items moved.
     */
    public static int stow(EntityPlayerMPFake player, List<Integer> surplusSlots) {
        Inventory inv = player.getInventory();
        int moved = 0;
        for (int slot : surplusSlots) {
            // The stack is read live from the slot. put() copies it, so st still has its old count
            // when moved is computed.
            ItemStack st = inv.getItem(slot);
            if (st.isEmpty()) continue;
            ItemStack left = EnderStore.put(player, st);
            moved += st.getCount() - left.getCount();
            // Anything that did not fit goes back into the same slot. A slot already emptied
            // earlier in the list is skipped above.
            inv.setItem(slot, left.isEmpty() ? ItemStack.EMPTY : left);
        }
        return moved;
    }

    /** Highest-priority weapon stack in the pack (for stripping spares), or -1. */
    private static int bestWeaponSlot(EntityPlayerMPFake player) {
        Inventory inv = player.getInventory();
        // Starting score at 1 means priorities of 1 or lower never count. If no stack beats that,
        // -1 is returned.
        int best = -1, score = 1, left = -1;
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            int p = BotUtils.weaponPriority(st);
            if (p <= 1) continue;
            // An item without durability counts as infinitely durable, so it wins any tie on
            // priority.
            int remaining = st.getMaxDamage() <= 0 ? Integer.MAX_VALUE
                    : st.getMaxDamage() - st.getDamageValue();
            if (p > score || (p == score && remaining > left)) { score = p; left = remaining; best = i; }
        }
        return best;
    }

    /**
     * One representative slot per tool family (pickaxe / axe / shovel / hoe /
     * shears / rod / igniter / bucket): the one with the best durability left
     * plus enchantment bonus. Its spares are the stash candidates.
     */
    private static Set<Integer> bestToolSlots(EntityPlayerMPFake player) {
        Inventory inv = player.getInventory();
        Map<String, Integer> bestOf = new HashMap<>();
        Map<String, Double> scoreOf = new HashMap<>();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            String family = toolFamily(st);
            if (family == null) continue;
            // Each point of enchant bonus is worth 100 durability. A pickaxe with 1000 left and no
            // bonus (1000) beats one with 200 left and bonus 3 (500).
            double score = (st.getMaxDamage() <= 0 ? 0 : st.getMaxDamage() - st.getDamageValue())
                    + BotUtils.toolEnchantBonus(st) * 100; // prefer enchanted, then durability left
            // The -1 default lets an item without durability and with no bonus (score 0) still be
            // picked. On equal scores the lower slot wins.
            if (score > scoreOf.getOrDefault(family, -1.0)) {
                scoreOf.put(family, score);
                bestOf.put(family, i);
            }
        }
        return new HashSet<>(bestOf.values());
    }

    /** The tool family of a stack, or null if it isn't a tool. */
    public static String familyOf(ItemStack st) { return toolFamily(st); }

    /** The tool family of a stack (pickaxe/axe/shovel/hoe/shears/rod/igniter/bucket),
     *  or null if it isn't one. Type-only — used to find a spare tool OF THE SAME KIND
     *  in an Ender Chest regardless of its tier. */
    private static String toolFamily(ItemStack st) {
        // Only the path is checked, so any namespace's "x_pickaxe" counts as a pickaxe. Every
        // "_bucket" item shares the bucket family.
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
        if (id.endsWith("_pickaxe")) return "pickaxe";
        if (id.endsWith("_axe")) return "axe";
        if (id.endsWith("_shovel")) return "shovel";
        if (id.endsWith("_hoe")) return "hoe";
        if (id.equals("shears")) return "shears";
        if (id.equals("fishing_rod")) return "rod";
        if (id.equals("flint_and_steel")) return "igniter";
        if (id.equals("bucket") || id.endsWith("_bucket")) return "bucket";
        return null;
    }

    /**
     * The single best bag piece PER ARMOUR SLOT: material tier first (netherite >
     * diamond > iron > chainmail/golden), then enchantment value
     * ({@link BotUtils#armorEnchantScore}). Only pieces that beat the worn one
     * count; the rest are stash candidates.
     */
    private static Set<Integer> bestArmourSlots(EntityPlayerMPFake player) {
        Inventory inv = player.getInventory();
        Map<EquipmentSlot, Integer> best = new HashMap<>();
        Map<EquipmentSlot, Double> score = new HashMap<>();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) continue;
            Equippable eq = st.get(DataComponents.EQUIPPABLE);
            if (eq == null) continue;
            EquipmentSlot slot = eq.slot();
            // Anything equippable in these four slots is scored here, including an elytra, which
            // scores as tier 1. The elytra is protected separately in surplus().
            if (slot == EquipmentSlot.HEAD
                    || slot == EquipmentSlot.CHEST
                    || slot == EquipmentSlot.LEGS
                    || slot == EquipmentSlot.FEET) {
                // A bag piece must STRICTLY beat the worn piece to be kept.
                double worn = armourScore(player.getItemBySlot(slot), slot);
                double s = armourScore(st, slot);
                // An empty worn slot scores 0, so any bag piece beats it. A piece that only ties
                // the worn one is not kept.
                if (s <= worn) continue;
                if (s > score.getOrDefault(slot, -1.0)) { score.put(slot, s); best.put(slot, i); }
            }
        }
        return new HashSet<>(best.values());
    }

    /** Comparable armour value: tier dominates, enchants break ties. */
    private static double armourScore(ItemStack st, EquipmentSlot slot) {
        if (st.isEmpty()) return 0;
        String id = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
        int tier = id.startsWith("netherite_") ? 5
                : id.startsWith("diamond_") ? 4
                : id.startsWith("iron_") ? 3
                : id.startsWith("chainmail_") || id.startsWith("golden_") ? 2
                : 1;
        // Unrecognised materials such as leather get tier 1. An iron piece with enchant score 5
        // gives 305.
        return tier * 100 + BotUtils.armorEnchantScore(st, slot);
    }

    private static int biggestBlockSlot(EntityPlayerMPFake player) {
        var inv = player.getInventory();
        int best = -1, count = -1;
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            // On equal counts the lower slot is kept. The result is -1 when nothing is placeable.
            if (MovementHelper.isPlaceableStack(st) && st.getCount() > count) { count = st.getCount(); best = i; }
        }
        return best;
    }

    private static int countInPack(EntityPlayerMPFake player, Item item) {
        Inventory inv = player.getInventory();
        int n = 0;
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            // Matches the item only, ignoring components, and checks only the non-equipment slots.
            if (inv.getItem(i).getItem() == item) n += inv.getItem(i).getCount();
        }
        return n;
    }
}
