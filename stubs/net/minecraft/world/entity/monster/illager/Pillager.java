// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Pillager (plain; members the mod calls).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Pillager extends Monster {
    /**
     * Fires no crossbow here, unlike Minecraft's pillager.
     */
    public Pillager(EntityType<? extends Pillager> type, Level level) { super(type, level); }
}
