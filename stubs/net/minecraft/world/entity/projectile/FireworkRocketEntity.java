// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FireworkRocketEntity (plain; flies up, or boosts a glider).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A rocket. Attached to a gliding entity it pushes it along its look for its lifetime (about 1-1.5 s). */
public class FireworkRocketEntity extends Projectile {
    private LivingEntity attachedTo;
    private int lifetime;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }

    public FireworkRocketEntity(Level level, ItemStack stack, LivingEntity attachedTo) {
        super(EntityTypes.FIREWORK_ROCKET, level);
        this.attachedTo = attachedTo;
        setOwner(attachedTo);
        setPos(attachedTo.getX(), attachedTo.getY(), attachedTo.getZ());
        // The stack is ignored here, so its flight duration adds nothing; the game adds ten ticks
        // per level of flight duration.
        lifetime = 20 + (int) (Math.random() * 6) + (int) (Math.random() * 7);
    }

    @Override protected double gravity() { return 0.0; }

    @Override
    public void tick() {
        if (attachedTo != null) {
            baseTick();
            if (attachedTo.isFallFlying()) {
                Vec3 look = attachedTo.getLookAngle();
                Vec3 v = attachedTo.getDeltaMovement();
                attachedTo.setDeltaMovement(v.add(look.x * 0.1 + (look.x * 1.5 - v.x) * 0.5,
                        look.y * 0.1 + (look.y * 1.5 - v.y) * 0.5, look.z * 0.1 + (look.z * 1.5 - v.z) * 0.5));
            }
            setPos(attachedTo.getX(), attachedTo.getY(), attachedTo.getZ());
        } else {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 1.15, v.y + 0.04, v.z * 1.15);
            super.tick();
        }
        // Only vanishes here; the game's rocket explodes, and one with firework stars also hurts
        // entities nearby.
        if (tickCount > lifetime) discard();
    }
}
