/*
 * The constructor, called through the registered MenuType, reads the pending bot id from
 * ScreenPackets.ClientState, looks that entity up in the viewer's level and lays its slots out
 * above the viewer's 36. register() must have run before any menu is built, since the constructor
 * hands TYPE to the superclass.
 */
package mobius.bcb.screen;

import mobius.bcb.ScreenPackets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The bot inventory menu: the inventory of the bot whose entity id the client was sent
 * ({@link ScreenPackets.ClientState}), then the viewer's own. It remembers how many slots the
 * viewer's inventory menu had when it opened, which the close packet hands back so the server
 * trims anything appended to that menu.
 */
public class BotInventoryScreenHandler extends AbstractContainerMenu {
    public static MenuType<BotInventoryScreenHandler> TYPE;

    /** The viewer's inventory-menu slot count at open. */
    public final int baseSlotCount;
    /** The bot shown, or -1 when the client had no pending bot. */
    public final int botEntityId;

    public BotInventoryScreenHandler(int syncId, Inventory playerInventory) {
        super(TYPE, syncId);
        Player viewer = playerInventory.player;
        // Taken from the viewer's inventoryMenu, not from this menu.
        this.baseSlotCount = viewer.inventoryMenu.slots.size();
        this.botEntityId = ScreenPackets.ClientState.pendingBotEntityId;
        // A negative id, an entity not loaded, or one that is not a player leaves only the
        // viewer's slots.
        Entity bot = botEntityId < 0 ? null : viewer.level().getEntity(botEntityId);
        if (bot instanceof Player botPlayer) {
            Inventory inv = botPlayer.getInventory();
            // Nine 18-pixel columns from x = 8 and rows from y = 18; bot slot 10 sits in column 1,
            // row 1, at (26, 36).
            for (int i = 0; i < inv.getContainerSize(); i++) addSlot(new Slot(inv, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
        // Viewer slots 0 to 35 use the same grid starting at y = 140.
        for (int i = 0; i < 36; i++) addSlot(new Slot(playerInventory, i, 8 + (i % 9) * 18, 140 + (i / 9) * 18));
    }

    /** Registers the menu type once, whichever of the client and server entry points runs first. */
    public static synchronized void register() {
        // Later calls return early, so the type is registered once.
        if (TYPE != null) return;
        TYPE = Registry.register(BuiltInRegistries.MENU, Identifier.fromNamespaceAndPath("bcb", "bot_inventory"),
            new MenuType<>(BotInventoryScreenHandler::new, FeatureFlags.VANILLA_SET));
    }

    public static void initServer() {
        register();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open however far the viewer is from the bot.
        return true;
    }
}
