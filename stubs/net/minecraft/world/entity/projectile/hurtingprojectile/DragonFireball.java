// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball (plain; members the mod calls).
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/** The ender dragon's fireball: flies straight and vanishes when it hits something. */
public class DragonFireball extends Projectile {
    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) { super(type, level); }

    /**
     * On a hit it only vanishes here; the game's fireball leaves a cloud of dragon's breath.
     */
    @Override protected double gravity() { return 0.0; }
}
