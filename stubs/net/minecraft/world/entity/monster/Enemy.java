// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy (plain; marks hostile mobs).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
