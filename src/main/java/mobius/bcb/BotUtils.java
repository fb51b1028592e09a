/*
 * Static helpers that the bot's jobs call on an `EntityPlayerMPFake`, sharing no state except the
 * `digAudit` switch. Messages go to every player through the server's player list and stop early
 * when config chat output is off. Food, weapon and tool choice scan inventory slots 0 to 35 and
 * put the winner in the main hand through `toHand`, which swaps stacks into the selected hotbar
 * slot. Sight uses block raycasts from the bot's eyes. Block scans walk loaded chunks in rings.
 * Chest deposit merges stacks before filling empty slots. Enchantment scores weight levels read by
 * identifier path.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import carpet.patches.EntityPlayerMPFake;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Static helpers the bot's jobs share: chat output, eating, tool and weapon choice, sight, scans. */
public final class BotUtils {
    /**
     * Only static members, so the class is never instantiated.
     */
    private BotUtils() {}

    /** Set by {@code /automatadebug digaudit}: log every block a bot digs, and why. */
    public static boolean digAudit = false;

    /** Health at or below which a carried golden apple is eaten at once. */
    private static final float EMERGENCY_HEALTH = 8.0f;

    // ── Chat ──

    public static void broadcast(EntityPlayerMPFake p, String msg) {
        // With chat output off, nothing is sent; `broadcastError` is the route that still reaches
        // players.
        if (!AutomataConfig.chatOutput()) return;
        // The server is looked up through the bot's level, and no message is sent when there is
        // none.
        MinecraftServer server = p.level().getServer();
        if (server != null) server.getPlayerList().broadcastSystemMessage(Component.literal(msg), false);
    }

    /** Sent even with chat output off, which leaves errors only. */
    public static void broadcastError(EntityPlayerMPFake p, String msg) {
        MinecraftServer server = p.level().getServer();
        if (server != null) server.getPlayerList().broadcastSystemMessage(Component.literal(msg), false);
    }

    public static void digAudit(EntityPlayerMPFake p, BlockPos pos, String why) {
        // Does nothing unless the flag is set; the block is read before the dig, so the log names
        // what is about to be broken.
        if (!digAudit) return;
        BlockState st = p.level().getBlockState(pos);
        BaritoneCarpetBotMod.LOGGER.info("[digaudit] " + p.getName().getString() + " digs "
            + BuiltInRegistries.BLOCK.getKey(st.getBlock()) + " at " + pos.toShortString() + ": " + why);
    }

    // ── Food ──

    public static int getFoodLevel(EntityPlayerMPFake p) {
        return p.getFoodData().getFoodLevel();
    }

    /** At or below {@code threshold} food with food carried: eats. True while eating. */
    public static boolean tryEatIfHungry(EntityPlayerMPFake p, int threshold) {
        // A meal already in progress counts as eating, so the food check is skipped while the use
        // animation runs.
        if (isEating(p)) return true;
        if (getFoodLevel(p) > threshold) return false;
        // `best` stays -1 when no slot holds food. A stack must have nutrition above 0 to win, and
        // on ties the lowest slot wins. For example, bread (5) in slot 3 and steak (8) in slot 20
        // gives slot 20.
        int best = -1, bestNutrition = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            var food = s.get(DataComponents.FOOD);
            // Golden apples are kept for emergencies.
            if (food == null || s.is(Items.GOLDEN_APPLE) || s.is(Items.ENCHANTED_GOLDEN_APPLE)) continue;
            if (food.nutrition() > bestNutrition) { bestNutrition = food.nutrition(); best = i; }
        }
        // When no food is found, the result is false without touching the hand.
        return best >= 0 && eat(p, best);
    }

    /** Low health and a golden apple carried: eats it. True while it acts. */
    public static boolean tryEmergencyHeal(EntityPlayerMPFake p) {
        // Only an apple meal in progress counts here, so eating bread does not block an emergency
        // heal on the next call.
        if (isEating(p) && (p.getUseItem().is(Items.GOLDEN_APPLE) || p.getUseItem().is(Items.ENCHANTED_GOLDEN_APPLE)))
            return true;
        // With the threshold at 8.0 health, 8 or less triggers the heal and 8.5 does not.
        if (p.getHealth() > EMERGENCY_HEALTH) return false;
        // Takes the first slot that holds either apple kind; it does not prefer the enchanted one
        // over a lower-slot golden apple.
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(Items.ENCHANTED_GOLDEN_APPLE) || s.is(Items.GOLDEN_APPLE)) return eat(p, i);
        }
        return false;
    }

    private static boolean isEating(EntityPlayerMPFake p) {
        // Counts only a used item that has the FOOD component, so drawing a bow is not eating.
        return p.isUsingItem() && p.getUseItem().get(DataComponents.FOOD) != null;
    }

    private static boolean eat(EntityPlayerMPFake p, int slot) {
        // After `toHand`, the food sits in the selected hotbar slot, so the main hand uses it.
        int hand = toHand(p, slot);
        if (hand < 0) return false;
        ServerPlayer sp = p;
        sp.gameMode.useItem(sp, p.level(), p.getInventory().getItem(hand), InteractionHand.MAIN_HAND);
        // Reports whether the use actually started, for example false when the player cannot eat.
        return p.isUsingItem();
    }

    // ── Weapons and tools ──

    private static int tier(String id) {
        // Tier from the item id's prefix, so any id outside these material families scores 0.
        // Wooden and golden share tier 1.
        if (id.startsWith("netherite_")) return 5;
        if (id.startsWith("diamond_")) return 4;
        if (id.startsWith("iron_")) return 3;
        if (id.startsWith("stone_")) return 2;
        if (id.startsWith("wooden_") || id.startsWith("golden_")) return 1;
        return 0;
    }

    /** Melee rank of a stack: 0 empty, 1 not a weapon, above 1 a weapon (higher is better). */
    public static int weaponPriority(ItemStack s) {
        if (s.isEmpty()) return 0;
        String id = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
        // Swords beat axes of the same tier. For example, a diamond sword gives 10*4+5 = 45, an
        // iron axe 34, and a netherite sword 55. A mace (45) ties a diamond sword, and a trident
        // (35) beats an iron sword (35 each, so neither outranks the other).
        if (id.endsWith("_sword")) return 10 * tier(id) + 5;
        if (id.endsWith("_axe")) return 10 * tier(id) + 4;
        if (s.is(Items.MACE)) return 45;
        if (s.is(Items.TRIDENT)) return 35;
        return 1;
    }

    public static void selectBestWeapon(EntityPlayerMPFake p) {
        // Starting at 1 means only real weapons (above 1) are taken. The strict > keeps the lowest
        // slot on ties, and nothing changes when no weapon is carried.
        int best = -1, score = 1;
        for (int i = 0; i < 36; i++) {
            int w = weaponPriority(p.getInventory().getItem(i));
            if (w > score) { score = w; best = i; }
        }
        if (best >= 0) toHand(p, best);
    }

    /** The fastest carried tool's speed on {@code state}; 1 bare-handed. */
    public static float bestMiningSpeed(EntityPlayerMPFake p, BlockState state) {
        // Never below 1, the bare-hand speed, even if every carried item is slower on this block.
        float best = 1.0f;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty()) best = Math.max(best, s.getDestroySpeed(state));
        }
        return best;
    }

    /** Puts the fastest carried tool for {@code state} in hand; its hotbar slot, or -1 if none beats the bare hand. */
    public static int selectBestMiningTool(EntityPlayerMPFake p, BlockState state) {
        int best = -1;
        float speed = 1.0f;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.isEmpty()) continue;
            float sp = s.getDestroySpeed(state);
            // A tool wins if it is faster, or if it is equally fast but gets drops while the
            // current best does not. A tool that only ties the bare hand (speed 1) never wins,
            // because `best` must already be set.
            if (sp > speed || (sp == speed && best >= 0 && s.isCorrectToolForDrops(state)
                    && !p.getInventory().getItem(best).isCorrectToolForDrops(state))) {
                speed = sp;
                best = i;
            }
        }
        // The result is a hotbar slot: `toHand` reports where the tool ended up, not where it was.
        return best < 0 ? -1 : toHand(p, best);
    }

    public static int breakTicks(EntityPlayerMPFake p, Level level, BlockPos pos, BlockState state) {
        float hardness = state.getDestroySpeed(level, pos);
        // A negative hardness gives `Integer.MAX_VALUE`.
        if (hardness < 0) return Integer.MAX_VALUE;
        // The result is hardness times 30 over the best carried speed, rounded up and at least 1.
        // For example, hardness 1.5 bare-handed gives 45 ticks; with speed 6 it gives ceil(7.5) =
        // 8.
        return Math.max(1, (int) Math.ceil(hardness * 30f / bestMiningSpeed(p, state)));
    }

    /** Puts {@code item} in the main hand; its hotbar slot, or -1 when not carried. */
    public static int selectItem(EntityPlayerMPFake p, Item item) {
        for (int i = 0; i < 36; i++) {
            // The first slot holding the item wins, so a hotbar copy is taken before a backpack
            // copy only when its index is lower.
            if (p.getInventory().getItem(i).is(item)) return toHand(p, i);
        }
        return -1;
    }

    /** Selects inventory slot {@code slot}, swapping it into the selected hotbar slot when outside the hotbar (the off hand, 40, too). */
    public static int toHand(EntityPlayerMPFake p, int slot) {
        Inventory inv = p.getInventory();
        // Because && binds tighter than ||, this rejects negatives and 36 and above, except 40,
        // the off hand. Armor slots 36 to 39 give -1.
        if (slot < 0 || slot >= 36 && slot != 40) return -1;
        // Hotbar slots 0 to 8 are selected in place, without moving any item.
        if (slot < 9) {
            inv.setSelectedSlot(slot);
            return slot;
        }
        // Other slots swap stacks with the selected hotbar slot. For example, slot 20 with slot 3
        // selected moves slot 3's stack to 20 and returns 3.
        int hand = inv.getSelectedSlot();
        ItemStack held = inv.getItem(hand);
        inv.setItem(hand, inv.getItem(slot));
        inv.setItem(slot, held);
        return hand;
    }

    // ── Sight ──

    private static boolean clearTo(EntityPlayerMPFake p, Vec3 to, BlockPos target) {
        // The ray runs from the eyes and is stopped by collision shapes only. Fluids are ignored,
        // so water does not block sight.
        BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A clear ray counts, and so does one whose first block hit is the target itself, since a
        // ray to a block's centre always ends inside that block.
        return hit.getType() == HitResult.Type.MISS || (target != null && hit.getBlockPos().equals(target));
    }

    public static boolean canSeeBlock(EntityPlayerMPFake p, BlockPos pos) {
        return clearTo(p, Vec3.atCenterOf(pos), pos);
    }

    public static boolean canSeeEntity(EntityPlayerMPFake p, LivingEntity e) {
        // Passes no target, so any block hit between the eyes counts as blocked.
        return clearTo(p, e.getEyePosition(), null);
    }

    // ── World scan ──

    /**
     * Up to {@code maxResults} blocks of {@code block} in the loaded chunks within
     * {@code chunkRadius} chunks of the bot, in scan order: chunk rings outward from the bot's
     * chunk, then bottom to top inside each chunk.
     */
    public static List<BlockPos> scanForBlock(EntityPlayerMPFake p, ServerLevel world, Block block, int maxResults, int chunkRadius) {
        List<BlockPos> out = new ArrayList<>();
        // The shift by 4 is floor division by 16, so negative coordinates land in the right chunk:
        // x = -1 gives chunk -1.
        int pcx = p.blockPosition().getX() >> 4, pcz = p.blockPosition().getZ() >> 4;
        for (int r = 0; r <= chunkRadius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the cells on ring r (Chebyshev distance r): r = 0 is the bot's
                    // chunk, r = 1 its 8 neighbours, and r = 2 the next 16.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int cx = pcx + dx, cz = pcz + dz;
                    // Unloaded chunks are skipped, so the scan never loads chunks.
                    if (!world.hasChunk(cx, cz)) continue;
                    if (scanChunk(world, world.getChunk(cx, cz), block, maxResults, out)) return out;
                }
            }
        }
        return out;
    }

    /** True once {@code out} is full. */
    private static boolean scanChunk(ServerLevel world, LevelChunk chunk, Block block, int max, List<BlockPos> out) {
        LevelChunkSection[] sections = chunk.getSections();
        int baseX = chunk.getPos().getMinBlockX(), baseZ = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection sec = sections[i];
            if (sec == null || sec.hasOnlyAir()) continue;
            // Section i begins 16*i blocks above the world floor. For example, with a floor of
            // -64, section 4 starts at y = 0.
            int baseY = world.getMinY() + i * 16;
            // The loop order y, z, x makes each chunk's results rise bottom to top.
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        if (!sec.getBlockState(x, y, z).is(block)) continue;
                        out.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
                        // Stops the moment the list reaches `max`, so the caller's limit holds
                        // across chunks too.
                        if (out.size() >= max) return true;
                    }
        }
        return false;
    }

    // ── Inventory ──

    /** Moves the loot into {@code inv}, keeping what the bot needs to work. */
    public static void depositToChest(EntityPlayerMPFake p, Container inv) {
        Inventory pinv = p.getInventory();
        boolean keptBlocks = false;
        for (int i = 0; i < 36; i++) {
            ItemStack s = pinv.getItem(i);
            // Empty slots and anything the bot works with stay in the inventory.
            if (s.isEmpty() || isKeeper(s)) continue;
            // One stack of blocks stays for pillaring and bridging.
            if (!keptBlocks && s.getItem() instanceof BlockItem && s.getCount() >= 16) { keptBlocks = true; continue; }
            // What did not fit in the container goes back into the bot's slot, so nothing is lost
            // when the chest is full.
            pinv.setItem(i, insert(inv, s));
        }
        // Called once after all moves, so the container is marked changed a single time.
        inv.setChanged();
    }

    private static boolean isKeeper(ItemStack s) {
        // Tools, weapons, wearables, food and anything with durability are kept, plus the listed
        // utility items.
        return s.has(DataComponents.TOOL) || weaponPriority(s) > 1 || s.has(DataComponents.EQUIPPABLE)
            || s.has(DataComponents.FOOD) || s.isDamageableItem() || s.is(Items.BUCKET) || s.is(Items.WATER_BUCKET)
            || s.is(Items.SPONGE) || s.is(Items.ENDER_CHEST) || s.is(Items.EXPERIENCE_BOTTLE)
            || s.is(Items.FIREWORK_ROCKET) || s.is(Items.TOTEM_OF_UNDYING);
    }

    /** Merges {@code s} into {@code inv}, then fills empty slots; what did not fit. */
    private static ItemStack insert(Container inv, ItemStack s) {
        // Works on a copy, so the caller's stack is only replaced through the return value.
        ItemStack left = s.copy();
        for (int pass = 0; pass < 2 && !left.isEmpty(); pass++) {
            for (int j = 0; j < inv.getContainerSize() && !left.isEmpty(); j++) {
                ItemStack c = inv.getItem(j);
                // Pass 0 only tops up matching stacks; pass 1 puts the whole remainder in the
                // first empty slot. For example, 40 cobblestone against a chest stack of 50 moves
                // 14 in pass 0, then the other 26 fill an empty slot.
                if (pass == 0 && !c.isEmpty() && ItemStack.isSameItemSameComponents(c, left)) {
                    int move = Math.min(left.getCount(), c.getMaxStackSize() - c.getCount());
                    if (move > 0) { c.grow(move); left.shrink(move); }
                } else if (pass == 1 && c.isEmpty()) {
                    inv.setItem(j, left);
                    left = ItemStack.EMPTY;
                }
            }
        }
        return left;
    }

    public static void dropAll(EntityPlayerMPFake player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            // The slot is cleared before dropping, so the stack is not both held and dropped.
            inv.setItem(i, ItemStack.EMPTY);
            player.drop(s, false);
        }
    }

    /**
     * Undoes an elytra swap: the saved chest piece goes back on and the elytra where it was.
     * Slot -2 means the elytra was already worn; an empty saved piece leaves the elytra on. A
     * piece that later swaps moved is found by its item.
     */
    public static void restoreChestAfterFlight(EntityPlayerMPFake p, ItemStack savedChest, int slot) {
        if (slot == -2 || savedChest.isEmpty()) return;
        Inventory inv = p.getInventory();
        // Uses the remembered slot if it still holds the same item. Otherwise the first slot
        // holding that item is used, and if none is found nothing is undone.
        int at = slot >= 0 && slot < 36 && inv.getItem(slot).is(savedChest.getItem()) ? slot : -1;
        for (int i = 0; i < 36 && at < 0; i++) if (inv.getItem(i).is(savedChest.getItem())) at = i;
        if (at < 0) return;
        ItemStack worn = p.getItemBySlot(EquipmentSlot.CHEST);
        // Swaps the chest slot with the found slot, so the elytra goes where the chest piece was.
        p.setItemSlot(EquipmentSlot.CHEST, inv.getItem(at));
        inv.setItem(at, worn);
    }

    // ── Enchantments ──

    private static int level(ItemStack s, String path) {
        ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
        if (enc == null) return 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : enc.entrySet()) {
            // Matches only the identifier path, ignoring the namespace. An enchantment with no key
            // yields "" and never matches.
            String name = e.getKey().unwrapKey().map(k -> k.identifier().getPath()).orElse("");
            if (name.equals(path)) return e.getIntValue();
        }
        return 0;
    }

    public static double armorEnchantScore(ItemStack s, EquipmentSlot slot) {
        // Protection weighs 4, the other protections 2, and mending 3. For example, Protection IV,
        // Unbreaking III and Mending on a chestplate score 16+3+3 = 22.
        double score = 4 * level(s, "protection") + 2 * (level(s, "fire_protection")
            + level(s, "blast_protection") + level(s, "projectile_protection"))
            + level(s, "unbreaking") + 3 * level(s, "mending") + level(s, "thorns");
        // Slot-specific bonuses: Feather Falling IV boots add 8.
        if (slot == EquipmentSlot.FEET) score += 2 * level(s, "feather_falling") + level(s, "depth_strider") + level(s, "soul_speed");
        if (slot == EquipmentSlot.HEAD) score += level(s, "respiration") + level(s, "aqua_affinity");
        if (slot == EquipmentSlot.LEGS) score += level(s, "swift_sneak");
        // The curses subtract, so a Binding curse costs 10 and can push the score below 0.
        return score - 10 * level(s, "binding_curse") - 2 * level(s, "vanishing_curse");
    }

    public static double toolEnchantBonus(ItemStack s) {
        // For example, Efficiency V, Unbreaking III and Mending give 5+1.5+2 = 8.5.
        return level(s, "efficiency") + 0.5 * level(s, "unbreaking") + 2 * level(s, "mending")
            + level(s, "fortune") + level(s, "silk_touch");
    }

    public static double bowEnchantScore(ItemStack s) {
        // Power and Infinity weigh 2. For example, Power V with Infinity gives 10+2 = 12.
        return 2 * level(s, "power") + level(s, "punch") + level(s, "flame") + 2 * level(s, "infinity")
            + 0.5 * level(s, "unbreaking") + level(s, "mending");
    }

    public static boolean hasMending(Player player, ItemStack s) {
        // Looks mending up in the level's registry rather than by name. It returns false if the
        // registry has no mending entry.
        var reg = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var mending = reg.get(Enchantments.MENDING).orElse(null);
        return mending != null && EnchantmentHelper.getItemEnchantmentLevel(mending, s) > 0;
    }

    // ── Save files ──

    /** The next save writes over an unreadable file, so it is kept beside it as {@code <file>.bad}. */
    public static void keepUnreadable(Path file) {
        // An existing `.bad` copy is replaced, and a failed copy is silently ignored, so the
        // caller goes on to save.
        try { Files.copy(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING); } catch (IOException ignored) {}
    }
}
