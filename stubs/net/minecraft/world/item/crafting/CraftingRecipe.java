// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe (plain; a crafting-grid recipe).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface CraftingRecipe {
    boolean matches(CraftingInput input, Level level);

    /** The result for this input (these recipes give their result whatever the input). */
    ItemStack assemble(CraftingInput input);

    /** The non-empty cells' ingredients in grid order. */
    PlacementInfo placementInfo();
}
