// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens (plain; members the mod calls).
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The client's screen factory for each menu type. */
public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        // A second registration for a type replaces the first here, while Minecraft throws on a
        // duplicate registration.
        SCREENS.put(type, factory);
    }

    /**
     * Opens the screen for a menu of that type on the client: the client's own copy of the menu
     * is made from the type, then the registered screen over it. Without a registered screen
     * nothing opens and null is returned.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Screen create(MenuType<T> type, Minecraft minecraft, int containerId,
            Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // A type with no registered screen returns null here without logging. Minecraft's create
        // returns nothing and logs a warning.
        if (factory == null || minecraft.player == null) return null;
        Inventory inventory = minecraft.player.getInventory();
        Screen screen = factory.create(type.create(containerId, inventory), inventory, title);
        minecraft.setScreen(screen);
        return screen;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
