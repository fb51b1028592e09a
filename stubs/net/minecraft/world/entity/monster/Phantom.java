// Stand-in for Minecraft's net.minecraft.world.entity.monster.Phantom (plain; members the mod calls).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Mob;

public class Phantom extends Mob implements Enemy {
    /**
     * Never swoops at players, unlike Minecraft's phantom.
     */
    public Phantom(EntityType<? extends Phantom> type, Level level) { super(type, level); }
}
