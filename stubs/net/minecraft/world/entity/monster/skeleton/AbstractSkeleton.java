// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton (plain; members the mod calls).
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.monster.Monster;

public abstract class AbstractSkeleton extends Monster {
    /**
     * Shoots no arrows here, unlike Minecraft's skeletons.
     */
    public AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) { super(type, level); }
}
