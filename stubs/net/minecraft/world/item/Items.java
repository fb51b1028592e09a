// Stand-in for Minecraft's net.minecraft.world.item.Items (plain; the items the mod names and the tries use).
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/**
 * Items registered under "minecraft:<name>". Blocks without an item listed here get a plain block
 * item at the end, so every placeable block has its item.
 */
public final class Items {
    public static final Item AIR = block(Blocks.AIR);

    // Blocks.
    public static final Item STONE = block(Blocks.STONE);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item BRICKS = block(Blocks.BRICKS);
    public static final Item OAK_LOG = block(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item CRAFTING_TABLE = block(Blocks.CRAFTING_TABLE);
    public static final Item CHEST = block(Blocks.CHEST);
    public static final Item BARREL = block(Blocks.BARREL);
    public static final Item FURNACE = block(Blocks.FURNACE);
    public static final Item HOPPER = block(Blocks.HOPPER);
    public static final Item ENDER_CHEST = block(Blocks.ENDER_CHEST);
    public static final Item SHULKER_BOX = register("shulker_box", new BlockItem(Blocks.SHULKER_BOX, p().stacksTo(1)));
    public static final Item TORCH = block(Blocks.TORCH);
    public static final Item SPONGE = block(Blocks.SPONGE);
    public static final Item WET_SPONGE = block(Blocks.WET_SPONGE);
    public static final Item COBWEB = block(Blocks.COBWEB);
    public static final Item HAY_BLOCK = block(Blocks.HAY_BLOCK);
    public static final Item HONEY_BLOCK = block(Blocks.HONEY_BLOCK);
    public static final Item SLIME_BLOCK = block(Blocks.SLIME_BLOCK);
    public static final Item MAGMA_BLOCK = block(Blocks.MAGMA_BLOCK);
    public static final Item SCAFFOLDING = block(Blocks.SCAFFOLDING);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item WHITE_BED = register("white_bed", new BedItem(Blocks.WHITE_BED, p().stacksTo(1)));
    public static final Item RED_BED = register("red_bed", new BedItem(Blocks.RED_BED, p().stacksTo(1)));
    public static final ColoredItems CARPET = new ColoredItems(block(Blocks.WHITE_CARPET));
    /**
     * These and the copper chests below are registered as plain Items, whereas Minecraft registers
     * them as block items that place their blocks; because their ids are already taken, the loop
     * at the end also gives those blocks no BlockItem.
     */
    public static final Item BARRIER = item("barrier");
    public static final Item REDSTONE_BLOCK = item("redstone_block");
    public static final Item COMPARATOR = item("comparator");
    public static final Item DROPPER = item("dropper");
    public static final Item JUKEBOX = item("jukebox");
    public static final Item LEVER = item("lever");
    public static final Item IRON_CHAIN = item("iron_chain");
    public static final Item PLAYER_HEAD = item("player_head");
    public static final WeatheringCopperItems COPPER_CHEST = new WeatheringCopperItems(new WeatheringCopperItems.Stages(
            item("copper_chest"), item("exposed_copper_chest"), item("weathered_copper_chest"), item("oxidized_copper_chest")));

    // Materials.
    public static final Item STICK = item("stick");
    public static final Item COAL = item("coal");
    public static final Item CHARCOAL = item("charcoal");
    public static final Item RAW_IRON = item("raw_iron");
    public static final Item RAW_GOLD = item("raw_gold");
    public static final Item RAW_COPPER = item("raw_copper");
    public static final Item IRON_INGOT = item("iron_ingot");
    public static final Item GOLD_INGOT = item("gold_ingot");
    public static final Item GOLD_NUGGET = item("gold_nugget");
    public static final Item DIAMOND = item("diamond");
    public static final Item EMERALD = item("emerald");
    public static final Item REDSTONE = item("redstone");
    public static final Item LAPIS_LAZULI = item("lapis_lazuli");
    public static final Item QUARTZ = item("quartz");
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals");
    public static final Item GLOWSTONE_DUST = item("glowstone_dust");
    public static final Item CLAY_BALL = item("clay_ball");
    /**
     * Snowballs, ender pearls and eggs are plain Items here, while Minecraft uses SnowballItem,
     * EnderpearlItem and EggItem to throw them.
     */
    public static final Item SNOWBALL = item("snowball", p().stacksTo(16));
    public static final Item STRING = item("string");
    public static final Item WHEAT_SEEDS = item("wheat_seeds");
    public static final Item BONE = item("bone");
    public static final Item FEATHER = item("feather");
    public static final Item PAPER = item("paper");
    public static final Item BOOK = item("book");
    public static final Item RABBIT_FOOT = item("rabbit_foot");
    public static final Item NETHER_STAR = item("nether_star");
    public static final Item ENDER_EYE = item("ender_eye");
    public static final Item ENDER_PEARL = item("ender_pearl", p().stacksTo(16));
    public static final Item EGG = item("egg", p().stacksTo(16));

    // Things.
    public static final Item ARROW = item("arrow", p().tag(ItemTags.ARROWS));
    public static final Item SPECTRAL_ARROW = item("spectral_arrow", p().tag(ItemTags.ARROWS));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, p().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, p().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(Fluids.LAVA, p().stacksTo(1)));
    /**
     * Minecraft's SolidBucketItem places powder snow, but here the powder snow bucket is a plain
     * Item.
     */
    public static final Item POWDER_SNOW_BUCKET = item("powder_snow_bucket", p().stacksTo(1));
    /**
     * Minecraft has ExperienceBottleItem and FireworkRocketItem, but both of these are plain Items
     * here.
     */
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle");
    public static final Item FIREWORK_ROCKET = item("firework_rocket");
    /**
     * The rod, the flint and steel and the shears are plain Items here, while Minecraft has
     * FishingRodItem, FlintAndSteelItem and ShearsItem.
     */
    public static final Item FISHING_ROD = item("fishing_rod", p().durability(64));
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", p().durability(64));
    public static final Item SHEARS = item("shears", p().durability(238).component(DataComponents.TOOL, new Tool("shears", 1.5F, 0)));
    /**
     * Here the bow is a plain Item with a use time, whereas Minecraft's BowItem also fires an
     * arrow on release.
     */
    public static final Item BOW = item("bow", p().durability(384).usable(72000));
    /**
     * The shield is a plain Item here, while Minecraft registers a ShieldItem.
     */
    public static final Item SHIELD = item("shield", p().durability(336).usable(72000).equippable(EquipmentSlot.OFFHAND)
            .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25F)));
    public static final Item TRIDENT = register("trident", new TridentItem(p().durability(250)
            .component(DataComponents.WEAPON, new Weapon(1))));
    /**
     * Minecraft's MaceItem adds smash damage based on falling, but here the mace is a plain Item.
     */
    public static final Item MACE = item("mace", p().durability(500).component(DataComponents.WEAPON, new Weapon(1)));
    public static final Item ELYTRA = item("elytra", p().durability(432).equippable(EquipmentSlot.CHEST));
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", p().stacksTo(1));
    public static final Item CLOCK = item("clock");
    /**
     * The compass and filled map are plain Items here, where Minecraft uses CompassItem and
     * MapItem.
     */
    public static final Item COMPASS = item("compass");
    public static final Item FILLED_MAP = item("filled_map");
    /**
     * The lead, name tag, armour stand, bundle and writable book are plain Items here, where
     * Minecraft has LeadItem, NameTagItem, ArmorStandItem, BundleItem and WritableBookItem.
     */
    public static final Item LEAD = item("lead");
    public static final Item NAME_TAG = item("name_tag");
    public static final Item SADDLE = item("saddle", p().stacksTo(1));
    public static final Item ARMOR_STAND = item("armor_stand", p().stacksTo(16));
    public static final Item BUNDLE = item("bundle", p().stacksTo(1));
    public static final Item WRITABLE_BOOK = item("writable_book", p().stacksTo(1));
    public static final Item MUSIC_DISC_CAT = item("music_disc_cat", p().stacksTo(1));

    // Food.
    public static final Item APPLE = food("apple", 4, 2.4F);
    public static final Item BREAD = food("bread", 5, 6.0F);
    public static final Item CARROT = food("carrot", 3, 3.6F);
    public static final Item BAKED_POTATO = food("baked_potato", 5, 6.0F);
    public static final Item BEEF = food("beef", 3, 1.8F);
    public static final Item COOKED_BEEF = food("cooked_beef", 8, 12.8F);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 8, 12.8F);
    public static final Item COD = food("cod", 2, 0.4F);
    public static final Item SALMON = food("salmon", 2, 0.4F);
    public static final Item COOKED_COD = food("cooked_cod", 5, 6.0F);
    public static final Item COOKED_SALMON = food("cooked_salmon", 6, 9.6F);
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 4, 0.8F);
    public static final Item GOLDEN_APPLE = item("golden_apple", p().food(new FoodProperties(4, 9.6F, true)));
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", p().food(new FoodProperties(4, 9.6F, true)));

    // Tools: tier 0 wood, 1 stone, 2 iron, 3 diamond, 4 netherite (gold is tier 0, fast).
    public static final Item WOODEN_PICKAXE = tool("wooden_pickaxe", "pickaxe", 0, 2.0F, 59);
    public static final Item WOODEN_AXE = tool("wooden_axe", "axe", 0, 2.0F, 59);
    public static final Item WOODEN_SHOVEL = tool("wooden_shovel", "shovel", 0, 2.0F, 59);
    public static final Item WOODEN_HOE = tool("wooden_hoe", "hoe", 0, 2.0F, 59);
    public static final Item WOODEN_SWORD = tool("wooden_sword", "sword", 0, 2.0F, 59);
    public static final Item STONE_PICKAXE = tool("stone_pickaxe", "pickaxe", 1, 4.0F, 131);
    public static final Item STONE_AXE = tool("stone_axe", "axe", 1, 4.0F, 131);
    public static final Item STONE_SHOVEL = tool("stone_shovel", "shovel", 1, 4.0F, 131);
    public static final Item STONE_HOE = tool("stone_hoe", "hoe", 1, 4.0F, 131);
    public static final Item STONE_SWORD = tool("stone_sword", "sword", 1, 4.0F, 131);
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", "pickaxe", 2, 6.0F, 250);
    public static final Item IRON_AXE = tool("iron_axe", "axe", 2, 6.0F, 250);
    public static final Item IRON_SHOVEL = tool("iron_shovel", "shovel", 2, 6.0F, 250);
    public static final Item IRON_HOE = tool("iron_hoe", "hoe", 2, 6.0F, 250);
    public static final Item IRON_SWORD = tool("iron_sword", "sword", 2, 6.0F, 250);
    public static final Item GOLDEN_PICKAXE = tool("golden_pickaxe", "pickaxe", 0, 12.0F, 32);
    public static final Item GOLDEN_SWORD = tool("golden_sword", "sword", 0, 12.0F, 32);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", "pickaxe", 3, 8.0F, 1561);
    public static final Item DIAMOND_AXE = tool("diamond_axe", "axe", 3, 8.0F, 1561);
    public static final Item DIAMOND_SHOVEL = tool("diamond_shovel", "shovel", 3, 8.0F, 1561);
    public static final Item DIAMOND_HOE = tool("diamond_hoe", "hoe", 3, 8.0F, 1561);
    public static final Item DIAMOND_SWORD = tool("diamond_sword", "sword", 3, 8.0F, 1561);
    public static final Item NETHERITE_PICKAXE = tool("netherite_pickaxe", "pickaxe", 4, 9.0F, 2031);
    public static final Item NETHERITE_SWORD = tool("netherite_sword", "sword", 4, 9.0F, 2031);
    public static final Item IRON_SPEAR = item("iron_spear", p().durability(250).tag(ItemTags.SPEARS)
            .component(DataComponents.WEAPON, new Weapon(1)));
    public static final Item DIAMOND_SPEAR = item("diamond_spear", p().durability(1561).tag(ItemTags.SPEARS)
            .component(DataComponents.WEAPON, new Weapon(1)));

    // Armour.
    public static final Item LEATHER_HELMET = armour("leather_helmet", EquipmentSlot.HEAD, 55);
    public static final Item LEATHER_CHESTPLATE = armour("leather_chestplate", EquipmentSlot.CHEST, 80);
    public static final Item LEATHER_LEGGINGS = armour("leather_leggings", EquipmentSlot.LEGS, 75);
    public static final Item LEATHER_BOOTS = armour("leather_boots", EquipmentSlot.FEET, 65);
    public static final Item IRON_HELMET = armour("iron_helmet", EquipmentSlot.HEAD, 165);
    public static final Item IRON_CHESTPLATE = armour("iron_chestplate", EquipmentSlot.CHEST, 240);
    public static final Item IRON_LEGGINGS = armour("iron_leggings", EquipmentSlot.LEGS, 225);
    public static final Item IRON_BOOTS = armour("iron_boots", EquipmentSlot.FEET, 195);
    public static final Item DIAMOND_HELMET = armour("diamond_helmet", EquipmentSlot.HEAD, 363);
    public static final Item DIAMOND_CHESTPLATE = armour("diamond_chestplate", EquipmentSlot.CHEST, 528);
    public static final Item DIAMOND_LEGGINGS = armour("diamond_leggings", EquipmentSlot.LEGS, 495);
    public static final Item DIAMOND_BOOTS = armour("diamond_boots", EquipmentSlot.FEET, 429);

    /** Blocks that have no item of their own in the game. */
    private static final Set<String> NO_ITEM = Set.of("cave_air", "void_air", "water", "lava", "fire", "soul_fire",
            "nether_portal", "end_portal", "bubble_column", "frosted_ice", "tall_seagrass", "farmland");

    static {
        // Every other block gets a plain BlockItem here, while in Minecraft more blocks have no
        // item of their own, such as wall torches and signs, potted plants and crops.
        for (Block b : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            if (Item.BY_BLOCK.containsKey(b) || NO_ITEM.contains(id.getPath()) || id.getPath().endsWith("_plant")
                    || BuiltInRegistries.ITEM.containsKey(id)) continue;
            register(id.getPath(), new BlockItem(b, p()));
        }
    }

    private static Item.Properties p() {
        return new Item.Properties();
    }

    private static <T extends Item> T register(String id, T item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item);
    }

    private static Item item(String id) {
        return item(id, p());
    }

    private static Item item(String id, Item.Properties properties) {
        return register(id, new Item(properties));
    }

    private static Item block(Block block) {
        return register(block.getId().getPath(), new BlockItem(block, p()));
    }

    private static Item food(String id, int nutrition, float saturation) {
        return item(id, p().food(new FoodProperties(nutrition, saturation, false)));
    }

    /** Swords count one use per hit, other tools two (as weapons). */
    private static Item tool(String id, String kind, int tier, float speed, int durability) {
        return item(id, p().durability(durability).component(DataComponents.TOOL, new Tool(kind, speed, tier))
                .component(DataComponents.WEAPON, new Weapon(kind.equals("sword") ? 1 : 2)));
    }

    private static Item armour(String id, EquipmentSlot slot, int durability) {
        return item(id, p().durability(durability).equippable(slot));
    }

    private Items() {}
}
