// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Zombie (plain; members the mod calls).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Zombie extends Monster {
    /**
     * Never burns in daylight, unlike Minecraft's zombie.
     */
    public Zombie(EntityType<? extends Zombie> type, Level level) { super(type, level); }
}
