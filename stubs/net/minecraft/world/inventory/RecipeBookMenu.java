// Stand-in for Minecraft's net.minecraft.world.inventory.RecipeBookMenu (plain; a menu a recipe can be placed into).
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.crafting.RecipeHolder;

public abstract class RecipeBookMenu extends AbstractContainerMenu {
    /** NOTHING: the recipe was placed. PLACE_GHOST_RECIPE: it could not be (a client would show a ghost). */
    public enum PostPlaceAction {
        NOTHING,
        PLACE_GHOST_RECIPE
    }

    protected RecipeBookMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    public abstract PostPlaceAction handlePlacement(boolean useMaxItems, boolean isCreative, RecipeHolder<?> recipe,
                                                    ServerLevel level, Inventory inventory);

    public abstract void fillCraftSlotsStackedContents(StackedItemContents contents);
}
