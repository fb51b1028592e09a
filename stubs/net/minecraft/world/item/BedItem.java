// Stand-in for Minecraft's net.minecraft.world.item.BedItem (plain; the item of a bed block).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/**
 * Places a single block, unlike the game's two-block bed.
 */
public class BedItem extends BlockItem {
    public BedItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
