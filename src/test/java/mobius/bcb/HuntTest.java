/*
 * Tests the combat side of the bot: hunting mobs and players, bodyguard mode, the mob defence that
 * runs while another job such as wait is active, and the upkeep that wears armour and eats. Each
 * test gives items, sets combat rules and summons targets, then either waits a fixed number of
 * ticks or polls tick by tick until the bot's hand, inventory or item use changes, because a bow
 * draw or a charge lasts only a few ticks.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Items;

class HuntTest {
    @TempDir Path dir;

    /**
     * Counts live zombies within 64 blocks of alpha; a finished hunt leaves this at 0.
     */
    private static int zombies(Host h) {
        return h.host.server.overworld().getEntitiesOfClass(Zombie.class,
            h.player("alpha").getBoundingBox().inflate(64), Zombie::isAlive).size();
    }

    @Test
    void huntKillsEveryZombieThenEndsAndRefusesAnUnknownType() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // Two zombies stand 8 blocks away, and the 600 ticks must cover both kills.
        h.run("/summon zombie 8 -60 0", "/summon zombie 8 -60 0", "/give alpha iron_sword", "/bot alpha hunt zombie").ticks(600);
        assertEquals(0, zombies(h));
        assertTrue(h.said("Hunt over: no zombie left nearby."));
        assertEquals(BotController.State.IDLE, BotRegistry.get("alpha").getState());
        h.run("/bot alpha hunt dragonfly");
        assertTrue(h.said("Unknown entity type 'dragonfly'"));
        assertEquals(BotController.State.IDLE, BotRegistry.get("alpha").getState());
    }

    @Test
    void huntAPlayerUntilTheyAreGone() throws Exception {
        // bravo is spawned as a second bot, so it can be killed and its death message printed.
        Host h = new Host(dir).spawn("alpha").spawn("bravo");
        h.run("/give alpha iron_sword", "/tp bravo 12 -60 0", "/bot alpha hunt player bravo").ticks(600);
        assertTrue(h.said("bravo died"));
        assertTrue(h.said("Hunt over: bravo is gone."));
    }

    @Test
    void spearChargeHoldsTheSpearTakenFromTheRocketSlot() throws Exception {
        Host h = new Host(dir).spawn("alpha").spawn("bravo");
        // spear in slot 0, a full hotbar, the rockets outside it
        h.run("/give alpha iron_spear", "/give alpha dirt 512", "/give alpha firework_rocket 16", "/give alpha elytra",
            "/bot alpha combatrule allowelytra true", "/bot alpha combatrule allowspear true", "/tp bravo 30 -60 0",
            "/bot alpha hunt player bravo");
        // held records whether, on any of the first 30 ticks, alpha was gliding while holding the
        // spear, so a brief switch to the rockets still passes.
        boolean held = false;
        for (int t = 0; t < 30; t++) {
            h.ticks(1);
            held |= h.player("alpha").isFallFlying() && h.player("alpha").getMainHandItem().is(Items.IRON_SPEAR);
        }
        assertTrue(held);
    }

    @Test
    void bodyguardFollowsAndFightsWhatGoesForTheProtectee() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_sword", "@bravo hi", "/bot alpha bodyguard start bravo", "/tp bravo 10 -60 10").ticks(200);
        // After 200 ticks the bot must be within 4.5 blocks of the protectee.
        assertTrue(h.player("alpha").distanceTo(h.player("bravo")) <= 4.5);
        h.run("/summon zombie 14 -60 14").ticks(300);
        assertEquals(0, zombies(h));
        // Stopping twice checks both replies: the first ends the guard, the second finds no
        // bodyguard mode.
        h.run("/bot alpha bodyguard stop", "/bot alpha bodyguard stop");
        assertTrue(h.said("stopped guarding 'bravo'"));
        assertTrue(h.said("is not in bodyguard mode."));
    }

    @Test
    void mobDefenceFightsOffAZombieDuringAJob() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_sword", "/tp alpha 20 -60 20", "/bot alpha wait 60s", "/summon zombie 23 -60 20").ticks(200);
        assertEquals(0, zombies(h));
        // The zombie dies while the state stays WAIT, so the defence fought without ending the
        // job.
        assertEquals(BotController.State.WAIT, BotRegistry.get("alpha").getState());
    }

    @Test
    void mobDefenceBowLoosesOneArrowAndLetsGoOfTheDrawOnRetargetAndFlee() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        ServerPlayer a = h.player("alpha");
        h.run("/give alpha iron_sword", "/give alpha bow", "/give alpha arrow 10", "/bot alpha combatrule allowbow true",
            "/tp alpha 20 -60 20", "/bot alpha wait 60s", "/summon skeleton 27 -60 20", "/summon zombie 20 -60 24");
        // Polls for up to 100 ticks until the draw starts, then lets it run 5 more ticks before
        // the skeleton is killed.
        for (int i = 0; i < 100 && !a.isUsingItem(); i++) h.ticks(1);
        h.ticks(5);
        h.host.server.overworld().getEntitiesOfClass(Skeleton.class, a.getBoundingBox().inflate(16), Skeleton::isAlive)
            .forEach(s -> s.kill(h.host.server.overworld()));   // the target dies mid-draw; the zombie is next
        h.ticks(2);
        // Two ticks after the target dies, the draw must be released and the sword back in hand
        // for the zombie.
        assertFalse(a.isUsingItem());
        assertTrue(a.getMainHandItem().is(Items.IRON_SWORD));
        h.ticks(200).run("/summon skeleton 27 -60 20");
        int arrows = a.getInventory().countItem(Items.ARROW);
        // Waits, for at most 100 ticks, until an arrow leaves the inventory.
        for (int i = 0; i < 100 && a.getInventory().countItem(Items.ARROW) == arrows; i++) h.ticks(1);
        assertEquals(arrows - 1, a.getInventory().countItem(Items.ARROW));   // one shot, one arrow
        for (int i = 0; i < 100 && !a.isUsingItem(); i++) h.ticks(1);
        a.setHealth(6);   // down to the flee threshold mid-draw
        h.ticks(2);
        // Going down to the flee threshold must release the draw within 2 ticks.
        assertFalse(a.isUsingItem());
    }

    @Test
    void mobDefenceLowersTheShieldOnceTheCreeperIsGone() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_sword", "/give alpha shield", "/tp alpha 20 -60 20", "/fill 19 -60 18 19 -59 22 stone",
            "/bot alpha wait 60s", "/summon creeper 22 -60 20").ticks(100);
        assertFalse(h.player("alpha").isUsingItem());
    }

    @Test
    void aCalmEndermanDoesNotHoldOffEating() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha bread 5", "/tp alpha 20 -60 20", "/bot alpha wait 60s", "/summon enderman 34 -60 34").ticks(5);
        // At health 6 and food 10 the bot should eat; bread falling below 5 shows the calm
        // enderman nearby did not hold it off.
        h.player("alpha").setHealth(6);
        h.player("alpha").getFoodData().setFoodLevel(10);
        h.ticks(100);
        assertTrue(h.player("alpha").getInventory().countItem(Items.BREAD) < 5);
    }

    @Test
    void divebombPutsTheChestPieceBackOnArrival() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // The chestplate is given and ticked first, so upkeep wears it before the elytra arrives.
        h.run("/give alpha iron_sword", "/give alpha leather_chestplate").ticks(5);
        h.run("/give alpha elytra", "/give alpha firework_rocket 32", "/bot alpha combatrule allowelytra true",
            "/summon zombie 60 -60 0", "/bot alpha hunt zombie").ticks(400);
        assertTrue(h.said("Hunt over: no zombie left nearby."));
        // Once the flight is over, the chest slot must hold the leather chestplate again.
        assertTrue(h.player("alpha").getItemBySlot(EquipmentSlot.CHEST).is(Items.LEATHER_CHESTPLATE));
    }

    @Test
    void lungeIsNotTakenIntoLavaOrOffACliff() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        ServerPlayer a = h.player("alpha");
        h.run("/give alpha iron_spear[enchantments={lunge:1}]", "/bot alpha combatrule allowspear true",
            "/fill 15 -61 -2 19 -61 2 lava", "/tp alpha 2 -60 0", "/summon zombie 32 -60 0", "/bot alpha hunt zombie").ticks(80);
        // Full health of 20 after 80 ticks shows the lunge never carried it into the lava strip
        // between it and the zombie.
        assertEquals(20f, a.getHealth());
        h.run("/bot alpha stop", "/fill 100 -21 -2 104 -21 2 stone", "/fill 120 -21 -2 124 -21 2 stone",
            "/tp alpha 102 -20 0", "/summon zombie 122 -20 0", "/bot alpha hunt zombie").ticks(60);
        assertTrue(a.getY() > -21);
    }

    @Test
    void upkeepWearsArmourAndEats() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_chestplate", "/give alpha bread 5").ticks(5);
        // Five ticks are enough for upkeep to wear the chestplate it was given.
        assertTrue(h.player("alpha").getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        h.player("alpha").getFoodData().setFoodLevel(10);
        h.ticks(100);
        assertTrue(h.player("alpha").getFoodData().getFoodLevel() > 15);
        assertTrue(h.player("alpha").getInventory().countItem(Items.BREAD) < 5);

        // A nearly broken elytra is taken off and stays off; with no room left it is dropped.
        h.spawn("bravo").spawn("charlie").run("/tp bravo 30 -60 30", "/give bravo elytra", "/give charlie elytra").ticks(5);
        // 2304 dirt is 36 stacks of 64, enough to fill every main slot, so bravo has no room to
        // keep the elytra.
        h.run("/give bravo dirt 2304");
        // An elytra lasts 432 uses, so damage 430 leaves 2; both bots wear the elytra given just
        // before.
        h.player("bravo").getItemBySlot(EquipmentSlot.CHEST).setDamageValue(430);
        h.player("charlie").getItemBySlot(EquipmentSlot.CHEST).setDamageValue(430);
        h.ticks(5);
        assertTrue(h.player("charlie").getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertEquals(1, h.player("charlie").getInventory().countItem(Items.ELYTRA));
        assertTrue(h.player("bravo").getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertEquals(1, h.host.server.overworld().getEntitiesOfClass(ItemEntity.class,
            h.player("bravo").getBoundingBox().inflate(8), e -> e.getItem().is(Items.ELYTRA)).size());
    }
}
