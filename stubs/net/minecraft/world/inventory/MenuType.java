// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (plain; a kind of menu and how to make one).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>((id, inv) -> new ChestMenu(MenuType.GENERIC_9x5, id, inv, 5));
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows);
    public static final MenuType<CraftingMenu> CRAFTING = new MenuType<>(CraftingMenu::new);
    public static final MenuType<FurnaceMenu> FURNACE = new MenuType<>(FurnaceMenu::new);

    /** Makes the client-side copy of a menu of this type. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        // requiredFeatures is ignored here; the game keeps it to check the menu against the
        // enabled feature flags.
        this(constructor);
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }
}
