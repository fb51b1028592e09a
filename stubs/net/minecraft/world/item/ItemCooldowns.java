// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns (plain; members the mod calls).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Items that may not be used for a while (a shield knocked out by an axe), counted in ticks. */
public class ItemCooldowns {
    private final Map<Item, Integer> until = new HashMap<>();
    private int tickCount;

    /**
     * Unlike Minecraft, there is no addCooldown, so nothing goes on cooldown.
     */
    public boolean isOnCooldown(ItemStack stack) { return !stack.isEmpty() && until.getOrDefault(stack.getItem(), 0) > tickCount; }
    public void tick() { tickCount++; until.values().removeIf(t -> t <= tickCount); }
}
