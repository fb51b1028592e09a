package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a bot craft an item the way a player in survival does: in the 2&#215;2
 * grid of its inventory for recipes that fit there, and at a crafting table for
 * anything bigger.
 */
public final class CraftHelper {
    /** Max vertical gap (blocks) for accepting a crafting table found in a scan. */
    private static final int MAX_TABLE_DY = 20;

    /**
     * Only static helpers; no instances.
     */
    private CraftHelper() {}

    /** All crafting recipes whose result is {@code item}. */
    public static List<RecipeHolder<CraftingRecipe>> recipesFor(MinecraftServer server, Item item) {
        List<RecipeHolder<CraftingRecipe>> out = new ArrayList<>();
        // Every call walks the whole recipe list, so callers that loop over candidates pay one
        // full scan per candidate.
        for (RecipeHolder<?> e : server.getRecipeManager().getRecipes()) {
            if (!(e.value() instanceof CraftingRecipe crafting)) continue;
            ItemStack res;
            try {
                // A recipe may throw when assembled from an empty input, so guard.
                res = crafting.assemble(CraftingInput.EMPTY);
            } catch (Exception ex) {
                continue;
            }
            // A recipe is matched by what it yields from an empty grid; recipes whose output
            // depends on the input come back empty and are never matched.
            if (res == null || res.isEmpty() || res.getItem() != item) continue;
            @SuppressWarnings("unchecked")
            RecipeHolder<CraftingRecipe> typed = (RecipeHolder<CraftingRecipe>) e;
            out.add(typed);
        }
        return out;
    }

    /** Every item that has at least one crafting recipe. */
    public static List<Item> craftableItems(MinecraftServer server) {
        // Several recipes can yield the same item; the set keeps one entry each, in first-seen
        // order.
        Set<Item> seen = new LinkedHashSet<>();
        for (RecipeHolder<?> e : server.getRecipeManager().getRecipes()) {
            if (!(e.value() instanceof CraftingRecipe crafting)) continue;
            ItemStack res;
            try {
                res = crafting.assemble(CraftingInput.EMPTY);
            } catch (Exception ex) {
                continue;
            }
            if (res != null && !res.isEmpty()) seen.add(res.getItem());
        }
        return new ArrayList<>(seen);
    }

    /** A recipe that will fit the player's 2&#215;2 inventory grid. */
    public static boolean fits2x2(CraftingRecipe r) {
        // Shaped recipes are judged by their pattern size; anything else by its ingredient count,
        // so a shapeless recipe with four or fewer slots fits.
        if (r instanceof ShapedRecipe s) return s.getWidth() <= 2 && s.getHeight() <= 2;
        return r.placementInfo().ingredients().size() <= 4;
    }

    /**
     * Cheap pre-check: whether the bot's inventory holds the ingredients for at
     * least one of {@code recipes}, without touching the crafting grid.
     */
    public static boolean anyCraftable(EntityPlayerMPFake player, List<RecipeHolder<CraftingRecipe>> recipes) {
        // Only non-equipment slots are counted, so worn armour and the offhand never supply
        // ingredients.
        StackedItemContents finder = new StackedItemContents();
        for (int i = 0; i < player.getInventory().getNonEquipmentItems().size(); i++)
            finder.accountSimpleStack(player.getInventory().getItem(i));
        for (RecipeHolder<CraftingRecipe> e : recipes)
            if (finder.canCraft(e.value(), null)) return true;
        return false;
    }

    // ---------------------------------------------------------------------------
    // Crafting paths
    // ---------------------------------------------------------------------------

    /** Crafts up to {@code wanted} of {@code item} in the 2&#215;2 grid. @return crafted */
    public static int craft2x2(EntityPlayerMPFake player, List<RecipeHolder<CraftingRecipe>> recipes,
                               Item item, int wanted) {
        ServerPlayer sp = player;
        // Any other open container is closed first, so the inventory menu is the one whose grid
        // gets filled.
        if (sp.containerMenu != sp.inventoryMenu) sp.closeContainer();
        List<RecipeHolder<CraftingRecipe>> small = new ArrayList<>();
        // Recipes that need a 3x3 grid are dropped here; with none left nothing is attempted.
        for (RecipeHolder<CraftingRecipe> e : recipes) if (fits2x2(e.value())) small.add(e);
        if (small.isEmpty()) return 0;
        return craftOn(sp.inventoryMenu, sp, small, item, wanted);
    }

    /**
     * Crafts up to {@code wanted} of {@code item} at the crafting table at
     * {@code tablePos}, opened with a right-click, in the table's 3&#215;3 grid.
     *
     * @return how many were crafted (0 if there is no table there or it did not open)
     */
    public static int craftAtTable(EntityPlayerMPFake player, BlockPos tablePos,
                                   List<RecipeHolder<CraftingRecipe>> recipes, Item item, int wanted) {
        ServerPlayer sp = player;
        ServerLevel world = player.level();
        // Returns before turning the bot or closing anything if the block is not a crafting table.
        if (!world.getBlockState(tablePos).is(Blocks.CRAFTING_TABLE)) return 0;
        if (sp.containerMenu != sp.inventoryMenu) sp.closeContainer();

        // Face the table and open it with a real right-click, like a player does.
        Vec3 eye = player.getEyePosition();
        // Yaw and pitch toward the table's centre. For an offset of (0, -1, 1) the yaw is 0 and
        // the pitch is 45, looking down.
        Vec3 to = Vec3.atCenterOf(tablePos).subtract(eye);
        double dh = Math.sqrt(to.x * to.x + to.z * to.z);
        player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
        // The click is sent with an empty item stack on the top face of the table.
        sp.gameMode.useItemOn(sp, world, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(tablePos), Direction.UP, tablePos, false));
        // If the click did not leave a crafting menu open, nothing is crafted.
        if (!(sp.containerMenu instanceof CraftingMenu table)) return 0;

        int crafted = craftOn(table, sp, recipes, item, wanted);
        // Closed after crafting so the bot goes back to its own inventory menu.
        sp.closeContainer();
        return crafted;
    }

    private static int craftOn(AbstractCraftingMenu menu, ServerPlayer sp,
                               List<RecipeHolder<CraftingRecipe>> recipes, Item item, int wanted) {
        // By default, three layers of intermediates may be crafted.
        return craftOn(menu, sp, recipes, item, wanted, 3);
    }

    /**
     * Crafts up to {@code wanted} of {@code item} in an open menu's grid,
     * re-checking what the bot carries before every craft.
     *
     * <p>When nothing in {@code recipes} is craftable, up to {@code depth} layers of
     * intermediates are crafted first on the same open grid: sticks from planks,
     * and so on down to what is carried.
     */
    private static int craftOn(AbstractCraftingMenu menu, ServerPlayer sp,
                               List<RecipeHolder<CraftingRecipe>> recipes, Item item, int wanted, int depth) {
        ServerLevel world = sp.level();
        int crafted = 0;
        int guard = 0;
        // The guard caps passes at 512, including passes that only made intermediates.
        while (crafted < wanted && ++guard <= 512) {
            StackedItemContents finder = new StackedItemContents();
            // Items still sitting in the grid are counted together with the inventory.
            menu.fillCraftSlotsStackedContents(finder);
            for (int i = 0; i < sp.getInventory().getNonEquipmentItems().size(); i++)
                finder.accountSimpleStack(sp.getInventory().getItem(i));

            RecipeHolder<CraftingRecipe> usable = null;
            for (RecipeHolder<CraftingRecipe> e : recipes) {
                // A 2x2 inventory grid cannot hold a recipe larger than 2x2.
                if (menu.getGridWidth() >= 3 || fits2x2(e.value()))
                    if (finder.canCraft(e.value(), null)) { usable = e; break; }
            }
            if (usable == null) {
                // Not enough material at this layer — go one layer down and refine some,
                // then come back through the test above.
                if (depth <= 0 || !craftIntermediates(menu, sp, recipes, depth)) break;
                continue;
            }

            // Success is measured by the carried count, not by the result slot.
            int before = count(sp, item);
            // Fill the grid for this recipe from the inventory.
            if (menu.handlePlacement(false, false, usable, world, sp.getInventory())
                    != RecipeBookMenu.PostPlaceAction.NOTHING) break;
            // Shift-click the result slot into the inventory.
            menu.clicked(0, 0, ContainerInput.QUICK_MOVE, sp);
            // Leftovers go back to the inventory so the next placement starts from an empty grid.
            returnGrid(menu, sp);
            int after = count(sp, item);
            // A craft that added nothing stops the loop rather than spinning until the guard.
            if (after <= before) break;
            crafted += after - before;
        }
        // Also clears the grid when the loop broke right after a placement.
        returnGrid(menu, sp);
        return crafted;
    }

    /**
     * Crafts one layer down the missing ingredients of any of {@code recipes}.
     *
     * @return whether anything was produced
     */
    private static boolean craftIntermediates(AbstractCraftingMenu menu, ServerPlayer sp,
                                              List<RecipeHolder<CraftingRecipe>> recipes, int depth) {
        MinecraftServer server = sp.level().getServer();
        if (server == null) return false;
        for (RecipeHolder<CraftingRecipe> e : recipes) {
            // See craftOn: never commit to a recipe the grid cannot hold.
            if (menu.getGridWidth() < 3 && !fits2x2(e.value())) continue;
            List<Ingredient> ings = e.value().placementInfo().ingredients();
            // Slots per representative item for a single craft, e.g. two plank slots give planks
            // -> 2.
            Map<Item, Integer> needed = new LinkedHashMap<>();
            Map<Item, Ingredient> ingOf = new LinkedHashMap<>();
            for (Ingredient ing : ings) {
                Item lead = leadFor(server, sp, ing);
                if (lead == null) continue;
                needed.merge(lead, 1, Integer::sum);
                ingOf.putIfAbsent(lead, ing);
            }
            boolean produced = false;
            for (Map.Entry<Item, Integer> entry : needed.entrySet()) {
                Ingredient ing = ingOf.get(entry.getKey());
                int have = 0;
                for (int i = 0; i < sp.getInventory().getNonEquipmentItems().size(); i++) {
                    ItemStack s = sp.getInventory().getItem(i);
                    // Any item the ingredient accepts counts toward have, not only the
                    // representative.
                    if (!s.isEmpty() && ing.test(s)) have += s.getCount();
                }
                int missing = entry.getValue() - have;
                if (missing <= 0) continue;
                List<RecipeHolder<CraftingRecipe>> sub = recipesFor(server, entry.getKey());
                if (sub.isEmpty()) continue;
                // missing counts items for one craft of the parent; a sub-recipe yielding several
                // can overshoot it.
                if (craftOn(menu, sp, sub, entry.getKey(), missing, depth - 1) > 0) produced = true;
            }
            // Stops at the first recipe whose intermediates produced anything; craftOn then
            // re-checks from the top.
            if (produced) return true;
        }
        return false;
    }

    /**
     * Empties the crafting grid into the inventory. Each stack is cleared from its
     * grid slot before it is added.
     */
    private static void returnGrid(AbstractCraftingMenu menu, ServerPlayer sp) {
        for (Slot slot : menu.getInputGridSlots()) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            // The slot is cleared before the stack goes into the inventory. Inventory.add shrinks
            // the stack by what it placed, leaving only the remainder for the drop.
            slot.set(ItemStack.EMPTY);
            sp.getInventory().add(stack);
            // Whatever did not fit is dropped rather than lost.
            if (!stack.isEmpty()) sp.drop(stack, false, false);
        }
    }

    /** The item an ingredient should be represented by: a carried candidate, else a
     *  candidate whose own recipe uses something carried, else the first candidate.
     *  {@code null} if the ingredient lists no items. */
    private static Item leadFor(MinecraftServer server, ServerPlayer sp, Ingredient ing) {
        List<Item> cands = new ArrayList<>();
        // At most 16 candidates are looked at per ingredient.
        ing.items().limit(16).forEach(holder -> cands.add(holder.value()));
        if (cands.isEmpty()) return null;
        // A candidate the bot already carries wins outright.
        for (Item it : cands) if (count(sp, it) > 0) return it;
        // Second choice: a candidate craftable from anything carried. This scans all recipes once
        // per candidate.
        for (Item it : cands)
            for (RecipeHolder<CraftingRecipe> r : recipesFor(server, it))
                for (Ingredient sub : r.value().placementInfo().ingredients())
                    for (Holder<Item> cand : sub.items().toList())
                        if (count(sp, cand.value()) > 0) return it;
        return cands.get(0);
    }

    /** How many items of {@code item} the bot carries. */
    private static int count(ServerPlayer sp, Item item) {
        int n = 0;
        for (int i = 0; i < sp.getInventory().getNonEquipmentItems().size(); i++) {
            ItemStack s = sp.getInventory().getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    // ---------------------------------------------------------------------------
    // Crafting table
    // ---------------------------------------------------------------------------

    /**
     * First crafting table from a block scan that is within {@link #MAX_TABLE_DY}
     * blocks of the bot vertically or that the bot can see, or {@code null}.
     */
    public static BlockPos findTable(EntityPlayerMPFake player) {
        ServerLevel world = player.level();
        List<BlockPos> found = BotUtils.scanForBlock(player, world, Blocks.CRAFTING_TABLE, 32, 8);
        BlockPos bot = player.blockPosition();
        for (BlockPos pos : found) {
            // The first hit in scan order is taken, not the nearest one.
            if (Math.abs(pos.getY() - bot.getY()) <= MAX_TABLE_DY) return pos;
            // A table on another level is accepted only with a clear line to it.
            if (BotUtils.canSeeBlock(player, pos)) return pos;
        }
        return null;
    }

    /**
     * The nearest crafting table within {@code r} blocks horizontally and at most
     * {@code min(r, 8)} blocks vertically, or {@code null}.
     */
    public static BlockPos findTable(EntityPlayerMPFake player, int r) {
        ServerLevel world = player.level();
        BlockPos bp = player.blockPosition();
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        // The vertical reach is capped at 8: r = 5 checks 11*11*11 = 1331 blocks.
        int vy = Math.min(r, 8);
        for (int x = -r; x <= r; x++)
            for (int y = -vy; y <= vy; y++)
                for (int z = -r; z <= r; z++) {
                    BlockPos pos = bp.offset(x, y, z);
                    if (world.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) {
                        // Distance includes height; with equal distances the first one found is
                        // kept.
                        double d = pos.distSqr(bp);
                        if (d < bd) { bd = d; best = pos; }
                    }
                }
        return best;
    }

    /**
     * The automatic entry point. First crafts in the 2&#215;2 grid; whatever is still
     * missing is crafted at a crafting table within 5 blocks, if there is one.
     *
     * @return how many were crafted overall (0 if the bot can't)
     */
    public static int craftHere(EntityPlayerMPFake player, Item item, int wanted) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return 0;
        List<RecipeHolder<CraftingRecipe>> recipes = recipesFor(server, item);
        if (recipes.isEmpty()) return 0;

        // Tries the inventory grid first, so a table is only needed for what it cannot make.
        int crafted = craft2x2(player, recipes, item, wanted);
        if (crafted < wanted) {
            // What the 2x2 grid could not make needs a crafting table.
            BlockPos table = findTable(player, 5);
            // The table gets the full recipe list but only the remaining count.
            if (table != null) crafted += craftAtTable(player, table, recipes, item, wanted - crafted);
        }
        return crafted;
    }
}
