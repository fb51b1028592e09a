// Stand-in for the type of Minecraft's Items.CARPET in 1.21.11 (plain; the colour the mod uses).
package net.minecraft.world.item;

public record ColoredItems(Item white) {
}
