/*
 * Reads a .litematic schematic (compressed NBT) into a flat list of non-air blocks with their
 * states, plus its dimensions and a count of each state. Both public entry points end in the
 * private load. That method walks every region under Regions and lets parseRegion append blocks
 * and widen one shared bounds array. It then shifts all blocks so the combined minimum corner sits
 * at (0,0,0) and sorts them into layer order. parseRegion decodes each region's palette through
 * parseBlockState and applyProperty, then unpacks the tightly bit-packed palette indexes into
 * positions.
 */
package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class LitematicReader {

    /**
     * One placed block; after load, pos is relative to the schematic's minimum corner rather than
     * to the region positions stored in the file.
     */
    public record SchematicBlock(BlockPos pos, BlockState state) {}

    /**
     * Result of a load; blocks and materials are exposed only through read-only wrappers.
     */
    public static class Schematic {
        public final String name;
        public final List<SchematicBlock> blocks;
        public final Map<BlockState, Integer> materials;
        /**
         * Extent of the combined inclusive bounds of all regions with a nonzero size, empty space
         * included, not just of the placed blocks; all zero when nothing was parsed.
         */
        public final int widthX, heightY, lengthZ;
        /** Minimum corner of the combined region bounds before the blocks were shifted to (0,0,0). */
        public final int originX, originY, originZ;

        Schematic(String name, List<SchematicBlock> blocks, int w, int h, int l, int ox, int oy, int oz) {
            this.name = name;
            this.blocks = Collections.unmodifiableList(blocks);
            Map<BlockState, Integer> mat = new LinkedHashMap<>();
            // Counts each distinct state; the LinkedHashMap keeps states in first-seen order,
            // which after load's sort means lowest layer first, and air never appears because
            // parseRegion drops it.
            for (SchematicBlock b : blocks) mat.merge(b.state(), 1, Integer::sum);
            this.materials = Collections.unmodifiableMap(mat);
            this.widthX = w; this.heightY = h; this.lengthZ = l;
            this.originX = ox; this.originY = oy; this.originZ = oz;
        }
    }

    /**
     * Writes the bytes to a temporary file so they go through the same path-based reader, but with
     * the default NBT size quota instead of the unlimited one; the finally block deletes the file
     * whether parsing succeeds or throws.
     */
    public static Schematic loadBytes(byte[] bytes, String name) throws IOException {
        Path tmp = Files.createTempFile("bcb_schem_", ".litematic");
        try {
            Files.write(tmp, bytes);
            return load(tmp, name, NbtAccounter.defaultQuota());
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /**
     * Reads a file from disk with no NBT size limit.
     */
    public static Schematic load(Path path, String name) throws IOException {
        return load(path, name, NbtAccounter.unlimitedHeap());
    }

    private static Schematic load(Path path, String name, NbtAccounter accounter) throws IOException {
        CompoundTag root = NbtIo.readCompressed(path, accounter);
        CompoundTag regions = root.getCompound("Regions").orElse(new CompoundTag());
        List<SchematicBlock> all = new ArrayList<>();
        // Shared accumulator filled by parseRegion: indexes 0 to 2 hold the running minimum X, Y,
        // Z and 3 to 5 the running maximum; the sentinels make the first region's corners always
        // win.
        int[] bounds = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                        Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (String key : regions.keySet()) {
            CompoundTag region = regions.getCompound(key).orElse(new CompoundTag());
            parseRegion(region, all, bounds);
        }
        // Still MAX_VALUE means no region had a nonzero size, so no blocks were added and the
        // schematic has zero size and origin.
        if (bounds[0] == Integer.MAX_VALUE)
            return new Schematic(name, all, 0, 0, 0, 0, 0, 0);

        // Normalise: shift so minimum = (0, 0, 0).
        int minX = bounds[0], minY = bounds[1], minZ = bounds[2];
        // Skips the copy when the corner already sits at the origin.
        if (minX != 0 || minY != 0 || minZ != 0) {
            List<SchematicBlock> shifted = new ArrayList<>(all.size());
            for (SchematicBlock b : all)
                shifted.add(new SchematicBlock(b.pos().offset(-minX, -minY, -minZ), b.state()));
            all = shifted;
        }

        // Bounds are inclusive, hence the +1: a region spanning X 8 to 10 gives a width of 3.
        int w = bounds[3] - minX + 1;
        int h = bounds[4] - minY + 1;
        int l = bounds[5] - minZ + 1;
        // Sort: bottom→top (Y), then front→back (Z), then left→right (X).
        all.sort(Comparator.<SchematicBlock>comparingInt(b -> b.pos().getY())
                .thenComparingInt(b -> b.pos().getZ())
                .thenComparingInt(b -> b.pos().getX()));
        // The pre-shift minimum is kept as the origin so positions can be mapped back to the
        // file's coordinates.
        return new Schematic(name, all, w, h, l, minX, minY, minZ);
    }

    private static void parseRegion(CompoundTag r, List<SchematicBlock> out, int[] bounds) {
        CompoundTag posNbt  = r.getCompound("Position").orElse(new CompoundTag());
        CompoundTag sizeNbt = r.getCompound("Size").orElse(new CompoundTag());

        int offX = posNbt.getInt("x").orElse(0);
        int offY = posNbt.getInt("y").orElse(0);
        int offZ = posNbt.getInt("z").orElse(0);
        int sizeX = sizeNbt.getInt("x").orElse(0);
        int sizeY = sizeNbt.getInt("y").orElse(0);
        int sizeZ = sizeNbt.getInt("z").orElse(0);
        // A zero on any axis means an empty or missing region; returning here, before bounds are
        // touched, keeps it out of the schematic size.
        if (sizeX == 0 || sizeY == 0 || sizeZ == 0) return;

        int absX = Math.abs(sizeX), absY = Math.abs(sizeY), absZ = Math.abs(sizeZ);
        // Computed as long so large dimensions cannot overflow int; layer is the number of entries
        // in one Y slice.
        long volume = (long) absX * absY * absZ;
        long layer = (long) absX * absZ;

        // Negative sizes extend the region backwards from its position.
        int minXr = offX + (sizeX >= 0 ? 0 : sizeX + 1);
        // Example: position x 10 with size -3 gives a minimum of 10 + (-3 + 1) = 8, so the region
        // covers 8, 9 and 10; a positive size starts at the position itself.
        int minYr = offY + (sizeY >= 0 ? 0 : sizeY + 1);
        int minZr = offZ + (sizeZ >= 0 ? 0 : sizeZ + 1);
        // Widens the shared inclusive bounds with this region's two corners.
        bounds[0] = Math.min(bounds[0], minXr);
        bounds[3] = Math.max(bounds[3], minXr + absX - 1);
        bounds[1] = Math.min(bounds[1], minYr);
        bounds[4] = Math.max(bounds[4], minYr + absY - 1);
        bounds[2] = Math.min(bounds[2], minZr);
        bounds[5] = Math.max(bounds[5], minZr + absZ - 1);

        ListTag paletteNbt = r.getList("BlockStatePalette").orElse(new ListTag());
        // The array index equals the palette index stored in BlockStates; a non-compound entry
        // decodes as air through parseBlockState's default name.
        BlockState[] palette = new BlockState[paletteNbt.size()];
        for (int i = 0; i < paletteNbt.size(); i++) {
            CompoundTag entry = paletteNbt.get(i) instanceof CompoundTag c ? c : new CompoundTag();
            palette[i] = parseBlockState(entry);
        }

        long[] packed = r.getLongArray("BlockStates").orElse(new long[0]);
        // Without packed data the region still counts toward the bounds but adds no blocks.
        if (packed.length == 0) return;
        // Uses the bits needed for the largest palette index, never fewer than 2: a palette of 5
        // gives ceilLog2(5) = 3 bits and mask 0b111, while a palette of 2 gives 1 and is raised to
        // 2.
        int bitsPerEntry = Math.max(2, ceilLog2(paletteNbt.size()));
        long mask = (1L << bitsPerEntry) - 1;
        // Decodes at most the region volume and never more entries than the array can hold, so a
        // short array just yields fewer blocks.
        long entries = Math.min(volume, ((long) packed.length * 64L) / bitsPerEntry);

        // Entries are packed tightly and may span two longs.
        for (long i = 0; i < entries; i++) {
            long bitPos = i * bitsPerEntry;
            int longIdx = (int) (bitPos >> 6);
            int bitOff  = (int) (bitPos & 63);
            int paletteIdx;
            // Fast path when the whole entry lies inside one long.
            if (bitOff + bitsPerEntry <= 64) {
                paletteIdx = (int) ((packed[longIdx] >>> bitOff) & mask);
            } else {
                // Split entry: at 3 bits per entry, entry 21 starts at bit 63, so 1 bit comes from
                // the top of long 0 and 2 from the bottom of long 1, shifted up past that 1 bit
                // before masking.
                int bitsInFirst = 64 - bitOff;
                long lo = packed[longIdx] >>> bitOff;
                // A missing following long reads as zero bits.
                long hi = (longIdx + 1 < packed.length) ? packed[longIdx + 1] : 0;
                paletteIdx = (int) ((lo | (hi << bitsInFirst)) & mask);
            }
            // The mask can yield indexes past the palette, for example 3 with a 3-entry palette at
            // 2 bits; such entries are dropped.
            if (paletteIdx < 0 || paletteIdx >= palette.length) continue;
            BlockState state = palette[paletteIdx];
            // Skip air blocks
            if (state == null || state.isAir()) continue;

            // Entries run X fastest, then Z, then Y: with absX 4 and absZ 3, entry 17 gives lx 1,
            // lz 4 % 3 = 1 and ly 17 / 12 = 1.
            int lx = (int) (i % absX);
            int lz = (int) ((i / absX) % absZ);
            int ly = (int) (i / layer);
            out.add(new SchematicBlock(new BlockPos(minXr + lx, minYr + ly, minZr + lz), state));
        }
    }

    private static BlockState parseBlockState(CompoundTag nbt) {
        // A missing Name decodes as air, which parseRegion then skips.
        String blockName = nbt.getString("Name").orElse("minecraft:air");
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockName));
        if (block == null) return Blocks.AIR.defaultBlockState();

        BlockState state = block.defaultBlockState();
        if (nbt.contains("Properties")) {
            CompoundTag props = nbt.getCompound("Properties").orElse(new CompoundTag());
            for (String key : props.keySet()) {
                // Property keys the block does not define are ignored, so the state keeps its
                // default for them.
                Property<?> prop = block.getStateDefinition().getProperty(key);
                if (prop != null)
                    state = applyProperty(state, prop, props.getString(key).orElse(""));
            }
        }
        return state;
    }

    /**
     * The type parameter ties the parsed value to the property's own type so setValue type-checks;
     * a value the property cannot parse leaves the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state, Property<T> prop, String val) {
        return prop.getValue(val)
                .map(v -> (BlockState) state.setValue(prop, v))
                .orElse(state);
    }

    private static int ceilLog2(int n) {
        // Bits needed to hold indexes 0 to n-1: for n = 5, n - 1 = 4 has 29 leading zeros, giving
        // 3; zero or one entry needs no bits.
        if (n <= 1) return 0;
        return 32 - Integer.numberOfLeadingZeros(n - 1);
    }
}
