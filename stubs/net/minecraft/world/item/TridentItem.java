// Stand-in for Minecraft's net.minecraft.world.item.TridentItem (plain; held in use, thrown on release via the release hook).
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties.usable(72000));
    }
}
