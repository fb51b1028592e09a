// Stand-in for Minecraft's net.minecraft.world.level.ItemLike (plain; members the mod calls).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Anything that stands for an item: an item itself or a block with an item form. */
public interface ItemLike {
    Item asItem();
}
