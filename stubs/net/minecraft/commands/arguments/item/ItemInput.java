// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemInput (plain; members the mod calls).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/** An item read from a command, with the damage and enchantments given in its components. */
public class ItemInput {
    private final Holder<Item> item;
    private final Integer damage;
    private final Map<Holder<Enchantment>, Integer> enchantments;

    public ItemInput(Holder<Item> item, Integer damage, Map<Holder<Enchantment>, Integer> enchantments) {
        this.item = item;
        this.damage = damage;
        this.enchantments = enchantments;
    }

    public Holder<Item> item() { return item; }

    public Item getItem() { return item.value(); }

    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (!allowOversizedStacks && count > stack.getMaxStackSize()) {
            throw new CommandSyntaxException("Can't give more than " + stack.getMaxStackSize() + " of "
                    + BuiltInRegistries.ITEM.getKey(getItem()));
        }
        // Only the damage and enchantments are applied in this stub, unlike Minecraft's ItemInput,
        // which applies its whole component patch to the new stack.
        if (damage != null) stack.set(DataComponents.DAMAGE, damage);
        for (Map.Entry<Holder<Enchantment>, Integer> e : enchantments.entrySet()) stack.enchant(e.getKey(), e.getValue());
        return stack;
    }
}
