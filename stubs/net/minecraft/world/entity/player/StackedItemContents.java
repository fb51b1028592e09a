// Stand-in for Minecraft's net.minecraft.world.entity.player.StackedItemContents (plain; counts items to test recipes).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;

public class StackedItemContents {
    /** Receives the item chosen for each ingredient, in ingredient order. */
    public interface Output {
        void accept(Item item);
    }

    private final Map<Item, Integer> amounts = new LinkedHashMap<>();

    /** Counts a stack unless it is damaged, enchanted or renamed (those are never used up by crafting). */
    public void accountSimpleStack(ItemStack stack) {
        if (stack.isEmpty() || stack.isDamaged() || stack.isEnchanted() || stack.has(DataComponents.CUSTOM_NAME)) return;
        accountStack(stack);
    }

    public void accountStack(ItemStack stack) {
        if (!stack.isEmpty()) amounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
    }

    public boolean canCraft(CraftingRecipe recipe, Output output) {
        return canCraft(recipe.placementInfo(), 1, output);
    }

    /** Whether every ingredient can get its own items, times over; output then gets the choice. */
    public boolean canCraft(PlacementInfo info, int times, Output output) {
        List<Ingredient> ings = info.ingredients();
        Item[] chosen = new Item[ings.size()];
        if (!assign(ings, 0, times, new LinkedHashMap<>(amounts), chosen)) return false;
        if (output != null) for (Item i : chosen) output.accept(i);
        return true;
    }

    /** How many crafts the counted items allow, up to max. */
    public int getBiggestCraftableStack(CraftingRecipe recipe, int max, Output output) {
        int best = 0;
        while (best < max && canCraft(recipe.placementInfo(), best + 1, null)) best++;
        if (best > 0 && output != null) canCraft(recipe.placementInfo(), best, output);
        return best;
    }

    // Small backtracking search: each ingredient takes `times` of one item it accepts.
    private static boolean assign(List<Ingredient> ings, int k, int times, Map<Item, Integer> left, Item[] chosen) {
        if (k == ings.size()) return true;
        List<Item> candidates = new ArrayList<>(left.keySet());
        for (Item item : candidates) {
            int have = left.get(item);
            if (have < times || !ings.get(k).acceptsItem(item)) continue;
            left.put(item, have - times);
            chosen[k] = item;
            if (assign(ings, k + 1, times, left, chosen)) return true;
            left.put(item, have);
        }
        return false;
    }
}
