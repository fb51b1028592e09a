// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.Slime (plain; members the mod calls).
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public class Slime extends Mob implements Enemy {
    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }

    /**
     * Always 2 here; Minecraft's slimes come in several sizes.
     */
    private int size = 2;

    public int getSize() { return size; }
}
