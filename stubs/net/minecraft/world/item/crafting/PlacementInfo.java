// Stand-in for Minecraft's net.minecraft.world.item.crafting.PlacementInfo (plain; a recipe's ingredients in grid order).
package net.minecraft.world.item.crafting;

import java.util.List;

public record PlacementInfo(List<Ingredient> ingredients) {
}
