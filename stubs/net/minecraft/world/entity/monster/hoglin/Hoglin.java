// Stand-in for Minecraft's net.minecraft.world.entity.monster.hoglin.Hoglin (plain; members the mod calls).
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public class Hoglin extends Monster {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) { super(type, level); }
}
