// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (plain; members the mod calls).
package net.minecraft.world.level.biome;

/** A biome value; only its registry key (through its holder) and temperature matter here. */
public class Biome {
    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    public float getBaseTemperature() { return temperature; }
}
