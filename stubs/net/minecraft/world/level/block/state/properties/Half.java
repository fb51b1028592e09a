// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Half (plain; members the mod calls).
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
