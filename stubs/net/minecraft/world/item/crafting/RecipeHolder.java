// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeHolder (plain; a recipe with its id).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.Identifier;

/**
 * The id is a bare Identifier here, while Minecraft's RecipeHolder keys its recipe by a
 * ResourceKey.
 */
public record RecipeHolder<T>(Identifier id, T value) {
}
