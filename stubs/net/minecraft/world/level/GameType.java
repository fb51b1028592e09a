// Stand-in for Minecraft's net.minecraft.world.level.GameType (plain; members the mod calls).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;

    /**
     * The name is ignored here; Minecraft's GameType keeps it.
     */
    GameType(int id, String name) {
        this.id = id;
    }

    public int getId() { return id; }

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }
}
