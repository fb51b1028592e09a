// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf (plain; members the mod calls).
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
