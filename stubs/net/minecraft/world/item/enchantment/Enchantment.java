// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment (plain; an enchantment kind and its top level).
package net.minecraft.world.item.enchantment;

public record Enchantment(String name, int maxLevel) {
}
