// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager (plain; the vanilla recipes the stand-in knows).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Holds a handful of vanilla crafting recipes: planks, sticks, table, pickaxes, chest, furnace, torch, diamond block. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        // Each ingredient here is a single item, where vanilla recipes take tags, so birch planks
        // make no sticks and blackstone makes no furnace.
        Ingredient planks = Ingredient.of(Items.OAK_PLANKS);
        Ingredient stick = Ingredient.of(Items.STICK);
        Ingredient stone = Ingredient.of(Items.COBBLESTONE);
        add("oak_planks", new ShapelessRecipe(new ItemStack(Items.OAK_PLANKS, 4), List.of(Ingredient.of(Items.OAK_LOG))));
        add("stick", ShapedRecipe.of(new String[] {"#", "#"}, Map.of('#', planks), new ItemStack(Items.STICK, 4)));
        add("crafting_table", ShapedRecipe.of(new String[] {"##", "##"}, Map.of('#', planks),
                new ItemStack(Items.CRAFTING_TABLE)));
        add("wooden_pickaxe", ShapedRecipe.of(new String[] {"###", " | ", " | "}, Map.of('#', planks, '|', stick),
                new ItemStack(Items.WOODEN_PICKAXE)));
        add("stone_pickaxe", ShapedRecipe.of(new String[] {"###", " | ", " | "}, Map.of('#', stone, '|', stick),
                new ItemStack(Items.STONE_PICKAXE)));
        add("chest", ShapedRecipe.of(new String[] {"###", "# #", "###"}, Map.of('#', planks), new ItemStack(Items.CHEST)));
        add("furnace", ShapedRecipe.of(new String[] {"###", "# #", "###"}, Map.of('#', stone),
                new ItemStack(Items.FURNACE)));
        add("torch", ShapedRecipe.of(new String[] {"c", "|"}, Map.of('c', Ingredient.of(Items.COAL, Items.CHARCOAL),
                '|', stick), new ItemStack(Items.TORCH, 4)));
        add("diamond_block", ShapedRecipe.of(new String[] {"###", "###", "###"}, Map.of('#', Ingredient.of(Items.DIAMOND)),
                new ItemStack(Blocks.DIAMOND_BLOCK)));
    }

    private void add(String id, CraftingRecipe recipe) {
        recipes.add(new RecipeHolder<>(Identifier.withDefaultNamespace(id), recipe));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableList(recipes);
    }

    /** The first crafting recipe that matches the grid. */
    @SuppressWarnings("unchecked")
    public Optional<RecipeHolder<CraftingRecipe>> getRecipeFor(CraftingInput input, Level level) {
        // Only the nine recipes built above are searched, the first match in that order winning,
        // and there is no recipe type argument. Minecraft's getRecipeFor takes a RecipeType and
        // searches data-pack recipes.
        for (RecipeHolder<?> r : recipes) {
            if (r.value() instanceof CraftingRecipe c && c.matches(input, level)) {
                return Optional.of((RecipeHolder<CraftingRecipe>) r);
            }
        }
        return Optional.empty();
    }
}
