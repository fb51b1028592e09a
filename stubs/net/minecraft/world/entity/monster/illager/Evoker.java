// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Evoker (plain; members the mod calls).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Evoker extends Monster {
    /**
     * Summons no fangs or vexes, unlike Minecraft's evoker.
     */
    public Evoker(EntityType<? extends Evoker> type, Level level) { super(type, level); }
}
