// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient (plain; the items a recipe cell accepts).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    /**
     * Any item list makes an Ingredient in this stub, even an empty one, unlike Minecraft, which
     * throws for an empty list or one holding air.
     */
    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>();
        for (ItemLike i : items) list.add(i.asItem());
        return new Ingredient(List.copyOf(list));
    }

    /** The accepted items, in order. */
    public Stream<Holder<Item>> items() {
        return items.stream().map(Item::builtInRegistryHolder);
    }

    public boolean acceptsItem(Item item) {
        return items.contains(item);
    }

    @Override
    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && items.contains(stack.getItem());
    }

    @Override
    public String toString() {
        return "Ingredient" + items;
    }
}
