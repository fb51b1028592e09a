// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (plain; members the mod calls).
package net.minecraft.world.level.biome;

/** A biome value; only its registry key (through its holder) matters here. */
public class Biome {
    /**
     * The temperature argument is dropped here, while Minecraft's biomes keep their climate
     * settings.
     */
    public Biome(float temperature) {
    }
}
