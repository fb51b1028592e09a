// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractCraftingMenu (plain; a crafting grid with its result slot).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * The grid (craftSlots) and the result (resultSlots). The result follows the grid: every change of
 * the grid looks the recipe up again. Taking the result uses up one item of each grid cell.
 */
public abstract class AbstractCraftingMenu extends RecipeBookMenu {
    private final int width;
    private final int height;
    protected final Container craftSlots;
    protected final Container resultSlots = new SimpleContainer(1);
    protected final Player owner;
    private final List<Slot> gridSlots = new ArrayList<>();
    private Slot resultSlot;

    protected AbstractCraftingMenu(MenuType<?> menuType, int containerId, int width, int height, Player owner) {
        super(menuType, containerId);
        this.width = width;
        this.height = height;
        this.owner = owner;
        this.craftSlots = new SimpleContainer(width * height) {
            @Override
            public void setChanged() {
                slotsChanged(this);
            }
        };
    }

    protected Slot addResultSlot(int x, int y) {
        resultSlot = addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, x, y));
        return resultSlot;
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                gridSlots.add(addSlot(new Slot(craftSlots, col + row * width, left + col * 18, top + row * 18)));
            }
        }
    }

    public int getGridWidth() {
        return width;
    }

    public List<Slot> getInputGridSlots() {
        return gridSlots;
    }

    private CraftingInput input() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < craftSlots.getContainerSize(); i++) items.add(craftSlots.getItem(i));
        return CraftingInput.of(width, height, items);
    }

    /** Looks the grid up in the server's recipes and shows the result. */
    @Override
    public void slotsChanged(Container container) {
        if (container != craftSlots || owner == null) return;
        Level level = owner.level();
        MinecraftServer server = level.getServer();
        ItemStack result = ItemStack.EMPTY;
        CraftingInput in = input();
        if (server != null && !in.isEmpty()) {
            // The game's crafting table also refuses a recipe the player has not unlocked when the
            // doLimitedCrafting game rule is on; this lookup takes any matching recipe.
            result = server.getRecipeManager().getRecipeFor(in, level)
                    .map(r -> r.value().assemble(in)).orElse(ItemStack.EMPTY);
        }
        resultSlots.setItem(0, result);
    }

    @Override
    public void fillCraftSlotsStackedContents(StackedItemContents contents) {
        for (int i = 0; i < craftSlots.getContainerSize(); i++) contents.accountSimpleStack(craftSlots.getItem(i));
    }

    /** First and last menu index of the player's main and hotbar slots. */
    protected abstract int inventoryStart();

    protected abstract int inventoryEnd();

    /**
     * Fills the grid for the recipe from the inventory (one set, or as many as fit with useMaxItems).
     * The grid is emptied into the inventory first. PLACE_GHOST_RECIPE when the recipe does not fit
     * the grid or the items are not there; nothing is moved then.
     */
    @Override
    public PostPlaceAction handlePlacement(boolean useMaxItems, boolean isCreative, RecipeHolder<?> recipe,
                                           ServerLevel level, Inventory inventory) {
        if (!(recipe.value() instanceof CraftingRecipe r)) return PostPlaceAction.PLACE_GHOST_RECIPE;
        int rw = r instanceof ShapedRecipe s ? s.getWidth() : width;
        int rh = r instanceof ShapedRecipe s ? s.getHeight() : height;
        List<Ingredient> ings = r.placementInfo().ingredients();
        if (rw > width || rh > height || ings.size() > width * height) return PostPlaceAction.PLACE_GHOST_RECIPE;
        StackedItemContents have = new StackedItemContents();
        fillCraftSlotsStackedContents(have);
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) have.accountSimpleStack(inventory.getItem(i));
        List<Item> chosen = new ArrayList<>();
        int sets = have.getBiggestCraftableStack(r, useMaxItems ? 64 : 1, chosen::add);
        if (sets == 0) return PostPlaceAction.PLACE_GHOST_RECIPE;
        for (Item it : chosen) sets = Math.min(sets, it.getDefaultMaxStackSize());
        clearContainer(inventory.player, craftSlots);
        // Grid cells in pattern order: the recipe's box from the top left, or just the first cells.
        List<Integer> cells = new ArrayList<>();
        if (r instanceof ShapedRecipe s) {
            for (int y = 0; y < rh; y++) {
                for (int x = 0; x < rw; x++) {
                    if (s.getIngredients().get(x + y * rw).isPresent()) cells.add(x + y * width);
                }
            }
        } else {
            for (int i = 0; i < ings.size(); i++) cells.add(i);
        }
        for (int k = 0; k < cells.size(); k++) {
            ItemStack taken = take(inventory, chosen.get(k), sets);
            craftSlots.setItem(cells.get(k), taken);
        }
        return PostPlaceAction.NOTHING;
    }

    /** Takes n plain items of the kind from the inventory's main and hotbar slots. */
    private static ItemStack take(Inventory inventory, Item item, int n) {
        ItemStack out = ItemStack.EMPTY;
        for (int i = 0; i < Inventory.INVENTORY_SIZE && out.getCount() < n; i++) {
            ItemStack s = inventory.getItem(i);
            // The game also leaves out stacks with a custom name when it fills a grid from the
            // inventory; here only damaged and enchanted stacks are skipped.
            if (!s.is(item) || s.isDamaged() || s.isEnchanted()) continue;
            ItemStack part = s.split(n - out.getCount());
            if (s.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
            if (out.isEmpty()) out = part;
            else out.grow(part.getCount());
        }
        return out;
    }

    /**
     * Shift-click: the result goes into the inventory whole (refused when it does not fit) and the
     * grid is used up; grid items go to the inventory; inventory items move between main and hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        int start = inventoryStart(), end = inventoryEnd();
        if (slot == resultSlot) {
            ItemStack result = slot.getItem().copy();
            if (roomFor(result, start, end) < result.getCount()) return ItemStack.EMPTY;
            ItemStack moving = result.copy();
            moveItemStackTo(moving, start, end, true);
            slot.onTake(player, result);
            return result;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved;
        if (index >= start && index < end) {
            int hotbar = end - 9;
            moved = index < hotbar ? moveItemStackTo(stack, hotbar, end, false) : moveItemStackTo(stack, start, hotbar, false);
        } else {
            moved = moveItemStackTo(stack, start, end, false);
        }
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    /** Closing gives the grid back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, craftSlots);
    }
}
