// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities (plain; members the mod calls).
package net.minecraft.world.entity.player;

/** What the game mode allows: flight (creative), invulnerability, instant building. */
public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
    public boolean mayBuild = true;
    /**
     * No setters here, unlike Minecraft, so both stay fixed.
     */
    private float flyingSpeed = 0.05f, walkingSpeed = 0.1f;

    public float getFlyingSpeed() { return flyingSpeed; }
    public float getWalkingSpeed() { return walkingSpeed; }
}
