/*
 * Tests goto across dimensions and by elytra. A dimensional goto needs a portal already in
 * PortalRegistry. The first test builds a Nether portal and fires the chunk-load event so the
 * chunk scan registers it, then travels to the Nether and back. The second shows that an end
 * target with no known portal fails at once, and that naming the current dimension gives a plain
 * walk. The third gives elytra, rockets and a chestplate and expects a long goto to use rockets
 * and leave the chestplate worn again.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

class TravelTest {
    @TempDir Path dir;

    @Test
    void dimensionalGotoCrossesAPortalFoundByTheChunkScanAndBack() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // The obsidian frame covers x 10–13, y -61 to -57 at z 0. Its inside, x 11–12 by y -60 to
        // -58, is 2×3, so six portal blocks are placed, the count checked below.
        h.run("/fill 10 -61 0 13 -57 0 obsidian", "/fill 11 -60 0 12 -58 0 nether_portal");
        // The chunk is loaded again, as after a restart: its six portal blocks are registered.
        ServerLevel level = h.host.server.overworld();
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, level.getChunk(0, 0), false);
        assertEquals(6, PortalRegistry.netherPortals().size());
        // The 500 ticks must cover the walk to the portal, the crossing and the walk on the Nether
        // side to the target.
        h.run("/bot alpha goto 20 -60 20 nether").ticks(500);
        assertEquals(Level.NETHER, h.player("alpha").level().dimension());
        assertTrue(h.said("Arrived at 20, -60, 20"));
        h.run("/bot alpha goto 3 -60 3 overworld").ticks(500);
        assertEquals(Level.OVERWORLD, h.player("alpha").level().dimension());
        assertTrue(h.said("Arrived at 3, -60, 3"));
    }

    @Test
    void dimensionalGotoWithNoKnownPortalFails() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // With no end portal registered the goto is refused at once, so five ticks suffice and the
        // bot stays in the overworld.
        h.run("/bot alpha goto 20 -60 20 end").ticks(5);
        assertTrue(h.said("No known end portal here"));
        assertEquals(Level.OVERWORLD, h.player("alpha").level().dimension());
        // already there: a walk whose last waypoint lands near the goal still ends at the goal
        h.run("/bot alpha goto 18 -60 0 overworld").ticks(300);
        assertTrue(h.said("Arrived at 18, -60, 0"));
        // distSqr at most 3 allows the bot's block to be off by one on each of the three axes
        // (1+1+1).
        assertTrue(h.player("alpha").blockPosition().distSqr(new BlockPos(18, -60, 0)) <= 3);
    }

    @Test
    void longGotoFliesOnTheElytraAndPutsTheChestPieceBack() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha elytra", "/give alpha firework_rocket 16", "/give alpha iron_chestplate",
            "/bot alpha combatrule allowelytra true").ticks(20);
        // After 20 ticks the bot is expected to be wearing the given chestplate, before any
        // flight.
        assertTrue(h.player("alpha").getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        h.run("/bot alpha goto 400 -60 0").ticks(400);
        assertTrue(h.said("Arrived at 400, -60, 0"));
        // Fewer than the 16 rockets given shows the 400-block trip was flown with rockets. The
        // chestplate check that follows shows it was put back on after the elytra.
        assertTrue(h.player("alpha").getInventory().countItem(Items.FIREWORK_ROCKET) < 16);
        assertTrue(h.player("alpha").getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
    }
}
