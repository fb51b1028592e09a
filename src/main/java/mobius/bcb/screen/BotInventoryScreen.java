/*
 * Adds only close handling to the stock container screen, all of it in removed().
 */
package mobius.bcb.screen;

import mobius.bcb.ScreenPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The client screen of the bot inventory menu. On close it tells the server the slot count to
 * trim the viewer's inventory menu back to, and forgets the pending bot.
 */
public class BotInventoryScreen extends AbstractContainerScreen<BotInventoryScreenHandler> {
    public BotInventoryScreen(BotInventoryScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    public void removed() {
        // Sent before the client state is cleared, using the count the menu captured when it was
        // built.
        ClientPlayNetworking.send(new ScreenPackets.CloseBotInvPayload(menu.baseSlotCount));
        // Both ids go back to -1 so a later menu built without a new pending bot shows no bot
        // slots.
        ScreenPackets.ClientState.pendingBotEntityId = -1;
        ScreenPackets.ClientState.pendingSyncId = -1;
        super.removed();
    }
}
