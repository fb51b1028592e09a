// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (plain; members the mod calls).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the common damage sources. */
public class DamageSources {
    /**
     * Every source here is built from a bare msgId string, while the game's sources wrap
     * registered damage types.
     */
    public DamageSource genericKill() { return new DamageSource("genericKill"); }

    public DamageSource flyIntoWall() { return new DamageSource("flyIntoWall"); }

    public DamageSource fall() { return new DamageSource("fall"); }

    public DamageSource inWall() { return new DamageSource("inWall"); }

    public DamageSource drown() { return new DamageSource("drown"); }

    public DamageSource lava() { return new DamageSource("lava"); }

    public DamageSource onFire() { return new DamageSource("onFire"); }

    public DamageSource starve() { return new DamageSource("starve"); }

    public DamageSource fellOutOfWorld() { return new DamageSource("outOfWorld"); }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource("mob", mob); }

    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }

    public DamageSource arrow(Entity arrow, Entity owner) { return new DamageSource("arrow", arrow, owner); }

    public DamageSource explosion(Entity source, Entity attacker) { return new DamageSource("explosion", source, attacker); }
}
