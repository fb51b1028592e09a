// Stand-in for Minecraft's net.minecraft.world.inventory.PlayerEnderChestContainer (plain; a player's 27 ender chest slots).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }
}
