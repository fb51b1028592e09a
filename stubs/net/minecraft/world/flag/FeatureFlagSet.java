// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet (plain; members the mod calls).
package net.minecraft.world.flag;

/** The experimental features a registry entry needs; only the vanilla set exists here. */
public final class FeatureFlagSet {
    /**
     * Holds no flags here; the game's set stores its flags as a bit mask.
     */
    FeatureFlagSet() {}
}
