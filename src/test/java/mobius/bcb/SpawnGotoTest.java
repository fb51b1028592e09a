/*
 * Spawns bots on a fresh Host and checks spawning, kill and goto in terrain built with /fill. Each
 * scenario issues a command and advances a fixed number of ticks. It then checks either the chat
 * for the arrival or refusal text or the bot's BotController state and last failure. The tick
 * counts bound how long the bot gets to finish.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;

class SpawnGotoTest {
    @TempDir Path dir;

    @Test
    void spawnRefusesLongNamesAndKillKeepsTheInventory() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        assertTrue(h.said("Bot 'alpha' ready"));
        // The name is 20 characters long. The test expects a refusal and no player of that name
        // afterwards.
        h.run("/bot toolongnameforabotxx spawn").ticks(5);
        assertTrue(h.said("is too long"));
        assertNull(h.player("toolongnameforabotxx"));

        // The cobblestone given before the kill must still be in the inventory after respawning,
        // so kill keeps the bot's items instead of losing them.
        h.run("/give alpha cobblestone 5", "/bot alpha kill").ticks(5);
        assertNull(h.player("alpha"));
        h.spawn("alpha");
        assertEquals(5, h.player("alpha").getInventory().countItem(Items.COBBLESTONE));
    }

    @Test
    void gotoArrivesRoundAWall() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // The wall stands at x 6, spans z -3 to 8 and is two blocks high (y -60 and -59). It
        // blocks the straight line to (12, -60, 5), so the bot must walk round one end.
        h.run("/fill 6 -60 -3 6 -59 8 stone", "/bot alpha goto 12 -60 5").ticks(600);
        assertTrue(h.said("Arrived at 12, -60, 5"));
        assertEquals(new BlockPos(12, -60, 5), h.player("alpha").blockPosition());
        // No "blocks short" message means the goto ended exactly on the goal, not near it.
        assertFalse(h.said("blocks short"));
    }

    @Test
    void gotoDigsSlowAndWaterloggedBlocksPassesACloudAndGivesUpOnTheUnreachable() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // in mid-air with nothing to build with: no path, the goto ends as failed
        h.run("/bot alpha goto 0 -30 0").ticks(400);
        assertEquals(BotController.State.IDLE, BotRegistry.get("alpha").getState());
        assertEquals("could not get there", BotRegistry.get("alpha").getLastFailure());
        // stone by hand takes longer than the stuck limit
        h.run("/fill -2 -60 -2 2 -58 2 stone", "/fill -1 -60 -1 1 -59 1 air", "/bot alpha goto 6 -60 0").ticks(500);
        assertTrue(h.said("Arrived at 6, -60, 0"));
        // a waterlogged block leaves water, not air
        h.run("/tp alpha 20 -60 0", "/give alpha wooden_axe", "/fill 18 -60 -2 22 -58 2 oak_slab[type=double,waterlogged=true]",
            "/fill 19 -60 -1 21 -59 1 air", "/bot alpha goto 26 -60 0").ticks(300);
        assertTrue(h.said("Arrived at 26, -60, 0"));
        // a lingering cloud beside the start
        h.run("/tp alpha 40 -60 0", "/summon area_effect_cloud 41 -60 0", "/bot alpha goto 50 -60 0").ticks(300);
        assertTrue(h.said("Arrived at 50, -60, 0"));
    }
}
