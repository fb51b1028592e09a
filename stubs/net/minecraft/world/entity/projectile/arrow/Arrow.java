// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.Arrow (plain; the bow's arrow).
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    /**
     * No potion effects or tipped colours here, unlike the game's arrow.
     */
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
}
