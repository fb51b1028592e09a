// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu (plain; slots, clicks and the carried stack).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An open window: a list of slots over containers, the stack on the cursor and the click rules
 * (pick up / put down, shift-click, throw, swap with a hotbar key, pick up all).
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** The 27 main slots, then the 9 hotbar slots of a player inventory. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Nothing is sent anywhere here: menus are read in place. */
    public void broadcastChanges() {
    }

    /** A container of this menu changed. */
    public void slotsChanged(Container container) {
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /** Closing: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Always put back here; the game drops the stack instead when the player is dead or
            // has disconnected.
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Gives every stack of the container back to the player (used for crafting grids on close). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.removeItemNoUpdate(i);
            // Always put back here; the game drops these stacks instead when the player is dead or
            // has disconnected.
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        doClick(slotId, button, input, player);
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        switch (input) {
            case PICKUP -> {
                if (slotId == SLOT_CLICKED_OUTSIDE) {
                    if (carried.isEmpty()) return;
                    if (button == 0) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                    return;
                }
                if (slotId < 0) return;
                pickup(slots.get(slotId), button, player);
            }
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                // Repeats while the slot still holds what was just moved (a crafting result refills).
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
                if (!taken.isEmpty()) player.drop(taken, true);
            }
            case SWAP -> {
                if (slotId < 0 || (button < 0 || button >= 9) && button != 40) return;
                Slot slot = slots.get(slotId);
                ItemStack inHotbar = inventory.getItem(button);
                ItemStack inSlot = slot.getItem();
                if (inHotbar.isEmpty() && inSlot.isEmpty()) return;
                if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
                if (!inHotbar.isEmpty() && !slot.mayPlace(inHotbar)) return;
                // The whole hotbar stack goes into the slot here, even past the slot's limit; the
                // game puts in only what fits and hands the rest back to the inventory.
                inventory.setItem(button, inSlot);
                slot.set(inHotbar);
                if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                // One forward pass here; the game makes two, taking from partly filled stacks
                // before full ones, and walks the slots backwards on a right click.
                for (Slot s : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    ItemStack have = s.getItem();
                    if (have.isEmpty() || !ItemStack.isSameItemSameComponents(have, carried)
                            || !canTakeItemForPickAll(have, s) || !s.mayPickup(player)) continue;
                    ItemStack taken = s.safeTake(have.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(taken.getCount());
                }
            }
            default -> {
                // CLONE and QUICK_CRAFT (creative copy, drag-spreading) are not needed here.
            }
        }
    }

    /** Left (0) or right (1) click on a slot with whatever is on the cursor. */
    private void pickup(Slot slot, int button, Player player) {
        // Items cannot take over a click here; in the game an item such as a bundle can handle a
        // click before these rules apply.
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                carried = slot.safeTake(n, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = inSlot;
                    slot.set(carried);
                    carried = old;
                    slot.onTake(player, old);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                // A take-only slot (crafting result): add the result to the cursor while it fits.
                if (carried.getCount() + inSlot.getCount() <= carried.getMaxStackSize()) {
                    ItemStack taken = slot.safeTake(inSlot.getCount(), Integer.MAX_VALUE, player);
                    carried.grow(taken.getCount());
                }
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /**
     * Moves the stack into slots [start, end) (from the end when reverse): first onto the same item,
     * then into empty slots. The stack shrinks by what moved; true when anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack have = slot.getItem();
                // Pass 1 spreads the stack over as many empty slots as it needs here; the game
                // fills only the first empty slot, up to that slot's limit, then stops.
                if (pass == 0 ? have.isEmpty() || !ItemStack.isSameItemSameComponents(have, stack)
                        : !have.isEmpty() || !slot.mayPlace(stack)) continue;
                int before = stack.getCount();
                slot.safeInsert(stack);
                moved |= stack.getCount() != before;
            }
        }
        return moved;
    }

    /** How many of the stack slots [start, end) can still take. */
    protected int roomFor(ItemStack stack, int start, int end) {
        int room = 0;
        for (int i = start; i < end; i++) {
            Slot slot = slots.get(i);
            ItemStack have = slot.getItem();
            if (have.isEmpty()) {
                if (slot.mayPlace(stack)) room += slot.getMaxStackSize(stack);
            } else if (ItemStack.isSameItemSameComponents(have, stack)) {
                room += Math.max(0, slot.getMaxStackSize(stack) - have.getCount());
            }
        }
        return room;
    }
}
