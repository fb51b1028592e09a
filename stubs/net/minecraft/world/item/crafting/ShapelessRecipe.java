// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe (plain; ingredients anywhere in the grid).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<Ingredient> left = new ArrayList<>(ingredients);
        for (ItemStack s : input.items()) {
            if (s.isEmpty()) continue;
            Ingredient hit = null;
            // This matching is greedy, with no backtracking, so with overlapping ingredients a
            // grid that Minecraft accepts can fail here.
            for (Ingredient i : left) if (i.test(s)) { hit = i; break; }
            if (hit == null) return false;
            left.remove(hit);
        }
        return left.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public PlacementInfo placementInfo() {
        return new PlacementInfo(ingredients);
    }
}
