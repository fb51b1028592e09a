// Stand-in for Minecraft's net.minecraft.world.phys.Vec2 (plain; members the mod calls).
package net.minecraft.world.phys;

/** Two floats; for a rotation x is the pitch and y the yaw. */
public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
