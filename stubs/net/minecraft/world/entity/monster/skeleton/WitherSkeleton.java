// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.WitherSkeleton (plain; members the mod calls).
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WitherSkeleton extends AbstractSkeleton {
    /**
     * Its hits give no Wither effect, unlike Minecraft's.
     */
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) { super(type, level); }
}
