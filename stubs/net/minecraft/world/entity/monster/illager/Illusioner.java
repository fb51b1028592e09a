// Stand-in for Minecraft's net.minecraft.world.entity.monster.illager.Illusioner (plain; members the mod calls).
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Illusioner extends Monster {
    /**
     * Casts no spells here, unlike Minecraft's illusioner.
     */
    public Illusioner(EntityType<? extends Illusioner> type, Level level) { super(type, level); }
}
