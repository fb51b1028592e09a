// Stand-in for Minecraft's net.minecraft.world.item.component.Weapon (plain; marks a melee weapon).
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack) {
}
