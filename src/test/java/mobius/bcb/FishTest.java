/*
 * Checks that fishing is refused without a rod and then without water nearby. Once a pool is
 * filled in, it must catch exactly the count asked for and return the bot to idle.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.item.Items;

class FishTest {
    @TempDir Path dir;

    @Test
    void fishesUntilTheCountAndEndsWithoutRodOrWater() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/bot alpha fish 3").ticks(5);
        assertTrue(h.said("Cannot fish without a fishing rod."));
        h.run("/give alpha fishing_rod", "/bot alpha fish 3").ticks(5);
        assertTrue(h.said("No open water nearby"));

        // The 4000 ticks leave room for three random bites.
        h.run("/fill 5 -62 0 9 -61 4 water", "/bot alpha fish 3").ticks(4000);
        assertTrue(h.said("Caught 3 fish."));
        assertEquals(3, h.player("alpha").getInventory().countItem(Items.COD));
        assertEquals(BotController.State.IDLE, BotRegistry.get("alpha").getState());
    }
}
