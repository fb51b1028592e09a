// Stand-in for the type of Minecraft's Items.COPPER_CHEST in 1.21.11 (plain; its weathering stages).
package net.minecraft.world.item;

public record WeatheringCopperItems(Stages weathering) {
    /** One item per stage of weathering. */
    public record Stages(Item unaffected, Item exposed, Item weathered, Item oxidized) {
    }
}
