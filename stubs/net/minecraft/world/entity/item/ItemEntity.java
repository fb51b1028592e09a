// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity (plain; members the mod calls).
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A dropped stack: falls, and is picked up by a player touching it once the pickup delay is over. */
public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        super(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    @Override public Component getName() { return item.getHoverName(); }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0) pickupDelay--;
        Vec3 v = getDeltaMovement();
        if (isInWater()) setDeltaMovement(v.x * 0.99, v.y < 0.06 ? v.y + 5.0e-4 : v.y, v.z * 0.99);
        else setDeltaMovement(v.x, v.y - 0.04, v.z);
        move(getDeltaMovement());
        float f = onGround() ? 0.6f * 0.98f : 0.98f;
        v = getDeltaMovement();
        setDeltaMovement(v.x * f, v.y * 0.98, v.z * f);
        // Unlike Minecraft, dropped stacks never merge with nearby ones of the same item here.
        if (++age >= 6000) discard();
    }

    /** A player touching the item takes as much of it as fits. */
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || item.isEmpty() || isRemoved()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
