package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * The Ender Chest as the bot's bulk storage. Items are moved straight in and out
 * of the player's {@link PlayerEnderChestContainer}; nothing here moves the bot.
 */
public final class EnderStore {

    /** One Ender Chest is 3x9 = 27 slots. */
    public static final int SIZE = 27;

    private EnderStore() {}

    /** Total count of {@code item} across the whole Ender Chest. */
    public static int count(EntityPlayerMPFake player, Item item) {
        // Scans every slot and adds up stack counts, so stacks with differing components are
        // totalled together.
        PlayerEnderChestContainer inv = player.getEnderChestInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /** Whether any Ender Chest stack matches the predicate. */
    public static boolean has(EntityPlayerMPFake player, Predicate<ItemStack> test) {
        PlayerEnderChestContainer inv = player.getEnderChestInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Empty slots are skipped, so the predicate is only ever called on real stacks.
            if (!s.isEmpty() && test.test(s)) return true;
        }
        return false;
    }

    /** Number of empty Ender Chest slots — how much bulk storage is left. */
    public static int freeSlots(EntityPlayerMPFake player) {
        PlayerEnderChestContainer inv = player.getEnderChestInventory();
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).isEmpty()) n++;
        }
        return n;
    }

    /**
     * Withdraw up to {@code want} of {@code item} from the Ender Chest into the
     * bot's bag, without any movement. Returns how many actually made it into the
     * inventory — if the bag is full the move stops early and nothing is lost.
     *
     * <p>The Ender Chest container is marked changed so its persistence and sync
     * to the client update.
     */
    public static int take(EntityPlayerMPFake player, Item item, int want) {
        PlayerEnderChestContainer ender = player.getEnderChestInventory();
        int got = 0;
        // Stops once want reaches zero. If want is zero or negative, no slot is touched and 0 is
        // returned.
        for (int i = 0; i < ender.getContainerSize() && want > 0; i++) {
            ItemStack s = ender.getItem(i);
            if (!s.is(item)) continue;
            int move = Math.min(want, s.getCount());
            // The bag receives a copy. Inventory.add shrinks that copy by what it accepted, so
            // whatever is left in parcel was refused.
            ItemStack parcel = s.copyWithCount(move);
            player.getInventory().add(parcel);
            int moved = move - parcel.getCount(); // what the bag actually accepted
            // Stops at the first slot the bag accepts nothing from. A partial accept still reduces
            // the chest stack and the scan goes on to later slots.
            if (moved <= 0) break;               // bag full
            s.shrink(moved);
            // A drained slot is set to the shared EMPTY stack rather than left holding a
            // zero-count stack.
            ender.setItem(i, s.isEmpty() ? ItemStack.EMPTY : s);
            want -= moved;
            got += moved;
        }
        // Marked changed even when nothing moved.
        ender.setChanged();
        return got;
    }

    /**
     * Deposit as much of {@code stack} as the Ender Chest has room for (merging
     * with existing partial stacks first, then empty slots). Returns what could
     * NOT fit — empty if it all went in. Mirrors {@link #take}: marks dirty so it
     * persists/syncs.
     */
    public static net.minecraft.world.item.ItemStack put(EntityPlayerMPFake player, net.minecraft.world.item.ItemStack stack) {
        PlayerEnderChestContainer ender = player.getEnderChestInventory();
        // Works on a copy, so the caller's stack is never shrunk; the caller uses the returned
        // remainder to update its own slot.
        net.minecraft.world.item.ItemStack rest = stack.copy();
        // fill partial stacks of the same item first
        for (int i = 0; i < ender.getContainerSize() && !rest.isEmpty(); i++) {
            net.minecraft.world.item.ItemStack s = ender.getItem(i);
            // Only stacks with the same item and identical components merge, so differently
            // enchanted or named items never combine.
            if (s.isEmpty() || !net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, rest)) continue;
            int space = s.getMaxStackSize() - s.getCount();
            if (space <= 0) continue;
            int move = Math.min(space, rest.getCount());
            s.grow(move);
            ender.setItem(i, s);
            rest.shrink(move);
        }
        // drop the remainder into empty slots, one max-stack at a time
        for (int i = 0; i < ender.getContainerSize() && !rest.isEmpty(); i++) {
            if (!ender.getItem(i).isEmpty()) continue;
            // Each empty slot gets at most one max-size stack. For example, 64 cobblestone put
            // next to a stack of 40 merges 24 there and places the remaining 40 in the first empty
            // slot.
            net.minecraft.world.item.ItemStack put = rest.copyWithCount(Math.min(rest.getCount(), rest.getMaxStackSize()));
            ender.setItem(i, put);
            rest.shrink(put.getCount());
        }
        ender.setChanged();
        // This is the remainder of the copy; it is empty when everything fitted.
        return rest;
    }

    /**
     * The index of the Ender Chest slot holding a spare tool of {@code family}
     * with the most durability left — or -1 if there is none.
     */
    public static int bestSpareToolSlot(EntityPlayerMPFake player, String family) {
        PlayerEnderChestContainer ender = player.getEnderChestInventory();
        int best = -1;
        // Both the start value of 0 and the strict comparison mean a tool with no durability left
        // is never chosen, and ties keep the lower slot. Items without durability are skipped, so
        // a family like "bucket" always gives -1.
        int bestLeft = 0;
        for (int i = 0; i < ender.getContainerSize(); i++) {
            var s = ender.getItem(i);
            if (s.isEmpty() || s.getMaxDamage() <= 0 || !family.equals(mobius.bcb.EnderStow.familyOf(s))) continue;
            int left = s.getMaxDamage() - s.getDamageValue();
            if (left > bestLeft) { bestLeft = left; best = i; }
        }
        return best;
    }

    /**
     * Move up to {@code want} of the stack at {@code slot} out of the Ender Chest
     * into the bot's bag. Returns how many were moved.
     */
    public static int takeSlot(EntityPlayerMPFake player, int slot, int want) {
        PlayerEnderChestContainer ender = player.getEnderChestInventory();
        // An out-of-range slot, including -1 from bestSpareToolSlot, moves nothing.
        if (slot < 0 || slot >= ender.getContainerSize()) return 0;
        var s = ender.getItem(slot);
        if (s.isEmpty()) return 0;
        int move = Math.min(want, s.getCount());
        var parcel = s.copyWithCount(move);
        player.getInventory().add(parcel);
        int moved = move - parcel.getCount();
        // When the bag is full, the chest is left untouched and is not marked changed.
        if (moved <= 0) return 0;
        s.shrink(moved);
        ender.setItem(slot, s.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : s);
        ender.setChanged();
        return moved;
    }

    /**
     * The most-durable spare tool of {@code family} in the Ender Chest — or EMPTY
     * if there is none.
     */
    public static net.minecraft.world.item.ItemStack bestSpareTool(EntityPlayerMPFake player, String family) {
        PlayerEnderChestContainer ender = player.getEnderChestInventory();
        net.minecraft.world.item.ItemStack best = net.minecraft.world.item.ItemStack.EMPTY;
        int bestLeft = 0;
        for (int i = 0; i < ender.getContainerSize(); i++) {
            var s = ender.getItem(i);
            if (s.isEmpty() || s.getMaxDamage() <= 0 || !family.equals(mobius.bcb.EnderStow.familyOf(s))) continue;
            int left = s.getMaxDamage() - s.getDamageValue();
            // The result is the stack object held in the chest slot, the same one take() shrinks
            // in place, so changing it changes the chest.
            if (left > bestLeft) { bestLeft = left; best = s; }
        }
        return best;
    }

    /** The first Ender Chest stack that is edible, or EMPTY. */
    public static net.minecraft.world.item.ItemStack anyFood(EntityPlayerMPFake player) {
        PlayerEnderChestContainer ender = player.getEnderChestInventory();
        for (int i = 0; i < ender.getContainerSize(); i++) {
            var s = ender.getItem(i);
            // Returns the first edible stack by slot order, as the live chest stack.
            if (!s.isEmpty() && s.has(DataComponents.FOOD)) return s;
        }
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    /** Whether the BOT is itself carrying an Ender Chest item in its bag. */
    public static boolean carriesChest(EntityPlayerMPFake player) {
        Inventory inv = player.getInventory();
        // Only the non-equipment slots are checked, so an Ender Chest held in the offhand does not
        // count.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            if (inv.getItem(i).is(Items.ENDER_CHEST)) return true;
        }
        return false;
    }

    /** The remembered standing block of each bot near its Ender Chest, keyed by bot UUID. */
    private static final Map<UUID, BlockPos> STANDING = new HashMap<>();

    /** Record / clear the standing block the bot reached for its materials. */
    public static void noteStanding(EntityPlayerMPFake p, BlockPos pos) {
        // A null position clears the entry; this is the only way an entry is removed.
        if (pos == null) STANDING.remove(p.getUUID()); else STANDING.put(p.getUUID(), pos);
    }

    /** The remembered standing block for {@code p}, or null if unknown. */
    public static BlockPos standing(EntityPlayerMPFake p) { return STANDING.get(p.getUUID()); }

    /**
     * Whether the bot can reach an Ender Chest: it carries one, its remembered
     * standing block is still an Ender Chest within 128 blocks, or an Ender Chest
     * block is in a small box around the bot. The box scan result is cached for
     * 10 game ticks per bot.
     */
    public static boolean canReach(EntityPlayerMPFake player, ServerLevel world) {
        if (carriesChest(player)) return true;
        BlockPos s = standing(player);
        // The remembered block must itself still be an Ender Chest, and it must be less than 128
        // blocks away (squared distance below 16384).
        if (s != null && world.getBlockState(s).is(Blocks.ENDER_CHEST)
                && s.distSqr(player.blockPosition()) < 128.0 * 128.0) return true;
        long now = world.getGameTime();
        Long t = LOOKED.get(player.getUUID());
        // A scan made less than 10 ticks ago is reused. If no result was stored, the answer is
        // false.
        if (t != null && now - t < 10) return Boolean.TRUE.equals(NEARBY.get(player.getUUID()));
        // The time is stamped before scanning. The two early returns above never refresh this
        // cache.
        LOOKED.put(player.getUUID(), now);
        boolean found = false;
        // Scan a 13x7x13 box around the bot.
        BlockPos bot = player.blockPosition();
        // At most 13*7*13 = 1183 block-state lookups per scan.
        for (int dx = -6; dx <= 6 && !found; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -6; dz <= 6; dz++)
                    if (world.getBlockState(bot.offset(dx, dy, dz)).is(Blocks.ENDER_CHEST)) {
                        found = true;
                        NEARBY.put(player.getUUID(), found);
                        return found;
                    }
        NEARBY.put(player.getUUID(), found);
        return found;
    }

    private static final Map<UUID, Long> LOOKED = new HashMap<>();
    private static final Map<UUID, Boolean> NEARBY = new HashMap<>();
}
