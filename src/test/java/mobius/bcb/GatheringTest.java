/*
 * Exercises the gathering jobs (mine by type and by area, drain, place and store) and the Amount
 * parser behind quantities such as all - 10. Each job test builds blocks with fill or setblock,
 * runs the bot for a fixed number of ticks, then reads the world through count and the bot's
 * inventory or a chest. Several steps reuse one bot, so a later step starts from the position and
 * inventory the earlier one left.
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

class GatheringTest {
    @TempDir Path dir;

    /**
     * Scans every cell of the inclusive box between the two corners, so a 5 by 1 by 5 plate checks
     * 25 cells.
     */
    private static int count(Host h, Block block, int x1, int y1, int z1, int x2, int y2, int z2) {
        ServerLevel level = h.host.server.overworld();
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2)))
            if (level.getBlockState(p).is(block)) n++;
        return n;
    }

    @Test
    void mineBreaksAndPicksUpThatManyThenStopsWhenNoneIsLeft() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_pickaxe", "/fill 4 -61 4 8 -61 8 stone",
            "/bot alpha gameplayrule pickmineitems true", "/bot alpha mine stone 10").ticks(600);
        assertTrue(h.said("Mined 10 stone."));
        // The 5 by 5 plate holds 25 stone, and mining 10 leaves 15.
        assertEquals(15, count(h, Blocks.STONE, 4, -61, 4, 8, -61, 8));
        assertEquals(10, h.player("alpha").getInventory().countItem(Items.COBBLESTONE));

        h.run("/bot alpha mine stone 20").ticks(1000);
        // Asked for 20 with only 15 left, the job mines all 15 and then reports the shortfall.
        assertTrue(h.said("No more stone within reach (15 of 20 mined)."));
        h.run("/bot alpha mine diamond_ore").ticks(20);
        assertTrue(h.said("No reachable diamond_ore nearby."));
        h.run("/bot alpha mine not_a_block 3");
        assertTrue(h.said("Unknown block type 'not_a_block'"));
    }

    @Test
    void mineEmptiesAFullPackIntoTheGatherStorage() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // The dirt fills most of the pack, so mining runs out of room and the bot empties into the
        // gather chest; dirt in that chest afterwards shows it did.
        h.run("/give alpha iron_pickaxe", "/give alpha dirt 2176", "/setblock 0 -60 -5 chest",
            "/fill 4 -61 4 8 -61 8 stone", "/bot alpha gameplayrule pickmineitems true",
            "/bot alpha storage gather 0 -60 -5 1", "/bot alpha mine stone 3").ticks(800);
        assertTrue(h.said("Mined 3 stone."));
        Container chest = (Container) h.host.server.overworld().getBlockEntity(new BlockPos(0, -60, -5));
        assertTrue(chest.countItem(Items.DIRT) > 0);
        assertEquals(3, h.player("alpha").getInventory().countItem(Items.COBBLESTONE));
    }

    @Test
    void twoBotsMineOneAreaTogether() throws Exception {
        Host h = new Host(dir).spawn("alpha").spawn("beta");
        h.run("/give alpha iron_pickaxe", "/give beta iron_pickaxe", "/fill 0 -62 10 5 -61 15 dirt",
            "/bot alpha mine area 0 -62 10 5 -61 15", "/bot beta mine area 0 -62 10 5 -61 15").ticks(300);
        // After 300 ticks each bot must have removed at least one block, so neither sat idle while
        // the other did the work.
        assertFalse(BotRegistry.get("alpha").describeJob().contains("(0 removed"));
        assertFalse(BotRegistry.get("beta").describeJob().contains("(0 removed"));
        h.ticks(1200);
        // The area is 6 by 2 by 6, which is 72 cells, all air once both bots finish.
        assertEquals(72, count(h, Blocks.AIR, 0, -62, 10, 5, -61, 15));
    }

    @Test
    void mineAreaEndsWhenItStandsInWaterOrWaterFillsItsScaffolding() throws Exception {
        Host h = new Host(dir).run("/tp 40 -60 40").spawn("alpha");
        // It stands in the nearest water cell, where it cannot place a block.
        h.run("/give alpha cobblestone 64", "/give alpha stone_pickaxe", "/fill 0 -60 0 8 -60 0 water",
            "/tp alpha 0 -60 0", "/bot alpha mine area 0 -60 0 8 -60 0").ticks(400);
        assertTrue(h.said("Area mine complete!"));
        assertEquals(9, count(h, Blocks.AIR, 0, -60, 0, 8, -60, 0));
        // It pillars up to the plate of stone; water then takes a pillar block's place.
        h.clear().run("/tp alpha 0 -60 0", "/fill 6 -52 6 8 -52 8 stone",
            "/bot alpha mine area 6 -52 6 8 -52 8").ticks(300);
        // The bot pillared at 5, -60, 5 and left one cobblestone there; swapping it for water
        // takes that pillar block away.
        assertEquals(1, count(h, Blocks.COBBLESTONE, 5, -60, 5, 5, -60, 5));
        h.run("/setblock 5 -60 5 water").ticks(600);
        assertTrue(h.said("Area mine complete!"));
    }

    @Test
    void drainSoaksUpTheWaterAndTakesTheSpongesBack() throws Exception {
        // From there, the last sponge is reclaimed from its far side, where the ground hides it.
        Host h = new Host(dir).run("/tp 40 -60 40").spawn("alpha");
        h.run("/fill 10 -62 -10 13 -61 -7 water", "/give alpha sponge 8",
            "/bot alpha drain 10 -62 -10 13 -61 -7").ticks(1200);
        assertTrue(h.said("Drained — area is dry"));
        // The water box is 4 by 2 by 4, and every cell of it must be dry.
        assertEquals(0, count(h, Blocks.WATER, 10, -62, -10, 13, -61, -7));
        var inv = h.player("alpha").getInventory();
        // All 8 sponges must come back, dry or wet.
        assertEquals(8, inv.countItem(Items.SPONGE) + inv.countItem(Items.WET_SPONGE));

        // A sponge item it cannot reach, shut in bedrock, does not keep it from the sponge blocks.
        h.spawn("beta").run("/fill 32 -60 -11 34 -57 -9 bedrock", "/fill 33 -59 -10 33 -58 -10 air",
            "/give beta sponge", "/tp beta 33 -59 -10").ticks(5);
        h.run("/bot beta drop once").ticks(30);
        // beta is killed once the item has been dropped, so only the sealed item is left, and
        // alpha must still take up both sponge blocks at x 20 and 30.
        h.run("/bot beta kill", "/setblock 20 -60 -10 sponge", "/setblock 30 -60 -10 sponge",
            "/tp alpha 29 -60 -8", "/bot alpha drain 20 -60 -10 30 -60 -10").ticks(200);
        assertEquals(0, count(h, Blocks.SPONGE, 20, -60, -10, 30, -60, -10));
    }

    @Test
    void placeOneBlockThenFillAnArea() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha cobblestone 32", "/bot alpha place cobblestone 2 -60 2").ticks(300);
        assertEquals(1, count(h, Blocks.COBBLESTONE, 2, -60, 2, 2, -60, 2));
        h.run("/bot alpha place cobblestone 2 -60 4 5 -60 6").ticks(800);
        // The box from 2, 4 to 5, 6 is 4 by 3, or 12 cells; 32 given, minus 1 placed before and 12
        // now, leaves 19.
        assertTrue(h.said("Placed 12 cobblestone."));
        assertEquals(12, count(h, Blocks.COBBLESTONE, 2, -60, 4, 5, -60, 6));
        assertEquals(19, h.player("alpha").getInventory().countItem(Items.COBBLESTONE));
        // A cell close by but high above the eyes: it climbs, it does not walk into the wall.
        h.run("/tp alpha 8 -60 0", "/fill 10 -60 -3 14 -53 3 stone",
            "/bot alpha place cobblestone 11 -52 0").ticks(300);
        // The target is 8 blocks above the bot's feet, beside stone that rises to y -53, so the
        // bot must climb to reach it.
        assertEquals(1, count(h, Blocks.COBBLESTONE, 11, -52, 0, 11, -52, 0));
    }

    @Test
    void storeKeepsAllButSomeThenStoresIntoTheGatherStorage() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha cobblestone 32", "/setblock 0 -60 -5 chest",
            "/bot alpha store cobblestone all - 10 at 0 -60 -5").ticks(300);
        Container chest = (Container) h.host.server.overworld().getBlockEntity(new BlockPos(0, -60, -5));
        // all - 10 of 32 stores 22 and keeps 10.
        assertEquals(22, chest.countItem(Items.COBBLESTONE));
        assertEquals(10, h.player("alpha").getInventory().countItem(Items.COBBLESTONE));

        // With a gather storage set, store needs no at clause; it adds 5, so the chest holds 22 +
        // 5 = 27.
        h.run("/bot alpha storage gather 0 -60 -5 2", "/bot alpha store cobblestone 5").ticks(300);
        assertEquals(27, chest.countItem(Items.COBBLESTONE));
        assertEquals(5, h.player("alpha").getInventory().countItem(Items.COBBLESTONE));

        // Carrying none at first: what is given during the wait is stored.
        h.run("/bot alpha store dirt 3").ticks(20);
        h.run("/give alpha dirt 8").ticks(100);
        // Only 3 of the 8 dirt given are stored, because the job asked for 3.
        assertEquals(3, chest.countItem(Items.DIRT));
    }

    @Test
    void allButSomeAmountsResolveAgainstWhatIsCarried() {
        // all - 23 2stack is all carried minus 23 minus two stacks; with a stack size of 64 and
        // 200 carried that is 200 - 23 - 128 = 49, and with 100 carried it would go below zero, so
        // it resolves to 0.
        Amount a = Amount.parse("all - 23 2stack");
        assertTrue(a.isAll());
        assertEquals(200 - 23 - 128, a.resolve(64, 200));
        assertEquals(0, a.resolve(64, 100));
        assertEquals(40, Amount.parse("all").resolve(64, 40));
        // Without all, the carried count plays no part: 3 stacks 5 is 3 * 64 + 5 = 197.
        assertEquals(197, Amount.parse("3 stacks 5").resolve(64, 0));
        // Parsing gives null for a number after all, for a bare stack, and for zero.
        assertNull(Amount.parse("all 5"));
        assertNull(Amount.parse("stack"));
        assertNull(Amount.parse("0"));
    }
}
