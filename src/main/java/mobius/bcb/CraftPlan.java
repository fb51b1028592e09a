package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Resolves the crafting plan for a target item into <em>leaf</em> raw materials
 * the bot can gather, choosing for every crafting step the recipe with the lowest
 * estimated gathering cost.
 *
 * <p>Costs are computed against a working copy of what the bot carries, so carried
 * materials are not counted twice, and alternatives are priced on scratch copies so
 * a losing branch leaves nothing behind.
 */
public final class CraftPlan {
    /** Recipe layers descended through before treating an item as a leaf. */
    private static final int MAX_DEPTH = 6;
    /** Candidate items considered per ingredient. */
    private static final int CANDIDATE_CAP = 16;
    /** Search extent of the scan that prices a gathering leaf. */
    private static final int NEAR_CHUNKS = 6;
    /** One unit costs one gather. */
    private static final double COST_PER_ITEM = 1.0;
    /** Walking a chunk costs as much as four items. */
    private static final double COST_PER_CHUNK = 4.0;
    /** Not found by the scan: a fixed far price on top of the count. */
    private static final double COST_FAR = 400.0;
    /** Nothing to craft and not something the bot can go and find. Large but not
     *  infinite — summing over several dead ingredients must stay finite for
     *  comparisons to order. */
    private static final double COST_IMPOSSIBLE = 100_000.0;

    /** A leaf requirement: {@code count} more of {@code item} to gather. */
    public record Need(Item item, int count) {}

    /**
     * needs are leaf materials to gather; unobtainable are items with no recipe that cannot be
     * mined. Both are empty when everything is already carried.
     */
    public record Plan(List<Need> needs, List<Item> unobtainable) {
        public boolean isEmpty() { return needs.isEmpty() && unobtainable.isEmpty(); }
        /** Buildable all the way down to gatherable materials. */
        public boolean workable() { return unobtainable.isEmpty(); }
    }

    /** Per-plan memo shared down the whole tree. */
    private static final class Ctx {
        final MinecraftServer server;
        final EntityPlayerMPFake player;
        final ServerLevel world;
        /**
         * Scan results keyed by block, reused for the whole resolve call.
         */
        final Map<Block, Double> distance = new LinkedHashMap<>();
        Ctx(MinecraftServer s, EntityPlayerMPFake p) { server = s; player = p; world = p.level(); }
    }

    /** Total of {@code item} the bot carries. */
    private static int carried(EntityPlayerMPFake p, Item item) {
        int n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    /** Whether this item is a block item with a real block, i.e. something the bot
     *  can go and mine. */
    public static boolean gatherable(Item item) {
        return item instanceof BlockItem && Block.byItem(item) != Blocks.AIR;
    }

    /** Distance in chunks to the first block of {@code item} found by a short scan,
     *  cached per block; {@code -1} if none was found. */
    private static double nearestChunks(Ctx ctx, Item item) {
        Block block = Block.byItem(item);
        Double cached = ctx.distance.get(block);
        if (cached != null) return cached;
        // The first hit is used even if it is not the nearest. A hit 48 blocks away is 3 chunks,
        // which costs 12.
        List<BlockPos> hit = BotUtils.scanForBlock(ctx.player, ctx.world, block, 1, NEAR_CHUNKS);
        double d = -1;
        if (!hit.isEmpty())
            d = Math.sqrt(hit.get(0).distSqr(ctx.player.blockPosition())) / 16.0;
        ctx.distance.put(block, d);
        return d;
    }

    /** Cost of gathering {@code count} leaf units of {@code item}; {@link #COST_IMPOSSIBLE}
     *  if it cannot be gathered at all. */
    private static double leafCost(Ctx ctx, Item item, int count) {
        if (!gatherable(item)) return COST_IMPOSSIBLE;
        double chunks = nearestChunks(ctx, item);
        // Not found: 5 items cost 5 + 400 = 405.
        if (chunks < 0) return count * COST_PER_ITEM + COST_FAR;
        return count * COST_PER_ITEM + chunks * COST_PER_CHUNK;
    }

    /** Items one craft of {@code e} yields (≥1). */
    private static int resultCount(Ctx ctx, RecipeHolder<CraftingRecipe> e) {
        try {
            ItemStack out = e.value().assemble(CraftingInput.EMPTY);
            // An unknown yield counts as 1, so the ceiling division below never divides by zero.
            return (out == null || out.isEmpty()) ? 1 : out.getCount();
        } catch (Exception ex) {
            return 1;
        }
    }

    private static List<Item> candidates(Ingredient ing) {
        List<Item> out = new ArrayList<>();
        ing.items().limit(CANDIDATE_CAP).forEach(holder -> out.add(holder.value()));
        return out;
    }

    /**
     * The ingredients of {@code e} as {candidate list → slots}: slots sharing the same
     * candidate list are bought together. Empty-candidate slots are skipped.
     */
    private static Map<java.util.List<Item>, Integer> ingredientGroups(RecipeHolder<CraftingRecipe> e) {
        // Lists compare by their elements, so identical ingredients share a group. Four plank
        // slots give one group of 4.
        Map<java.util.List<Item>, Integer> groups = new LinkedHashMap<>();
        for (Ingredient ing : e.value().placementInfo().ingredients()) {
            List<Item> c = candidates(ing);
            if (!c.isEmpty()) groups.merge(c, 1, Integer::sum);
        }
        return groups;
    }

    /** Resolves {@code count} of {@code target}. */
    public static Plan resolve(MinecraftServer server, EntityPlayerMPFake player, Item target, int count) {
        Ctx ctx = new Ctx(server, player);
        Map<Item, Integer> needs = new LinkedHashMap<>();
        List<Item> dead = new ArrayList<>();
        Map<Item, Integer> stock = new LinkedHashMap<>();
        // The stock starts empty and is read from the inventory the first time each item is taken.
        walk(ctx, target, count, 0, needs, dead, stock, new HashSet<>());
        List<Need> out = new ArrayList<>();
        needs.forEach((item, c) -> out.add(new Need(item, c)));
        return new Plan(out, dead);
    }

    /** Takes what is already carried from the working stock; returns how many were taken. */
    private static int take(Ctx ctx, Map<Item, Integer> stock, Item item, int want) {
        // The inventory is read once per item; later takes only see what earlier branches left.
        int have = stock.computeIfAbsent(item, i -> carried(ctx.player, i));
        int used = Math.min(have, want);
        stock.put(item, have - used);
        return used;
    }

    /**
     * Adds the cost of getting {@code count} of {@code item} to {@code needs}/{@code dead}
     * and returns that cost. Mutates the accumulators; callers that want to compare
     * alternatives run each on an isolated copy.
     */
    private static double walk(Ctx ctx, Item item, int count, int depth,
                               Map<Item, Integer> needs, List<Item> dead,
                               Map<Item, Integer> stock, Set<Item> path) {
        if (count <= 0) return 0;
        // Carried items cover the demand before any recipe or gathering is considered.
        count -= take(ctx, stock, item, count);
        if (count <= 0) return 0;

        // Past MAX_DEPTH, or already on the current path, an item is treated as a leaf, which ends
        // recipe cycles.
        List<RecipeHolder<CraftingRecipe>> recipes = (depth >= MAX_DEPTH || path.contains(item))
                ? List.of() : CraftHelper.recipesFor(ctx.server, item);
        if (recipes.isEmpty()) {
            // Nothing to craft: a leaf, gatherable only if a block yields it.
            if (gatherable(item)) { needs.merge(item, count, Integer::sum); return leafCost(ctx, item, count); }
            // Each dead item is listed once.
            if (!dead.contains(item)) dead.add(item);
            return COST_IMPOSSIBLE;
        }

        // Every recipe is priced with the item on the path, so recipe cycles end, and on
        // scratch copies of the accumulators, so only the cheapest one is committed.
        Map<Item, Integer> bestNeeds = null;
        List<Item> bestDead = null;
        Map<Item, Integer> bestStock = null;
        double bestCost = Double.MAX_VALUE;

        // The item is removed again afterwards, so sibling branches may still craft it.
        path.add(item);
        for (RecipeHolder<CraftingRecipe> e : recipes) {
            Map<Item, Integer> tryNeeds = new LinkedHashMap<>(needs);
            List<Item> tryDead = new ArrayList<>(dead);
            Map<Item, Integer> tryStock = new LinkedHashMap<>(stock);

            int per = Math.max(1, resultCount(ctx, e));
            // The number of crafts is rounded up: 5 wanted at 4 per craft is 2 crafts.
            int crafts = (count + per - 1) / per;
            double cost = 0;

            for (Map.Entry<java.util.List<Item>, Integer> g : ingredientGroups(e).entrySet())
                cost += cheapestCandidate(ctx, g.getKey(), g.getValue() * crafts, depth + 1,
                        tryNeeds, tryDead, tryStock, path);

            // A recipe must be strictly cheaper to win, so on a tie the earlier recipe is kept.
            if (cost < bestCost) { bestCost = cost; bestNeeds = tryNeeds; bestDead = tryDead; bestStock = tryStock; }
        }
        path.remove(item);

        if (bestNeeds == null) {
            if (!dead.contains(item)) dead.add(item);
            return COST_IMPOSSIBLE;
        }
        // The maps are overwritten in place because the caller's references may themselves be
        // scratch copies.
        needs.clear(); needs.putAll(bestNeeds);
        dead.clear(); dead.addAll(bestDead);
        stock.clear(); stock.putAll(bestStock);
        return bestCost;
    }

    /**
     * Prices each candidate of one ingredient group on isolated copies and commits
     * the cheapest; the others contribute nothing.
     */
    private static double cheapestCandidate(Ctx ctx, java.util.List<Item> cands, int count, int depth,
                                            Map<Item, Integer> needs, List<Item> dead,
                                            Map<Item, Integer> stock, Set<Item> path) {
        if (cands.isEmpty()) return 0;
        // A single candidate has nothing to compare, so it writes straight into the caller's
        // accumulators.
        if (cands.size() == 1) return walk(ctx, cands.get(0), count, depth, needs, dead, stock, path);

        Map<Item, Integer> bestNeeds = null;
        List<Item> bestDead = null;
        Map<Item, Integer> bestStock = null;
        double bestCost = Double.MAX_VALUE;
        for (Item c : cands) {
            Map<Item, Integer> tryNeeds = new LinkedHashMap<>(needs);
            List<Item> tryDead = new ArrayList<>(dead);
            Map<Item, Integer> tryStock = new LinkedHashMap<>(stock);
            double cost = walk(ctx, c, count, depth, tryNeeds, tryDead, tryStock, path);
            if (cost < bestCost) { bestCost = cost; bestNeeds = tryNeeds; bestDead = tryDead; bestStock = tryStock; }
        }
        if (bestNeeds == null) return COST_IMPOSSIBLE;
        needs.clear(); needs.putAll(bestNeeds);
        dead.clear(); dead.addAll(bestDead);
        stock.clear(); stock.putAll(bestStock);
        return bestCost;
    }

    /** "Nx wheat, Mx oak_planks" — what a plan actually implies. */
    public static String describe(Plan plan) {
        StringBuilder sb = new StringBuilder();
        for (Need n : plan.needs()) {
            // Items are named by registry path only, without the namespace.
            sb.append(sb.isEmpty() ? "" : ", ").append(n.count()).append("x ")
              .append(BuiltInRegistries.ITEM.getKey(n.item()).getPath());
        }
        for (Item i : plan.unobtainable())
            sb.append(sb.isEmpty() ? "" : ", ").append(BuiltInRegistries.ITEM.getKey(i).getPath())
              .append(" (cannot gather)");
        return sb.toString();
    }

    private CraftPlan() {}
}
