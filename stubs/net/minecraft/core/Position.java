// Stand-in for Minecraft's net.minecraft.core.Position (plain; members the mod calls).
package net.minecraft.core;

/** A point with double coordinates. */
public interface Position {
    double x();

    double y();

    double z();
}
