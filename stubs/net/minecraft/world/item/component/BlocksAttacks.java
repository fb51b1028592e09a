// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks (plain; an item that blocks, e.g. a shield).
package net.minecraft.world.item.component;

public record BlocksAttacks(float blockDelaySeconds) {
    public int blockDelayTicks() {
        return Math.round(blockDelaySeconds * 20.0F);
    }
}
