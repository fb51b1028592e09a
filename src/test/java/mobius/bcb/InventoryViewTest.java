/*
 * Checks that openInv shows the bot's inventory as a chest menu and writes edits back when the
 * viewer closes it, both for the operator's 54-slot view and for a shared player's 45-slot one.
 * Edits made through the menu and items the bot gains while the menu is open must both survive the
 * close.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class InventoryViewTest {
    @TempDir Path dir;

    @Test
    void openInvMirrorsTheBotAndWritesBackOnClose() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        Inventory alpha = h.player("alpha").getInventory();
        ServerPlayer operator = h.player("Operator");
        h.run("/give alpha diamond_sword", "/bot alpha openInv");
        assertTrue(h.said("menu: §8alpha's Inventory"));
        assertTrue(h.said("slot 32: 1 diamond_sword")); // hotbar 0 of the 54-slot mirror
        // Menu slot 5 of the 54-slot view is the bot's inventory slot 9, as checked after the
        // close.
        operator.containerMenu.slots.get(5).set(new ItemStack(Items.STONE, 3));
        h.run("/give alpha gold_ingot 7"); // the bot's own change while the view is open stays
        operator.closeContainer();
        assertEquals(Items.STONE, alpha.getItem(9).getItem());
        assertEquals(7, alpha.countItem(Items.GOLD_INGOT));

        h.run("@bravo hi", "/bot alpha ownership share bravo", "@bravo /bot alpha openInv");
        assertTrue(h.said("[to bravo]   slot 27: 1 diamond_sword")); // hotbar 0 of the 45-slot one
        ServerPlayer bravo = h.player("bravo");
        // In the 45-slot view, menu slot 27 is hotbar 0, which is bot slot 0.
        bravo.containerMenu.slots.get(27).set(new ItemStack(Items.APPLE));
        h.run("/give alpha iron_ingot");
        bravo.closeContainer();
        assertEquals(1, alpha.countItem(Items.IRON_INGOT));
        assertEquals(Items.APPLE, alpha.getItem(0).getItem());
        assertEquals(Items.STONE, alpha.getItem(9).getItem());
        // what bravo puts in a filler slot of the 45-slot view comes back to bravo on close
        h.run("/give bravo apple", "@bravo /bot alpha openInv");
        // Menu slot 72 lies after the 45 view slots and bravo's 27 main slots, so it is bravo's
        // hotbar 0; the second click puts the apple into view slot 40.
        bravo.containerMenu.clicked(72, 0, ContainerInput.PICKUP, bravo); // bravo's hotbar 0
        bravo.containerMenu.clicked(40, 0, ContainerInput.PICKUP, bravo);
        bravo.closeContainer();
        assertEquals(1, bravo.getInventory().countItem(Items.APPLE));
    }
}
