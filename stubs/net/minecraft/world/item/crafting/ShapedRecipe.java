// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe (plain; a fixed pattern, mirrored too).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    /** Row by row; empty for a blank cell. */
    private final List<Optional<Ingredient>> cells;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Optional<Ingredient>> cells, ItemStack result) {
        this.width = width;
        this.height = height;
        this.cells = cells;
        this.result = result;
    }

    /** From pattern rows, e.g. {"###", " | ", " | "}, and the key of each symbol (space is blank). */
    public static ShapedRecipe of(String[] pattern, Map<Character, Ingredient> key, ItemStack result) {
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : pattern) {
            for (char c : row.toCharArray()) cells.add(c == ' ' ? Optional.empty() : Optional.of(key.get(c)));
        }
        // Blank edge rows and columns are kept in this stub, unlike Minecraft, which trims them
        // from the pattern; because CraftingInput.of trims the grid, a pattern such as {" # "}
        // (width 3) never matches its one-wide input.
        return new ShapedRecipe(pattern[0].length(), pattern.length, cells, result);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Optional<Ingredient>> getIngredients() {
        return cells;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = cells.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack s = input.getItem(x, y);
                if (cell.isEmpty() ? !s.isEmpty() : !cell.get().test(s)) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public PlacementInfo placementInfo() {
        List<Ingredient> list = new ArrayList<>();
        for (Optional<Ingredient> c : cells) c.ifPresent(list::add);
        return new PlacementInfo(list);
    }
}
