// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (plain; members the mod calls).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Every block the mod names plus those the tries use, registered under "minecraft:<name>" with
 * hardness, tool and drops; the tag lists at the end say which tool mines what.
 */
public final class Blocks {
    public static final Block AIR = reg("air", new Block(Properties.of().air()));
    public static final Block CAVE_AIR = reg("cave_air", new Block(Properties.of().air()));
    public static final Block VOID_AIR = reg("void_air", new Block(Properties.of().air()));

    // Stone and the like.
    public static final Block STONE = reg("stone", new Block(rock(1.5f, 6f).drops("cobblestone")));
    public static final Block COBBLESTONE = reg("cobblestone", new Block(rock(2f, 6f)));
    public static final Block MOSSY_COBBLESTONE = reg("mossy_cobblestone", new Block(rock(2f, 6f)));
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block(rock(1.5f, 6f)));
    public static final Block GRANITE = reg("granite", new Block(rock(1.5f, 6f)));
    public static final Block DIORITE = reg("diorite", new Block(rock(1.5f, 6f)));
    public static final Block ANDESITE = reg("andesite", new Block(rock(1.5f, 6f)));
    public static final Block DEEPSLATE = reg("deepslate", new RotatedPillarBlock(rock(3f, 6f).drops("cobbled_deepslate")));
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", new Block(rock(3.5f, 6f)));
    public static final Block TUFF = reg("tuff", new Block(rock(1.5f, 6f)));
    public static final Block CALCITE = reg("calcite", new Block(rock(0.75f, 0.75f)));
    public static final Block SANDSTONE = reg("sandstone", new Block(rock(0.8f, 0.8f)));
    public static final Block RED_SANDSTONE = reg("red_sandstone", new Block(rock(0.8f, 0.8f)));
    public static final Block BEDROCK = reg("bedrock", new Block(Properties.of().strength(-1f, 3600000f).noLootTable()));
    public static final Block OBSIDIAN = reg("obsidian", new Block(rock(50f, 1200f)));
    public static final Block CRYING_OBSIDIAN = reg("crying_obsidian", new Block(rock(50f, 1200f)));
    public static final Block BRICKS = reg("bricks", new Block(rock(2f, 6f)));
    public static final Block POINTED_DRIPSTONE = reg("pointed_dripstone",
            new Block(Properties.of().strength(1.5f, 3f).shape(Block.box(5, 0, 5, 11, 16, 11)).noOcclusion()));
    public static final Block PRISMARINE = reg("prismarine", new Block(rock(1.5f, 6f)));
    public static final Block PRISMARINE_BRICKS = reg("prismarine_bricks", new Block(rock(1.5f, 6f)));
    public static final Block DARK_PRISMARINE = reg("dark_prismarine", new Block(rock(1.5f, 6f)));
    /**
     * Always two crystals here, while Minecraft's sea lantern gives two or three.
     */
    public static final Block SEA_LANTERN = reg("sea_lantern", new Block(Properties.of().strength(0.3f).drops("prismarine_crystals", 2)));

    // Ores.
    public static final Block COAL_ORE = reg("coal_ore", new Block(rock(3f, 3f).drops("coal")));
    public static final Block DEEPSLATE_COAL_ORE = reg("deepslate_coal_ore", new Block(rock(4.5f, 3f).drops("coal")));
    public static final Block IRON_ORE = reg("iron_ore", new Block(rock(3f, 3f).drops("raw_iron")));
    public static final Block DEEPSLATE_IRON_ORE = reg("deepslate_iron_ore", new Block(rock(4.5f, 3f).drops("raw_iron")));
    /**
     * Drop counts are fixed with no Fortune bonus: copper ore always gives 3 raw copper, redstone
     * and lapis ore give 4, and nether gold ore gives 3. Minecraft rolls these within a range (2
     * to 5 raw copper) and Fortune raises them.
     */
    public static final Block COPPER_ORE = reg("copper_ore", new Block(rock(3f, 3f).drops("raw_copper", 3)));
    public static final Block DEEPSLATE_COPPER_ORE = reg("deepslate_copper_ore", new Block(rock(4.5f, 3f).drops("raw_copper", 3)));
    public static final Block GOLD_ORE = reg("gold_ore", new Block(rock(3f, 3f).drops("raw_gold")));
    public static final Block DEEPSLATE_GOLD_ORE = reg("deepslate_gold_ore", new Block(rock(4.5f, 3f).drops("raw_gold")));
    public static final Block REDSTONE_ORE = reg("redstone_ore", new Block(rock(3f, 3f).drops("redstone", 4)));
    public static final Block DEEPSLATE_REDSTONE_ORE = reg("deepslate_redstone_ore", new Block(rock(4.5f, 3f).drops("redstone", 4)));
    public static final Block LAPIS_ORE = reg("lapis_ore", new Block(rock(3f, 3f).drops("lapis_lazuli", 4)));
    public static final Block DEEPSLATE_LAPIS_ORE = reg("deepslate_lapis_ore", new Block(rock(4.5f, 3f).drops("lapis_lazuli", 4)));
    public static final Block DIAMOND_ORE = reg("diamond_ore", new Block(rock(3f, 3f).drops("diamond")));
    public static final Block DEEPSLATE_DIAMOND_ORE = reg("deepslate_diamond_ore", new Block(rock(4.5f, 3f).drops("diamond")));
    public static final Block EMERALD_ORE = reg("emerald_ore", new Block(rock(3f, 3f).drops("emerald")));
    public static final Block DEEPSLATE_EMERALD_ORE = reg("deepslate_emerald_ore", new Block(rock(4.5f, 3f).drops("emerald")));
    public static final Block NETHER_GOLD_ORE = reg("nether_gold_ore", new Block(rock(3f, 3f).drops("gold_nugget", 3)));
    public static final Block NETHER_QUARTZ_ORE = reg("nether_quartz_ore", new Block(rock(3f, 3f).drops("quartz")));
    public static final Block ANCIENT_DEBRIS = reg("ancient_debris", new Block(rock(30f, 1200f)));
    public static final Block COAL_BLOCK = reg("coal_block", new Block(rock(5f, 6f)));
    public static final Block IRON_BLOCK = reg("iron_block", new Block(rock(5f, 6f)));
    public static final Block GOLD_BLOCK = reg("gold_block", new Block(rock(3f, 6f)));
    public static final Block DIAMOND_BLOCK = reg("diamond_block", new Block(rock(5f, 6f)));

    // Soil.
    public static final Block DIRT = reg("dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(Properties.of().strength(0.6f).drops("dirt")));
    public static final Block PODZOL = reg("podzol", new Block(Properties.of().strength(0.5f).drops("dirt")));
    public static final Block MYCELIUM = reg("mycelium", new Block(Properties.of().strength(0.6f).drops("dirt")));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block MUD = reg("mud", new Block(Properties.of().strength(0.5f).shape(Block.box(0, 0, 0, 16, 14, 16))));
    public static final Block MUDDY_MANGROVE_ROOTS = reg("muddy_mangrove_roots", new RotatedPillarBlock(Properties.of().strength(0.7f)));
    public static final Block CLAY = reg("clay", new Block(Properties.of().strength(0.6f).drops("clay_ball", 4)));
    public static final Block FARMLAND = reg("farmland", new Block(Properties.of().strength(0.6f).drops("dirt").shape(Block.box(0, 0, 0, 16, 15, 16))));
    public static final Block DIRT_PATH = reg("dirt_path", new Block(Properties.of().strength(0.65f).drops("dirt").shape(Block.box(0, 0, 0, 16, 15, 16))));
    public static final Block MOSS_BLOCK = reg("moss_block", new Block(Properties.of().strength(0.1f)));
    public static final Block MOSS_CARPET = reg("moss_carpet", new CarpetBlock(Properties.of().strength(0.1f)));
    public static final Block SAND = reg("sand", new FallingBlock(Properties.of().strength(0.5f)));
    public static final Block RED_SAND = reg("red_sand", new FallingBlock(Properties.of().strength(0.5f)));
    /**
     * Gravel always drops itself here; in Minecraft it sometimes drops flint instead.
     */
    public static final Block GRAVEL = reg("gravel", new FallingBlock(Properties.of().strength(0.6f)));

    // Wood.
    public static final Block OAK_LOG = reg("oak_log", log());
    public static final Block SPRUCE_LOG = reg("spruce_log", log());
    public static final Block BIRCH_LOG = reg("birch_log", log());
    public static final Block JUNGLE_LOG = reg("jungle_log", log());
    public static final Block ACACIA_LOG = reg("acacia_log", log());
    public static final Block DARK_OAK_LOG = reg("dark_oak_log", log());
    public static final Block MANGROVE_LOG = reg("mangrove_log", log());
    public static final Block CHERRY_LOG = reg("cherry_log", log());
    public static final Block OAK_PLANKS = reg("oak_planks", planks());
    public static final Block SPRUCE_PLANKS = reg("spruce_planks", planks());
    public static final Block BIRCH_PLANKS = reg("birch_planks", planks());
    public static final Block JUNGLE_PLANKS = reg("jungle_planks", planks());
    public static final Block ACACIA_PLANKS = reg("acacia_planks", planks());
    public static final Block DARK_OAK_PLANKS = reg("dark_oak_planks", planks());
    public static final Block MANGROVE_PLANKS = reg("mangrove_planks", planks());
    public static final Block CHERRY_PLANKS = reg("cherry_planks", planks());
    /**
     * Minecraft's leaves drop saplings and sticks by chance and decay when far from logs; these
     * plain blocks do neither.
     */
    public static final Block OAK_LEAVES = reg("oak_leaves", leaves());
    public static final Block SPRUCE_LEAVES = reg("spruce_leaves", leaves());
    public static final Block BIRCH_LEAVES = reg("birch_leaves", leaves());
    public static final Block JUNGLE_LEAVES = reg("jungle_leaves", leaves());
    public static final Block ACACIA_LEAVES = reg("acacia_leaves", leaves());
    public static final Block DARK_OAK_LEAVES = reg("dark_oak_leaves", leaves());
    public static final Block AZALEA_LEAVES = reg("azalea_leaves", leaves());
    public static final Block FLOWERING_AZALEA_LEAVES = reg("flowering_azalea_leaves", leaves());
    public static final Block OAK_SLAB = reg("oak_slab", new SlabBlock(Properties.of().strength(2f, 3f)));
    public static final Block STONE_SLAB = reg("stone_slab", new SlabBlock(rock(2f, 6f)));
    public static final Block COBBLESTONE_SLAB = reg("cobblestone_slab", new SlabBlock(rock(2f, 6f)));
    /**
     * Fence and wall are single posts here, without the side connections that Minecraft's fences
     * and walls form with neighbours.
     */
    public static final Block OAK_FENCE = reg("oak_fence", new Block(Properties.of().strength(2f, 3f).shape(Block.box(6, 0, 6, 10, 24, 10)).noOcclusion()));
    public static final Block COBBLESTONE_WALL = reg("cobblestone_wall", new Block(rock(2f, 6f).shape(Block.box(4, 0, 4, 12, 24, 12)).noOcclusion()));
    public static final Block OAK_FENCE_GATE = reg("oak_fence_gate", new FenceGateBlock(Properties.of().strength(2f, 3f)));
    public static final Block OAK_DOOR = reg("oak_door", new DoorBlock(true, Properties.of().strength(3f)));
    public static final Block IRON_DOOR = reg("iron_door", new DoorBlock(false, rock(5f, 5f)));
    public static final Block OAK_TRAPDOOR = reg("oak_trapdoor", new TrapDoorBlock(true, Properties.of().strength(3f)));
    public static final Block IRON_TRAPDOOR = reg("iron_trapdoor", new TrapDoorBlock(false, rock(5f, 5f)));
    /**
     * The ladder has no collision box here, while Minecraft's has a thin one against its wall.
     */
    public static final Block LADDER = reg("ladder", new Block(Properties.of().strength(0.4f).noCollision().noOcclusion()));
    /**
     * Scaffolding has no collision at all here, while Minecraft's gives a top that entities can
     * stand on.
     */
    public static final Block SCAFFOLDING = reg("scaffolding", new Block(Properties.of().instabreak().noCollision().noOcclusion()));
    /**
     * A bed is one plain block here, with no head and foot parts or facing as in Minecraft's
     * two-block bed.
     */
    public static final Block WHITE_BED = reg("white_bed", new Block(Properties.of().strength(0.2f).shape(Block.box(0, 0, 0, 16, 9, 16)).noOcclusion()));
    public static final Block RED_BED = reg("red_bed", new Block(Properties.of().strength(0.2f).shape(Block.box(0, 0, 0, 16, 9, 16)).noOcclusion()));
    public static final Block WHITE_CARPET = reg("white_carpet", new CarpetBlock(Properties.of().strength(0.1f)));
    public static final Block WHITE_WOOL = reg("white_wool", new Block(Properties.of().strength(0.8f)));

    // Working blocks and containers.
    public static final Block CRAFTING_TABLE = reg("crafting_table", new CraftingTableBlock(Properties.of().strength(2.5f)));
    public static final Block CHEST = reg("chest", new ChestBlock(Properties.of().strength(2.5f)));
    public static final Block TRAPPED_CHEST = reg("trapped_chest", new TrappedChestBlock(Properties.of().strength(2.5f)));
    public static final Block BARREL = reg("barrel", new BarrelBlock(Properties.of().strength(2.5f)));
    public static final Block SHULKER_BOX = reg("shulker_box", new ShulkerBoxBlock(Properties.of().strength(2f).noOcclusion()));
    public static final Block FURNACE = reg("furnace", new FurnaceBlock(rock(3.5f, 3.5f)));
    public static final Block HOPPER = reg("hopper", new HopperBlock(rock(3f, 4.8f).noOcclusion()));
    public static final Block ENDER_CHEST = reg("ender_chest", new EnderChestBlock(rock(22.5f, 600f).drops("obsidian", 8)));
    public static final Block TORCH = reg("torch", new Block(Properties.of().instabreak().noCollision().noOcclusion()));
    public static final Block GLASS = reg("glass", new Block(Properties.of().strength(0.3f).noOcclusion().noLootTable()));
    public static final Block SPONGE = reg("sponge", new SpongeBlock(Properties.of().strength(0.6f)));
    public static final Block WET_SPONGE = reg("wet_sponge", new Block(Properties.of().strength(0.6f)));
    public static final Block SLIME_BLOCK = reg("slime_block", new Block(Properties.of().instabreak().friction(0.8f)));
    public static final Block HONEY_BLOCK = reg("honey_block", new Block(Properties.of().strength(0f).shape(Block.box(1, 0, 1, 15, 15, 15))));
    public static final Block HAY_BLOCK = reg("hay_block", new RotatedPillarBlock(Properties.of().strength(0.5f)));
    public static final Block COBWEB = reg("cobweb", new Block(Properties.of().strength(4f).noCollision().requiresCorrectToolForDrops().drops("string")));
    public static final Block TNT = reg("tnt", new Block(Properties.of().instabreak()));

    // Fluids.
    public static final Block WATER = reg("water", new LiquidBlock(Fluids.WATER, Properties.of().strength(100f)));
    public static final Block LAVA = reg("lava", new LiquidBlock(Fluids.LAVA, Properties.of().strength(100f)));
    public static final Block BUBBLE_COLUMN = reg("bubble_column", waterPlant(Properties.of().replaceable().noLootTable()));
    public static final Block KELP = reg("kelp", waterPlant(Properties.of().instabreak()));
    public static final Block KELP_PLANT = reg("kelp_plant", waterPlant(Properties.of().instabreak().drops("kelp")));
    public static final Block SEAGRASS = reg("seagrass", waterPlant(Properties.of().instabreak().replaceable().noLootTable()));
    public static final Block TALL_SEAGRASS = reg("tall_seagrass", waterPlant(Properties.of().instabreak().replaceable().noLootTable()));

    // Plants.
    public static final Block SHORT_GRASS = reg("short_grass", new VegetationBlock(Properties.of().instabreak().replaceable().noLootTable()));
    public static final Block FERN = reg("fern", new VegetationBlock(Properties.of().instabreak().replaceable().noLootTable()));
    public static final Block TALL_GRASS = reg("tall_grass", new DoublePlantBlock(Properties.of().instabreak().replaceable().noLootTable()));
    /**
     * Always one stick here; Minecraft's dead bush gives zero to two.
     */
    public static final Block DEAD_BUSH = reg("dead_bush", new VegetationBlock(Properties.of().instabreak().replaceable().drops("stick")));
    public static final Block DANDELION = reg("dandelion", new FlowerBlock(Properties.of().instabreak()));
    public static final Block POPPY = reg("poppy", new FlowerBlock(Properties.of().instabreak()));
    public static final Block SUNFLOWER = reg("sunflower", new DoublePlantBlock(Properties.of().instabreak()));
    public static final Block OAK_SAPLING = reg("oak_sapling", new SaplingBlock(Properties.of().instabreak()));
    /**
     * Wheat drops seeds at every age here, with no age property, while grown wheat in Minecraft
     * also drops wheat.
     */
    public static final Block WHEAT = reg("wheat", new CropBlock(Properties.of().instabreak().drops("wheat_seeds")));
    public static final Block CACTUS = reg("cactus", new Block(Properties.of().strength(0.4f).shape(Block.box(1, 0, 1, 15, 16, 15)).noOcclusion()));
    public static final Block LILY_PAD = reg("lily_pad", new Block(Properties.of().instabreak().shape(Block.box(1, 0, 1, 15, 1.5, 15)).noOcclusion()));
    public static final Block AZALEA = reg("azalea", new Block(Properties.of().instabreak().shape(Block.box(0, 8, 0, 16, 16, 16)).noOcclusion()));
    public static final Block FLOWERING_AZALEA = reg("flowering_azalea", new Block(Properties.of().instabreak().shape(Block.box(0, 8, 0, 16, 16, 16)).noOcclusion()));
    public static final Block BIG_DRIPLEAF = reg("big_dripleaf", new Block(Properties.of().strength(0.1f).shape(Block.box(0, 11, 0, 16, 15, 16)).noOcclusion()));
    public static final Block SMALL_DRIPLEAF = reg("small_dripleaf", new Block(Properties.of().instabreak().noCollision().noOcclusion()));
    public static final Block SPORE_BLOSSOM = reg("spore_blossom", new Block(Properties.of().instabreak().noCollision().noOcclusion()));
    public static final Block HANGING_ROOTS = reg("hanging_roots", new Block(Properties.of().instabreak().noCollision().replaceable().noLootTable()));
    public static final Block VINE = reg("vine", climber(Properties.of().strength(0.2f).replaceable()));
    public static final Block CAVE_VINES = reg("cave_vines", climber(Properties.of().instabreak()));
    public static final Block CAVE_VINES_PLANT = reg("cave_vines_plant", climber(Properties.of().instabreak()));
    public static final Block WEEPING_VINES = reg("weeping_vines", climber(Properties.of().instabreak()));
    public static final Block WEEPING_VINES_PLANT = reg("weeping_vines_plant", climber(Properties.of().instabreak()));
    public static final Block TWISTING_VINES = reg("twisting_vines", climber(Properties.of().instabreak()));
    public static final Block TWISTING_VINES_PLANT = reg("twisting_vines_plant", climber(Properties.of().instabreak()));
    /**
     * These give nothing here, while Minecraft's mushroom blocks may drop mushrooms.
     */
    public static final Block BROWN_MUSHROOM_BLOCK = reg("brown_mushroom_block", new Block(Properties.of().strength(0.2f).noLootTable()));
    public static final Block RED_MUSHROOM_BLOCK = reg("red_mushroom_block", new Block(Properties.of().strength(0.2f).noLootTable()));
    public static final Block MUSHROOM_STEM = reg("mushroom_stem", new Block(Properties.of().strength(0.2f).noLootTable()));

    // Snow and ice.
    public static final Block SNOW = reg("snow", new SnowLayerBlock(Properties.of().strength(0.1f).requiresCorrectToolForDrops().drops("snowball")));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(Properties.of().strength(0.2f).requiresCorrectToolForDrops().drops("snowball", 4)));
    /**
     * Powder snow has no collision at all here, while Minecraft's holds up entities wearing
     * leather boots.
     */
    public static final Block POWDER_SNOW = reg("powder_snow", new Block(Properties.of().strength(0.25f).noCollision().noLootTable()));
    public static final Block ICE = reg("ice", new Block(Properties.of().strength(0.5f).friction(0.98f).noOcclusion().noLootTable()));
    public static final Block PACKED_ICE = reg("packed_ice", new Block(Properties.of().strength(0.5f).friction(0.98f).noLootTable()));
    public static final Block BLUE_ICE = reg("blue_ice", new Block(Properties.of().strength(2.8f).friction(0.989f).noLootTable()));
    public static final Block FROSTED_ICE = reg("frosted_ice", new Block(Properties.of().strength(0.5f).friction(0.98f).noOcclusion().noLootTable()));

    // Nether and end.
    public static final Block NETHERRACK = reg("netherrack", new Block(rock(0.4f, 0.4f)));
    public static final Block SOUL_SAND = reg("soul_sand", new Block(Properties.of().strength(0.5f).shape(Block.box(0, 0, 0, 16, 14, 16))));
    public static final Block SOUL_SOIL = reg("soul_soil", new Block(Properties.of().strength(0.5f)));
    /**
     * Always three dust here; Minecraft's glowstone gives two to four.
     */
    public static final Block GLOWSTONE = reg("glowstone", new Block(Properties.of().strength(0.3f).drops("glowstone_dust", 3)));
    public static final Block MAGMA_BLOCK = reg("magma_block", new Block(rock(0.5f, 0.5f)));
    public static final Block BASALT = reg("basalt", new RotatedPillarBlock(rock(1.25f, 4.2f)));
    public static final Block BLACKSTONE = reg("blackstone", new Block(rock(1.5f, 6f)));
    public static final Block NETHER_WART_BLOCK = reg("nether_wart_block", new Block(Properties.of().strength(1f)));
    public static final Block WARPED_WART_BLOCK = reg("warped_wart_block", new Block(Properties.of().strength(1f)));
    public static final Block SHROOMLIGHT = reg("shroomlight", new Block(Properties.of().strength(1f)));
    public static final Block FIRE = reg("fire", new Block(Properties.of().instabreak().noCollision().replaceable().noLootTable()));
    public static final Block SOUL_FIRE = reg("soul_fire", new Block(Properties.of().instabreak().noCollision().replaceable().noLootTable()));
    public static final Block NETHER_PORTAL = reg("nether_portal", new Block(Properties.of().strength(-1f).noCollision().noOcclusion().noLootTable()));
    public static final Block END_STONE = reg("end_stone", new Block(rock(3f, 9f)));
    public static final Block END_PORTAL = reg("end_portal", new Block(Properties.of().strength(-1f, 3600000f).noCollision().noOcclusion().noLootTable()));
    public static final Block END_PORTAL_FRAME = reg("end_portal_frame",
            new Block(Properties.of().strength(-1f, 3600000f).shape(Block.box(0, 0, 0, 16, 13, 16)).noLootTable()));

    static {
        // Tags are filled in code and hold only blocks registered here. In Minecraft they are
        // loaded from data packs and list many more blocks.
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, COBBLESTONE, MOSSY_COBBLESTONE, STONE_BRICKS, GRANITE, DIORITE, ANDESITE,
                DEEPSLATE, COBBLED_DEEPSLATE, TUFF, CALCITE, SANDSTONE, RED_SANDSTONE, OBSIDIAN, CRYING_OBSIDIAN, BRICKS,
                POINTED_DRIPSTONE, PRISMARINE, PRISMARINE_BRICKS, DARK_PRISMARINE, COAL_ORE, DEEPSLATE_COAL_ORE, IRON_ORE,
                DEEPSLATE_IRON_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE, GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE,
                DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE,
                DEEPSLATE_EMERALD_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS, COAL_BLOCK, IRON_BLOCK,
                GOLD_BLOCK, DIAMOND_BLOCK, STONE_SLAB, COBBLESTONE_SLAB, COBBLESTONE_WALL, IRON_DOOR, IRON_TRAPDOOR,
                SHULKER_BOX, FURNACE, HOPPER, ENDER_CHEST, ICE, PACKED_ICE, BLUE_ICE, FROSTED_ICE, NETHERRACK,
                MAGMA_BLOCK, BASALT, BLACKSTONE, END_STONE);
        tag(BlockTags.MINEABLE_WITH_AXE, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG,
                CHERRY_LOG, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS,
                MANGROVE_PLANKS, CHERRY_PLANKS, OAK_SLAB, OAK_FENCE, OAK_FENCE_GATE, OAK_DOOR, OAK_TRAPDOOR, LADDER,
                CRAFTING_TABLE, CHEST, TRAPPED_CHEST, BARREL, MUDDY_MANGROVE_ROOTS, BIG_DRIPLEAF, SMALL_DRIPLEAF, VINE,
                BROWN_MUSHROOM_BLOCK, RED_MUSHROOM_BLOCK, MUSHROOM_STEM, WHITE_BED, RED_BED);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, DIRT, COARSE_DIRT, GRASS_BLOCK, PODZOL, MYCELIUM, ROOTED_DIRT, MUD,
                MUDDY_MANGROVE_ROOTS, CLAY, FARMLAND, DIRT_PATH, SAND, RED_SAND, GRAVEL, SNOW, SNOW_BLOCK, POWDER_SNOW,
                SOUL_SAND, SOUL_SOIL);
        tag(BlockTags.MINEABLE_WITH_HOE, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES,
                DARK_OAK_LEAVES, AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES, SPONGE, WET_SPONGE, MOSS_BLOCK, MOSS_CARPET,
                NETHER_WART_BLOCK, WARPED_WART_BLOCK, SHROOMLIGHT, HAY_BLOCK);
        Block[] needsStone = {IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE, IRON_BLOCK};
        Block[] needsIron = {GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, DIAMOND_ORE,
                DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE, GOLD_BLOCK, DIAMOND_BLOCK};
        Block[] needsDiamond = {OBSIDIAN, CRYING_OBSIDIAN, ANCIENT_DEBRIS};
        tag(BlockTags.NEEDS_STONE_TOOL, needsStone);
        tag(BlockTags.NEEDS_IRON_TOOL, needsIron);
        tag(BlockTags.NEEDS_DIAMOND_TOOL, needsDiamond);
        for (TagKey<Block> t : java.util.List.of(BlockTags.INCORRECT_FOR_WOODEN_TOOL, BlockTags.INCORRECT_FOR_GOLD_TOOL)) {
            tag(t, needsStone);
            tag(t, needsIron);
            tag(t, needsDiamond);
        }
        for (TagKey<Block> t : java.util.List.of(BlockTags.INCORRECT_FOR_STONE_TOOL, BlockTags.INCORRECT_FOR_COPPER_TOOL)) {
            tag(t, needsIron);
            tag(t, needsDiamond);
        }
        tag(BlockTags.INCORRECT_FOR_IRON_TOOL, needsDiamond);
        tag(BlockTags.CLIMBABLE, LADDER, VINE, SCAFFOLDING, CAVE_VINES, CAVE_VINES_PLANT, WEEPING_VINES, WEEPING_VINES_PLANT,
                TWISTING_VINES, TWISTING_VINES_PLANT);
        tag(BlockTags.LEAVES, OAK_LEAVES, SPRUCE_LEAVES, BIRCH_LEAVES, JUNGLE_LEAVES, ACACIA_LEAVES, DARK_OAK_LEAVES,
                AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES);
        tag(BlockTags.LOGS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, JUNGLE_LOG, ACACIA_LOG, DARK_OAK_LOG, MANGROVE_LOG, CHERRY_LOG);
        tag(BlockTags.PLANKS, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, ACACIA_PLANKS, DARK_OAK_PLANKS,
                MANGROVE_PLANKS, CHERRY_PLANKS);
        tag(BlockTags.DIRT, DIRT, COARSE_DIRT, GRASS_BLOCK, PODZOL, MYCELIUM, ROOTED_DIRT, MUD, MUDDY_MANGROVE_ROOTS, MOSS_BLOCK);
        tag(BlockTags.SAND, SAND, RED_SAND);
    }

    private Blocks() {}

    private static Block reg(String name, Block block) {
        block.setId(Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, block.getId(), block);
    }

    /**
     * Membership is stored on the TagKey itself; in Minecraft, a TagKey is only a name and the
     * registry holders carry the tags.
     */
    private static void tag(TagKey<Block> tag, Block... blocks) { tag.add(blocks); }

    /** Stone-like: needs a pickaxe to drop anything. */
    private static Properties rock(float hardness, float resistance) {
        return Properties.of().strength(hardness, resistance).requiresCorrectToolForDrops();
    }

    private static Block log() { return new RotatedPillarBlock(Properties.of().strength(2f)); }

    private static Block planks() { return new Block(Properties.of().strength(2f, 3f)); }

    /** Leaves drop nothing here. */
    private static Block leaves() { return new Block(Properties.of().strength(0.2f).noOcclusion().noLootTable()); }

    /** Vines: no collision, drop nothing; the CLIMBABLE tag makes them climbable. */
    private static Block climber(Properties p) { return new Block(p.noCollision().noOcclusion().noLootTable()); }

    /** A plant that always stands in water (kelp, seagrass, bubble column). */
    private static Block waterPlant(Properties p) {
        return new Block(p.noCollision().noOcclusion()) {
            @Override
            public FluidState getFluidState(BlockState state) { return Fluids.WATER.defaultFluidState(); }
        };
    }
}
