// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook (plain; cast, bob, bite, reel).
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The rod's bobber. Flies along the caster's look and falls; once it floats in water a fish bites after a
 * few hundred ticks (varying), shown by the hook dipping under. Reeling in while it bites hands over a cod.
 */
public class FishingHook extends Projectile {
    private static final java.util.Random RANDOM = new java.util.Random();
    private int timeUntilBite, nibble;

    public FishingHook(Player owner, Level level) {
        super(EntityTypes.FISHING_BOBBER, level);
        setOwner(owner);
        Vec3 look = owner.getLookAngle();
        setPos(owner.getX() + look.x * 0.3, owner.getEyeY() - 0.1, owner.getZ() + look.z * 0.3);
        setDeltaMovement(look.scale(0.9).add(0, 0.15, 0));
        owner.fishing = this;
    }

    public Player getPlayerOwner() { return getOwner() instanceof Player p ? p : null; }

    @Override
    public void tick() {
        baseTick();
        Player owner = getPlayerOwner();
        if (owner == null || !owner.isAlive() || owner.level() != level() || distanceToSqr(owner) > 1024
                || !(owner.getMainHandItem().is(Items.FISHING_ROD) || owner.getOffhandItem().is(Items.FISHING_ROD))) {
            discard();
            return;
        }
        Vec3 v = getDeltaMovement();
        if (isInWater()) {
            // float up to the surface of the water block
            BlockPos p = blockPosition();
            double surface = p.getY() + (level().getFluidState(p.above()).is(FluidTags.WATER) ? 1.0 : 0.89);
            v = new Vec3(v.x * 0.9, v.y * 0.8 + (surface - getY()) * 0.08, v.z * 0.9);
            tickFishing();
            if (nibble > 0 && nibble % 10 == 0) v = v.add(0, -0.2, 0); // the dip a watcher sees
        } else {
            v = v.scale(0.92).add(0, -0.03, 0);
            timeUntilBite = 0;
            nibble = 0;
        }
        setDeltaMovement(v);
        move(v);
    }

    private void tickFishing() {
        if (nibble > 0) {
            if (--nibble == 0) timeUntilBite = 0;
            return;
        }
        if (timeUntilBite <= 0) {
            // The wait ignores the rod's lure enchantment, which in the game shortens it.
            timeUntilBite = 120 + RANDOM.nextInt(360);
            return;
        }
        if (--timeUntilBite == 0) nibble = 20 + RANDOM.nextInt(20);
    }

    /** Reels in: a cod and some experience when a fish bites. Returns the durability the rod loses. */
    public int retrieve(ItemStack rod) {
        Player owner = getPlayerOwner();
        int damage = 0;
        if (owner != null && nibble > 0 && level() instanceof ServerLevel sl) {
            // Always one cod put straight into the inventory here; the game rolls the fishing loot
            // table (fish, treasure or junk) and flings the catch toward the player.
            ItemStack fish = new ItemStack(Items.COD);
            if (!owner.getInventory().add(fish)) owner.drop(fish, false);
            ExperienceOrb.award(sl, owner.position(), 1 + RANDOM.nextInt(6));
            damage = 1;
        } else if (onGround()) {
            damage = 2;
        }
        discard();
        return damage;
    }

    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        Player owner = getPlayerOwner();
        if (owner != null && owner.fishing == this) owner.fishing = null;
    }

    /**
     * Hitting a living entity only stops the hook here; the game hooks the entity, and reeling in
     * then pulls it toward the player.
     */
    @Override protected void onHitEntity(ServerLevel level, LivingEntity target) { setDeltaMovement(0, 0, 0); }
    @Override protected void onHitBlock(ServerLevel level) { }
}
