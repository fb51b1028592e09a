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
        CompoundTag position = new CompoundTag(), size = new CompoundTag();
        for (String axis : new String[] {"x", "y", "z"}) position.putInt(axis, 0);
        size.putInt("x", 2);
        size.putInt("y", 2);
        size.putInt("z", 1);
        ListTag palette = new ListTag();
        for (String name : new String[] {"minecraft:air", low, high}) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Name", name);
            palette.add(entry);
        }
        CompoundTag region = new CompoundTag();
        region.put("Position", position);
        region.put("Size", size);
        region.put("BlockStatePalette", palette);
        region.putLongArray("BlockStates", new long[] {1 | 1 << 2 | 2 << 4 | 2 << 6}); // 2 bits an entry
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
        h.run("/setblock 10 -60 10 chest", "/bot alpha storage build 10 -60 10 5", "/bot alpha build");
        assertTrue(h.said("  hut.litematic"));
        Container chest = (Container) level.getBlockEntity(new BlockPos(10, -60, 10));
        chest.setItem(0, new ItemStack(Items.STONE, 2));
        chest.setItem(1, new ItemStack(Items.COBBLESTONE, 2));
        h.run("/bot alpha build hut 20 -60 20").ticks(800);
        assertTrue(h.said("Build complete!"));
        for (int x = 20; x <= 21; x++) {
            assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(x, -60, 20)).getBlock());
            assertEquals(Blocks.COBBLESTONE, level.getBlockState(new BlockPos(x, -59, 20)).getBlock());
        }
    }

    @Test
    void buildsAFileOnlyTheClientHasRefusesAMissingOneAndStops() throws Exception {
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
        h.run("/bot alpha build tower 30 -60 30").ticks(3).run("/bot alpha build stop").ticks(400);
        assertTrue(h.said("Build cancelled for 'alpha'"));
        assertEquals(Blocks.AIR, level.getBlockState(new BlockPos(30, -60, 30)).getBlock());
    }
}
