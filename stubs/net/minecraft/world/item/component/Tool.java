// Stand-in for Minecraft's net.minecraft.world.item.component.Tool (plain; which blocks a tool mines fast and correctly).
package net.minecraft.world.item.component;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tool: the block tag it is made for ("mineable/pickaxe", ...), its speed on those blocks and its
 * tier (wood/gold 0, stone 1, iron 2, diamond 3, netherite 4). A block tagged "needs_iron_tool"
 * drops only for tier 2 and up, and so on. Swords and shears cut cobwebs (and shears leaves, wool).
 */
public record Tool(String kind, float speed, int tier) {
    /** The tag of blocks this kind of tool is made for, e.g. "mineable/pickaxe"; null for swords and shears. */
    public TagKey<Block> mineable() {
        return switch (kind) {
            case "pickaxe" -> BlockTags.MINEABLE_WITH_PICKAXE;
            case "axe" -> BlockTags.MINEABLE_WITH_AXE;
            case "shovel" -> BlockTags.MINEABLE_WITH_SHOVEL;
            case "hoe" -> BlockTags.MINEABLE_WITH_HOE;
            default -> null;
        };
    }

    public float getMiningSpeed(BlockState state) {
        TagKey<Block> tag = mineable();
        if (tag != null && state.is(tag)) return speed;
        // Shears here mine leaves and white wool at 1.5, and swords speed up only on cobwebs. In
        // Minecraft, shears mine leaves at 15 and any wool at 5, and swords mine sword-efficient
        // blocks at 1.5.
        if (cutsSoft(state)) return state.is(Blocks.COBWEB) ? 15.0F : 1.5F;
        return 1.0F;
    }

    public boolean isCorrectForDrops(BlockState state) {
        TagKey<Block> tag = mineable();
        if (tag != null && state.is(tag)) {
            int needed = state.is(BlockTags.NEEDS_DIAMOND_TOOL) ? 3
                    : state.is(BlockTags.NEEDS_IRON_TOOL) ? 2 : state.is(BlockTags.NEEDS_STONE_TOOL) ? 1 : 0;
            return tier >= needed;
        }
        return cutsSoft(state) && state.is(Blocks.COBWEB);
    }

    private boolean cutsSoft(BlockState state) {
        if (kind.equals("sword")) return state.is(Blocks.COBWEB);
        if (kind.equals("shears")) return state.is(Blocks.COBWEB) || state.is(BlockTags.LEAVES)
                || state.is(Blocks.WHITE_WOOL);
        return false;
    }
}
