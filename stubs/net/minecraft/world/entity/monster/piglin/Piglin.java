// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.Piglin (plain; members the mod calls).
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Piglin extends Monster {
    /**
     * Barters nothing for gold, unlike Minecraft's piglin.
     */
    public Piglin(EntityType<? extends Piglin> type, Level level) { super(type, level); }
}
