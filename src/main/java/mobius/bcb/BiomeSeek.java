/*
 * Picks a biome for a block by walking an ordered list of rules, where the first rule whose block
 * matcher accepts the block wins, and then searches the world for the nearest biome that the
 * rule's biome matcher accepts. The static initializer fills RULES once, in priority order, so
 * specific entries shadow general ones. isBiomeGated and biomeLabel only read that list, while
 * findAsync does the slow world search on the background executor and hands back a future. The
 * future's Result holds the hit position, a readable biome name and whether the hit is closer than
 * MIN_USEFUL_DIST.
 */
package mobius.bcb;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * "Travel to a biome that has it."
 *
 * <p>Some blocks only exist in one biome, so the lookup is block -> biome:
 * {@code ServerLevel.findClosestBiome3d} returns the nearest <em>biome position</em>, not a blockstate.
 *
 * <p>The rules are ordered (most specific first) and each pairs a block matcher with a biome key set or
 * biome tag. Anything not listed is simply not biome-gated.
 */
public final class BiomeSeek {

    /**
     * Search radius in blocks, passed to findClosestBiome3d around the start position.
     */
    public static final int RADIUS = 12800;

    /** Horizontal stride, in blocks, of the biome search grid; see {@code ServerLevel.findClosestBiome3d}. */
    private static final int H_STEP = 48;
    /** Vertical stride of the biome search grid. */
    private static final int V_STEP = 64;

    /**
     * A hit inside this distance is reported as too close: the biome is around the bot and
     * navigation has nowhere to go.
     */
    public static final int MIN_USEFUL_DIST = 128;

    /** @param tooClose the biome was found within {@link #MIN_USEFUL_DIST} of the start position. */
    public record Result(BlockPos pos, String biome, boolean tooClose) {}

    /**
     * Pairs a block matcher with a biome matcher. The label is the biome's human name, and
     * findAsync falls back to it when a found biome holder has no registry key.
     */
    private record Rule(Predicate<Block> block, Predicate<Holder<Biome>> biome, String label) {}

    /**
     * Matches any biome holder that belongs to the given biome tag.
     */
    private static Predicate<Holder<Biome>> tag(TagKey<Biome> t) { return e -> e.is(t); }
    /**
     * Matches a biome holder whose key equals any of the given keys, and matches nothing when
     * called with no keys.
     */
    private static Predicate<Holder<Biome>> keys(ResourceKey<Biome>... ks) {
        return e -> { for (var k : ks) if (e.is(k)) return true; return false; };
    }

    /**
     * Matches on a substring of the block's registry path, so one fragment covers every variant.
     * For example, "oak" also matches "dark_oak_log", which is why the rules using this matcher
     * must be ordered.
     */
    private static Predicate<Block> path(String... frags) {
        return b -> {
            String p = BuiltInRegistries.BLOCK.getKey(b).getPath();
            for (String f : frags) if (p.contains(f)) return true;
            return false;
        };
    }

    /**
     * Matches by reference identity against the listed block instances, with no registry lookup.
     */
    private static Predicate<Block> exactly(Block... bs) {
        return b -> { for (Block x : bs) if (x == b) return true; return false; };
    }

    /**
     * Mutable, but only the static initializer adds to it. List order is rule priority, because
     * ruleFor returns the first match.
     */
    private static final List<Rule> RULES = new ArrayList<>();
    static {
        // Overworld: specific wood species first, so "dark_oak" is not caught by the plain "oak" rule.
        rule(path("dark_oak"),      keys(Biomes.DARK_FOREST),                                          "a dark forest");
        rule(path("pale_oak"),      keys(Biomes.PALE_GARDEN),                                          "a pale garden");
        rule(path("cherry"),        keys(Biomes.CHERRY_GROVE),                                         "a cherry grove");
        rule(path("mangrove"),      keys(Biomes.MANGROVE_SWAMP),                                       "a mangrove swamp");
        rule(path("crimson"),       keys(Biomes.CRIMSON_FOREST),                                       "a crimson forest");
        rule(path("warped"),        keys(Biomes.WARPED_FOREST),                                        "a warped forest");
        rule(path("birch"),         keys(Biomes.BIRCH_FOREST, Biomes.OLD_GROWTH_BIRCH_FOREST),         "a birch forest");
        rule(path("spruce"),        tag(BiomeTags.IS_TAIGA),                                           "a taiga");
        rule(path("jungle"),        tag(BiomeTags.IS_JUNGLE),                                          "a jungle");
        rule(path("acacia"),        tag(BiomeTags.IS_SAVANNA),                                         "a savanna");
        // Comes after dark_oak and pale_oak, because those paths also contain "oak" and would
        // otherwise land here.
        rule(path("oak"),           tag(BiomeTags.IS_FOREST),                                          "a forest");
        // Needs no special place: the jungle rule's fragment "jungle" never appears in a bamboo
        // path, so bamboo blocks fall through to this rule.
        rule(path("bamboo"),        keys(Biomes.BAMBOO_JUNGLE),                                        "a bamboo jungle");

        rule(exactly(Blocks.SAND, Blocks.SANDSTONE, Blocks.CACTUS, Blocks.DEAD_BUSH),
                keys(Biomes.DESERT),                                                                   "a desert");
        rule(exactly(Blocks.RED_SAND, Blocks.RED_SANDSTONE),
                tag(BiomeTags.IS_BADLANDS),                                                            "badlands");
        // The substring match catches every terracotta variant, including dyed and glazed ones.
        rule(path("terracotta"),
                tag(BiomeTags.IS_BADLANDS),                                                            "badlands");
        rule(exactly(Blocks.SNOW, Blocks.SNOW_BLOCK, Blocks.POWDER_SNOW,
                     Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE),
                keys(Biomes.SNOWY_PLAINS, Biomes.ICE_SPIKES, Biomes.SNOWY_TAIGA,
                     Biomes.SNOWY_SLOPES, Biomes.FROZEN_PEAKS, Biomes.FROZEN_OCEAN,
                     Biomes.FROZEN_RIVER, Biomes.SNOWY_BEACH),                                          "a frozen biome");
        // Clay accepts either swamp type, while mud below accepts only mangrove swamps.
        rule(exactly(Blocks.CLAY),
                keys(Biomes.SWAMP, Biomes.MANGROVE_SWAMP),                                             "a swamp");
        rule(exactly(Blocks.MUD, Blocks.MUDDY_MANGROVE_ROOTS),
                keys(Biomes.MANGROVE_SWAMP),                                                           "a mangrove swamp");
        rule(exactly(Blocks.PODZOL),
                keys(Biomes.OLD_GROWTH_PINE_TAIGA, Biomes.OLD_GROWTH_SPRUCE_TAIGA),                    "an old growth taiga");
        rule(exactly(Blocks.MYCELIUM, Blocks.RED_MUSHROOM_BLOCK,
                     Blocks.BROWN_MUSHROOM_BLOCK, Blocks.MUSHROOM_STEM),
                keys(Biomes.MUSHROOM_FIELDS),                                                          "mushroom fields");
        // Covers sculk itself and every block whose path contains "sculk", such as sensors,
        // catalysts, shriekers and veins.
        rule(path("sculk"),
                keys(Biomes.DEEP_DARK),                                                                "the deep dark");
        rule(path("dripstone"),
                keys(Biomes.DRIPSTONE_CAVES),                                                          "dripstone caves");
        rule(exactly(Blocks.MOSS_BLOCK, Blocks.MOSS_CARPET,
                     Blocks.AZALEA, Blocks.FLOWERING_AZALEA,
                     Blocks.AZALEA_LEAVES, Blocks.FLOWERING_AZALEA_LEAVES,
                     Blocks.BIG_DRIPLEAF, Blocks.SMALL_DRIPLEAF,
                     Blocks.SPORE_BLOSSOM, Blocks.CAVE_VINES,
                     Blocks.ROOTED_DIRT, Blocks.HANGING_ROOTS),
                keys(Biomes.LUSH_CAVES),                                                               "lush caves");
        // Catches live and dead coral blocks, plants and fans alike.
        rule(path("coral"),
                keys(Biomes.WARM_OCEAN),                                                               "a warm ocean");
        rule(exactly(Blocks.PRISMARINE, Blocks.PRISMARINE_BRICKS, Blocks.DARK_PRISMARINE,
                     Blocks.SEA_LANTERN, Blocks.KELP, Blocks.KELP_PLANT, Blocks.SEAGRASS,
                     Blocks.TALL_SEAGRASS, Blocks.SPONGE, Blocks.WET_SPONGE),
                tag(BiomeTags.IS_OCEAN),                                                               "an ocean");

        // Nether.
        rule(exactly(Blocks.SOUL_SAND, Blocks.SOUL_SOIL),
                keys(Biomes.SOUL_SAND_VALLEY),                                                         "a soul sand valley");
        // Either fragment selects basalt deltas, so polished and smooth basalt and every
        // blackstone variant all map here.
        rule(path("basalt", "blackstone"),
                keys(Biomes.BASALT_DELTAS),                                                            "basalt deltas");
        // Crimson stems and planks are already taken by the earlier "crimson" path rule; this rule
        // covers crimson-forest blocks whose names lack that word.
        rule(exactly(Blocks.NETHER_WART_BLOCK, Blocks.SHROOMLIGHT, Blocks.WEEPING_VINES),
                keys(Biomes.CRIMSON_FOREST),                                                           "a crimson forest");
        rule(exactly(Blocks.WARPED_WART_BLOCK, Blocks.TWISTING_VINES),
                keys(Biomes.WARPED_FOREST),                                                            "a warped forest");
        // The nether tag accepts every nether biome, so any nether biome inside the radius counts
        // as a hit.
        rule(exactly(Blocks.NETHERRACK, Blocks.GLOWSTONE, Blocks.MAGMA_BLOCK, Blocks.NETHER_QUARTZ_ORE,
                     Blocks.ANCIENT_DEBRIS, Blocks.NETHER_GOLD_ORE),
                tag(BiomeTags.IS_NETHER),                                                              "the nether");

        // End.
        rule(path("purpur", "chorus", "end_stone"),
                tag(BiomeTags.IS_END),                                                                 "the end");
    }

    /**
     * Appends to RULES, so the order of calls in the static block sets the priority.
     */
    private static void rule(Predicate<Block> b, Predicate<Holder<Biome>> k, String label) {
        RULES.add(new Rule(b, k, label));
    }

    /**
     * Linear scan that returns the first matching rule, or null. For example, DARK_OAK_LOG has
     * path "dark_oak_log", which the first rule accepts, so the generic "oak" forest rule is never
     * reached.
     */
    private static Rule ruleFor(Block b) {
        for (Rule r : RULES) if (r.block().test(b)) return r;
        return null;
    }

    /** Is there a biome rule for this block? */
    public static boolean isBiomeGated(Block b) {
        return ruleFor(b) != null;
    }

    /** Human name of the biome for a biome-gated block. {@code null} when not gated. */
    public static String biomeLabel(Block b) {
        Rule r = ruleFor(b);
        return r == null ? null : r.label();
    }

    /**
     * Nearest matching biome within {@link #RADIUS}. Resolves to {@code null} when none is found or the
     * block has no biome rule.
     *
     * <p>The search runs on the background executor, off the server thread.
     */
    public static CompletableFuture<Result> findAsync(ServerLevel world, Block target, BlockPos from) {
        // The rule is found on the calling thread. A block with no rule gets an already-completed
        // future holding null, and no background work is scheduled.
        Rule rule = ruleFor(target);
        if (rule == null) return CompletableFuture.completedFuture(null);
        return CompletableFuture.supplyAsync(() -> {
            // Samples the biome grid at the given horizontal and vertical strides out to RADIUS.
            // The call returns null when nothing within range satisfies the rule's biome
            // predicate.
            Pair<BlockPos, Holder<Biome>> hit = world.findClosestBiome3d(rule.biome(), from, RADIUS, H_STEP, V_STEP);
            if (hit == null) return null;
            BlockPos p = hit.getFirst();
            // Derives the name from the biome key's path. For example, "old_growth_birch_forest"
            // becomes "old growth birch forest". A holder without a key falls back to the rule's
            // label.
            String name = hit.getSecond().unwrapKey()
                    .map(k -> k.identifier().getPath().replace('_', ' '))
                    .orElse(rule.label());
            // Compares squared distances to avoid a square root. The threshold is 128 × 128 =
            // 16384, so a hit 100 blocks away (10000) is tooClose and one 200 blocks away (40000)
            // is not. distSqr includes the vertical offset.
            boolean close = p.distSqr(from) < (long) MIN_USEFUL_DIST * MIN_USEFUL_DIST;
            return new Result(p, name, close);
        }, Util.backgroundExecutor());
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private BiomeSeek() {}
}
