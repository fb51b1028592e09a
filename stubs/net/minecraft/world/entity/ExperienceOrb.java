// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb (plain; drifts to the nearest player, repairs Mending gear).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        setDeltaMovement((Math.random() * 0.2 - 0.1) * 2, Math.random() * 0.2 * 2, (Math.random() * 0.2 - 0.1) * 2);
        this.value = value;
    }

    /** Spawns orbs worth the amount in total (split in pieces of up to 7). */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            // Pieces here are at most 7 each and are never merged, whereas Minecraft splits the
            // amount into its fixed orb sizes and merges a new orb into a matching one nearby.
            int v = Math.min(amount, 7);
            amount -= v;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v));
        }
    }

    @Override
    public void tick() {
        super.tick();
        Player near = null;
        double best = 64;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(getX(), getY() + 0.5, getZ());
            if (p.isAlive() && !p.isSpectator() && d < best) { best = d; near = p; }
        }
        Vec3 v = getDeltaMovement().add(0, -0.03, 0);
        if (near != null) {
            Vec3 to = new Vec3(near.getX() - getX(), near.getY() + near.getEyeHeight() / 2 - getY(), near.getZ() - getZ());
            double pull = 1 - to.length() / 8;
            if (pull > 0) v = v.add(to.normalize().scale(pull * pull * 0.1));
        }
        setDeltaMovement(v);
        move(getDeltaMovement());
        // Ground friction is fixed at the usual block's 0.6 here, whereas Minecraft reads the
        // friction of the block below, so orbs slide further on ice.
        float f = onGround() ? 0.6f * 0.98f : 0.98f;
        v = getDeltaMovement();
        setDeltaMovement(v.x * f, v.y * 0.98, v.z * f);
        if (near != null && near.getBoundingBox().inflate(0.5).intersects(getBoundingBox())) playerTouch(near);
        if (tickCount >= 6000) discard();
    }

    /** Repairs a damaged Mending item held or worn (2 durability per point), the rest becomes experience. */
    public void playerTouch(Player player) {
        if (isRemoved() || player.takeXpDelay > 0) return;
        player.takeXpDelay = 2;
        int left = value;
        var mending = level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.MENDING).orElse(null);
        if (mending != null) {
            List<ItemStack> damaged = new ArrayList<>();
            for (EquipmentSlot s : EquipmentSlot.values()) {
                ItemStack st = player.getItemBySlot(s);
                if (!st.isEmpty() && st.isDamaged() && EnchantmentHelper.getItemEnchantmentLevel(mending, st) > 0) damaged.add(st);
            }
            if (!damaged.isEmpty()) {
                ItemStack st = damaged.get((int) (Math.random() * damaged.size()));
                int repair = Math.min(left * 2, st.getDamageValue());
                st.setDamageValue(st.getDamageValue() - repair);
                left -= (repair + 1) / 2;
            }
        }
        if (left > 0) player.giveExperiencePoints(left);
        discard();
    }
}
