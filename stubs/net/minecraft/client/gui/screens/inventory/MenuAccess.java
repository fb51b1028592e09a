// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.MenuAccess (plain; members the mod calls).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * This stub lacks the getMenu() method of Minecraft's MenuAccess.
 */
public interface MenuAccess<T extends AbstractContainerMenu> {
}
