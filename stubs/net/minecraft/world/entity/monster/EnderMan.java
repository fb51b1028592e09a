// Stand-in for Minecraft's net.minecraft.world.entity.monster.EnderMan (plain; members the mod calls).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }

    /** Stared at and angry; here: angry while it has a target. */
    public boolean isCreepy() { return getTarget() != null; }
}
