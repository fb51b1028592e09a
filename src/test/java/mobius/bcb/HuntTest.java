package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Items;

class HuntTest {
    @TempDir Path dir;

    private static int zombies(Host h) {
        return h.host.server.overworld().getEntitiesOfClass(Zombie.class,
            h.player("alpha").getBoundingBox().inflate(64), Zombie::isAlive).size();
    }

    @Test
    void huntKillsEveryZombieThenEndsAndRefusesAnUnknownType() throws Exception {
        Host h = new Host(dir).spawn("alpha");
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
        assertTrue(h.player("alpha").distanceTo(h.player("bravo")) <= 4.5);
        h.run("/summon zombie 14 -60 14").ticks(300);
        assertEquals(0, zombies(h));
        h.run("/bot alpha bodyguard stop", "/bot alpha bodyguard stop");
        assertTrue(h.said("stopped guarding 'bravo'"));
        assertTrue(h.said("is not in bodyguard mode."));
    }

    @Test
    void mobDefenceFightsOffAZombieDuringAJob() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_sword", "/tp alpha 20 -60 20", "/bot alpha wait 60s", "/summon zombie 23 -60 20").ticks(200);
        assertEquals(0, zombies(h));
        assertEquals(BotController.State.WAIT, BotRegistry.get("alpha").getState());
    }

    @Test
    void upkeepWearsArmourAndEats() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha iron_chestplate", "/give alpha bread 5").ticks(5);
        assertTrue(h.player("alpha").getItemBySlot(EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        h.player("alpha").getFoodData().setFoodLevel(10);
        h.ticks(100);
        assertTrue(h.player("alpha").getFoodData().getFoodLevel() > 15);
        assertTrue(h.player("alpha").getInventory().countItem(Items.BREAD) < 5);

        // A nearly broken elytra is taken off and stays off; with no room left it is dropped.
        h.spawn("bravo").spawn("charlie").run("/tp bravo 30 -60 30", "/give bravo elytra", "/give charlie elytra").ticks(5);
        h.run("/give bravo dirt 2304");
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
