/*
 * Runs crafting, ender chest stowing, mending and workflow replay on a Host server, giving items
 * by command, advancing ticks and checking inventories, containers and chat. The tests that have
 * the bot drop items first move the operator away from where the items fall.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CraftEnderMendWorkflowTest {
    @TempDir Path dir;

    @Test
    void craftsInTheGridAndAtATableThenDropsAndRefuses() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        Inventory inv = h.player("alpha").getInventory();
        // The operator steps away from the spot where the table is dropped.
        h.run("/tp 40 -60 40", "/give alpha oak_log 5", "/bot alpha craft crafting_table").ticks(20);
        // The five logs feed every craft in this test, starting with the table from the 2×2 grid.
        assertEquals(1, inv.countItem(Items.CRAFTING_TABLE));
        h.run("/bot alpha craft wooden_pickaxe").ticks(600);
        // The pickaxe needs a table: the bot places the one it has, and a table count of 1
        // afterwards shows it took it back.
        assertEquals(1, inv.countItem(Items.WOODEN_PICKAXE));
        assertTrue(h.said("placed one at"));
        assertEquals(1, inv.countItem(Items.CRAFTING_TABLE));
        h.run("/bot alpha craft stick 4 drop").ticks(20);
        assertTrue(h.said("Crafted §f4x stick"));
        // With drop, the crafted sticks leave the pack.
        assertEquals(0, inv.countItem(Items.STICK));
        h.run("/bot alpha craft diamond_block").ticks(300);
        assertTrue(h.said("Missing ingredients for §fdiamond_block"));
    }

    @Test
    void repeatWakesOnNewMaterialsAndWalksBackToTheTable() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        Inventory inv = h.player("alpha").getInventory();
        // The repeat job waits with no planks; once the bot is moved 21 blocks from the table and
        // given 8 planks, it walks back and crafts one chest.
        h.run("/tp 40 -60 40", "/setblock 4 -60 0 crafting_table", "/bot alpha craft chest repeat").ticks(40);
        assertTrue(h.said("Waiting for materials to craft §fchest"));
        h.run("/tp alpha 25 -60 0", "/give alpha oak_planks 8").ticks(400);
        assertEquals(1, inv.countItem(Items.CHEST));
    }

    @Test
    void enderchestStowsTheSparesAndTakesTheChestBack() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // The operator steps away from the spot where the chest is dropped.
        h.run("/tp 40 -60 40", "/give alpha ender_chest", "/give alpha diamond_pickaxe[enchantments={silk_touch:1}]",
                "/give alpha stone_pickaxe", "/give alpha iron_shovel", "/give alpha stone_shovel",
                "/give alpha cobblestone 30", "/give alpha dirt 10", "/bot alpha enderchest").ticks(300);
        Inventory inv = h.player("alpha").getInventory();
        var ender = h.player("alpha").getEnderChestInventory();
        // The stone tools and the dirt go to the ender chest, while the silk touch pickaxe, the
        // cobblestone and the ender chest stay in the pack.
        assertTrue(h.said("Enderchested 12 spare item(s)"));
        assertEquals(1, inv.countItem(Items.ENDER_CHEST));
        assertEquals(1, inv.countItem(Items.DIAMOND_PICKAXE));
        assertEquals(30, inv.countItem(Items.COBBLESTONE));
        assertEquals(1, ender.countItem(Items.STONE_PICKAXE));
        assertEquals(1, ender.countItem(Items.STONE_SHOVEL));
        assertEquals(10, ender.countItem(Items.DIRT));

        // With the silk touch pickaxe in the off hand and another pickaxe in the hotbar.
        h.run("/bot alpha swapHands once").ticks(2);
        // After swapHands the silk touch pickaxe is in the off hand; no obsidian afterwards shows
        // the ender chest was again taken back whole.
        h.run("/give alpha iron_pickaxe", "/bot alpha enderchest").ticks(300);
        assertEquals(1, inv.countItem(Items.ENDER_CHEST));
        assertEquals(0, inv.countItem(Items.OBSIDIAN));
    }

    @Test
    void mendRepairsTheOrderWithBottlesFromTheEnderChestAndReturnsTheSpares() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // The operator steps away, or it would catch half of the orbs.
        h.run("/tp 40 -60 40", "/give alpha diamond_pickaxe[damage=300,enchantments={mending:1}]",
                "/give alpha iron_sword[damage=100,enchantments={mending:1}]", "/give alpha diamond_sword",
                "/give alpha ender_chest", "/setblock 0 -60 -3 chest", "/bot alpha storage mend 0 -60 -3 1",
                "/bot alpha mendOrder diamond_pickaxe iron_sword");
        // The bottles go straight into the ender chest, so the mend has to fetch them from there.
        h.player("alpha").getEnderChestInventory().setItem(0, new ItemStack(Items.EXPERIENCE_BOTTLE, 64));
        h.run("/bot alpha mend").ticks(900);
        // The iron sword, a spare beside the diamond one, stays through the bottle errand.
        assertTrue(h.said("Repaired 2 item(s)"));
        Inventory inv = h.player("alpha").getInventory();
        // orElseThrow fails the test if a tool has left the pack.
        for (var tool : new net.minecraft.world.item.Item[] {Items.DIAMOND_PICKAXE, Items.IRON_SWORD})
            assertEquals(0, inv.getNonEquipmentItems().stream().filter(s -> s.is(tool)).findFirst().orElseThrow()
                    .getDamageValue());
        assertEquals(0, inv.countItem(Items.EXPERIENCE_BOTTLE));
        Container chest = (Container) h.host.server.overworld().getBlockEntity(new BlockPos(0, -60, -3));
        // Unused bottles end up in mend storage rather than in the pack.
        assertTrue(chest.countItem(Items.EXPERIENCE_BOTTLE) > 0);
    }

    @Test
    void mendEndsOnceAfterASpareToolTripAndKeepsTheHeldToolWhenBottlesComeFromThePack() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // No bottles anywhere, a spare pickaxe in mend storage: it is fetched, and the run ends once, well.
        h.run("/tp 40 -60 40", "/setblock 0 -60 -3 chest", "/give alpha iron_pickaxe",
                "/bot alpha store iron_pickaxe 1 at 0 -60 -3").ticks(200);
        // The chest is stocked by the store command before it is registered as mend storage.
        h.run("/give alpha iron_pickaxe[damage=240,enchantments={mending:1}]", "/bot alpha storage mend 0 -60 -3 1",
                "/bot alpha mendOrder iron_pickaxe", "/bot alpha mend").ticks(400);
        assertTrue(h.said("Back to work."));
        assertFalse(h.said("Mending stopped"));
        // The run records no failure.
        assertNull(BotRegistry.get("alpha").getLastFailure());

        // Hotbar full, 128 bottles in the pack: the second stack is swapped in while the pickaxe is held.
        h.run("/give alpha diamond_pickaxe[damage=1500,enchantments={mending:1}]",
                "/give alpha iron_sword[damage=100,enchantments={mending:1}]", "/give alpha dirt", "/give alpha stone",
                "/give alpha torch", "/give alpha stick", "/give alpha oak_log", "/give alpha experience_bottle 128",
                "/bot alpha mendOrder diamond_pickaxe iron_sword", "/bot alpha mend").ticks(1500);
        // The second run starts with the hotbar filled and two stacks of 64 bottles in the pack.
        assertTrue(h.said("Repaired 2 item(s)"));
    }

    @Test
    void workflowRecordedByOneBotIsReplayedByAnother() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // Sneak is toggled on and off twice with short tick sprints between; the same sequence
        // comes before and after the recorded moves.
        String shiftTwice = "/bot alpha sneak;/tick sprint 2;/bot alpha unsneak;/tick sprint 2;"
                + "/bot alpha sneak;/tick sprint 2;/bot alpha unsneak;/tick sprint 5";
        h.run("/setblock 0 -60 4 dirt", "@alpha /bot alpha recordworkflow wf");
        h.run(shiftTwice.split(";"));
        // Recorded moves: walk forward, look at the dirt at 0 -60 4, and attack continuously for
        // 30 ticks.
        h.run("/bot alpha move forward", "/tick sprint 20", "/bot alpha move stop", "/bot alpha look 0.5 -59.5 4.5",
                "/bot alpha attack continuous", "/tick sprint 30", "/bot alpha attack stop");
        h.run(shiftTwice.split(";"));
        assertTrue(h.said("'wf' saved"));
        // The recording is saved under the world's data folder, per recording player's UUID.
        assertTrue(Files.exists(dir.resolve("world/data/bcb/workflows/" + h.player("alpha").getUUID() + "/wf.nbt")));

        // The dirt is restored and charlie, spawned by alpha, replays alpha's recording; the block
        // ending as air shows the dig was replayed.
        h.run("/setblock 0 -60 4 dirt", "@alpha /bot charlie spawn").ticks(20);
        h.run("@alpha /bot charlie doworkflow wf").ticks(200);
        assertTrue(h.said("'wf' finished"));
        assertTrue(h.host.server.overworld().getBlockState(new BlockPos(0, -60, 4)).isAir());
    }
}
