// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties (plain; nutrition and saturation of a food).
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
