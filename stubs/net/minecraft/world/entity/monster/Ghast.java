// Stand-in for Minecraft's net.minecraft.world.entity.monster.Ghast (plain; members the mod calls).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Mob;

public class Ghast extends Mob implements Enemy {
    /**
     * Shoots no fireballs, unlike Minecraft's ghast.
     */
    public Ghast(EntityType<? extends Ghast> type, Level level) { super(type, level); }
}
