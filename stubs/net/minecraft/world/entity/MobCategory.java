// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory (plain; members the mod calls).
package net.minecraft.world.entity;

public enum MobCategory {
    /**
     * Lacks Minecraft's AXOLOTLS and UNDERGROUND_WATER_CREATURE.
     */
    MONSTER, CREATURE, AMBIENT, WATER_CREATURE, WATER_AMBIENT, MISC
}
