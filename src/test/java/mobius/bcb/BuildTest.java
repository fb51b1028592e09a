/*
 * Runs the build command end to end on a Host test server: each test writes a small litematic
 * schematic with the helpers, sets up storage and items by command, advances ticks and checks chat
 * lines and placed blocks. The helpers pack the whole grid into one long, two bits per entry, with
 * palette index 0 as air and 1 onward the given block names.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

class BuildTest {
    @TempDir Path dir;

    /** A 2x2x1 schematic: two of {@code low} on the bottom layer, two of {@code high} above. */
    static void litematic(Path file, String low, String high) throws Exception {
        // Entries 0 and 1 get palette 1 and entries 2 and 3 palette 2: 1 | 1<<2 | 2<<4 | 2<<6.
        litematic(file, 2, 2, 1 | 1 << 2 | 2 << 4 | 2 << 6, low, high);
    }

    /** A schematic one block deep; {@code states} holds a 2-bit palette index an entry, 0 for air. */
    static void litematic(Path file, int x, int y, long states, String... blocks) throws Exception {
        CompoundTag position = new CompoundTag(), size = new CompoundTag();
        for (String axis : new String[] {"x", "y", "z"}) position.putInt(axis, 0);
        size.putInt("x", x);
        size.putInt("y", y);
        size.putInt("z", 1);
        ListTag palette = new ListTag();
        // An empty compound fills palette index 0 so the named blocks start at 1.
        palette.add(new CompoundTag());
        for (String name : blocks) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", name);
            palette.add(entry);
        }
        CompoundTag region = new CompoundTag();
        region.put("Position", position);
        region.put("Size", size);
        region.put("BlockStatePalette", palette);
        // One long holds up to 32 two-bit entries, enough for the 13-block row's 26 bits.
        region.putLongArray("BlockStates", new long[] {states});
        CompoundTag regions = new CompoundTag(), root = new CompoundTag();
        regions.put("main", region);
        root.put("Regions", regions);
        NbtIo.writeCompressed(root, file);
    }

    @Test
    void buildsFromTheServerFolderWithMaterialsFromBuildStorage() throws Exception {
        litematic(dir.resolve("schematics/hut.litematic"), "minecraft:stone", "minecraft:cobblestone");
        Host h = new Host(dir).spawn("alpha");
        ServerLevel level = h.host.server.overworld();
        // A chest is placed and made build storage with radius 5, and a bare build lists the
        // schematics the server has.
        h.run("/setblock 10 -60 10 chest", "/bot alpha storage build 10 -60 10 5", "/bot alpha build");
        assertTrue(h.said("  hut.litematic"));
        Container chest = (Container) level.getBlockEntity(new BlockPos(10, -60, 10));
        // Filled only after the listing, so the build has to fetch both blocks from the chest.
        chest.setItem(0, new ItemStack(Items.STONE, 2));
        chest.setItem(1, new ItemStack(Items.COBBLESTONE, 2));
        h.run("/bot alpha build hut 20 -60 20").ticks(800);
        assertTrue(h.said("Build complete!"));
        // Stone on the bottom layer and cobblestone above, matching palette entries 1 and 2.
        for (int x = 20; x <= 21; x++) {
            assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(x, -60, 20)).getBlock());
            assertEquals(Blocks.COBBLESTONE, level.getBlockState(new BlockPos(x, -59, 20)).getBlock());
        }
    }

    @Test
    void goesOnToTheBlocksItCarriesThenRestocksTheRest() throws Exception {
        // cobblestone, three planks, six air, three cobblestone
        litematic(dir.resolve("schematics/row.litematic"), 13, 1, 1 | 2 << 2 | 2 << 4 | 2 << 6 | 0x15L << 20,
                "minecraft:cobblestone", "minecraft:oak_planks");
        // In the schematic above, bits 0 to 7 give cobblestone then three planks, 0x15 shifted to
        // bit 20 sets entries 10, 11 and 12 to palette 1, and entries 4 to 9 stay 0.
        Host h = new Host(dir).spawn("alpha");
        ServerLevel level = h.host.server.overworld();
        // The bot carries 4 cobblestone, enough for all four, while the 3 planks must come from
        // the chest, which holds 5.
        h.run("/setblock 18 -60 18 chest", "/bot alpha storage build 18 -60 18 1", "/give alpha cobblestone 4");
        ((Container) level.getBlockEntity(new BlockPos(18, -60, 18))).setItem(0, new ItemStack(Items.OAK_PLANKS, 5));
        h.run("/bot alpha build row 20 -60 20").ticks(1200);
        assertTrue(h.said("Build complete!"));
        for (int x : new int[] {20, 30, 31, 32})
            assertEquals(Blocks.COBBLESTONE, level.getBlockState(new BlockPos(x, -60, 20)).getBlock());
        for (int x = 21; x <= 23; x++)
            assertEquals(Blocks.OAK_PLANKS, level.getBlockState(new BlockPos(x, -60, 20)).getBlock());
    }

    @Test
    void restocksTheBlockItLacksWhileWhatItCarriesCannotStandYet() throws Exception {
        // two stone, then a dead bush over stone ground, where it cannot stand
        litematic(dir.resolve("schematics/bush.litematic"), 3, 1, 1 | 1 << 2 | 2 << 4,
                "minecraft:stone", "minecraft:dead_bush");
        Host h = new Host(dir).spawn("alpha");
        ServerLevel level = h.host.server.overworld();
        // The schematic is stone, stone, dead bush (1 | 1<<2 | 2<<4); the stone at y = -61 under x
        // = 22 gives the bush ground, the bot carries the bush and the stone must come from
        // storage.
        h.run("/setblock 18 -60 18 chest", "/setblock 22 -61 20 stone", "/bot alpha storage build 18 -60 18 1",
                "/give alpha dead_bush");
        ((Container) level.getBlockEntity(new BlockPos(18, -60, 18))).setItem(0, new ItemStack(Items.STONE, 2));
        h.run("/bot alpha build bush 20 -60 20").ticks(600);
        // Only the two stone blocks are checked within 600 ticks.
        for (int x = 20; x <= 21; x++)
            assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(x, -60, 20)).getBlock());
    }

    @Test
    void buildsAFileOnlyTheClientHasRefusesAMissingOneAndStops() throws Exception {
        // The schematic exists only under client/schematics, so the server has to ask for it.
        litematic(dir.resolve("client/schematics/tower.litematic"), "minecraft:oak_planks", "minecraft:stone");
        Host h = new Host(dir).spawn("alpha");
        ServerLevel level = h.host.server.overworld();
        h.run("/give alpha oak_planks 4", "/give alpha stone 4", "/bot alpha build tower 20 -60 20").ticks(800);
        assertTrue(h.said("Requesting 'tower.litematic' from your client"));
        assertTrue(h.said("Build complete!"));
        assertEquals(Blocks.OAK_PLANKS, level.getBlockState(new BlockPos(21, -60, 20)).getBlock());
        assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(21, -59, 20)).getBlock());

        h.run("/bot alpha build nothere 20 -60 20").ticks(5);
        assertTrue(h.said("File 'nothere.litematic' not found"));
        // Started, then stopped after 20 ticks: the bot must stand still for 400 ticks with
        // nothing placed at the new origin.
        h.run("/bot alpha build tower 30 -60 30").ticks(20).run("/bot alpha build stop").ticks(20);
        BlockPos stopped = h.player("alpha").blockPosition();
        h.ticks(400);
        assertTrue(h.said("Build cancelled for 'alpha'"));
        assertEquals(stopped, h.player("alpha").blockPosition()); // stands still
        assertEquals(Blocks.AIR, level.getBlockState(new BlockPos(30, -60, 30)).getBlock());

        // A build started during a mine replaces the mine.
        h.run("/setblock 40 -60 40 oak_log", "/bot alpha mine oak_log 5").ticks(5);
        // Chat is cleared before asking status, so the match comes from the status reply.
        h.run("/bot alpha build tower 24 -60 20").ticks(5).clear().run("/bot alpha status");
        assertTrue(h.said("doing §fbuilding tower"));
    }
}
