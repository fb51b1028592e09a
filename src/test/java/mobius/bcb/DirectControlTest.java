/*
 * Checks the bot's direct controls: status, stop, dropall and storage settings in one test, then
 * movement, look, hotbar, jump, drop, hand swap, attack, mount and use in another. Each command
 * goes through Host.run and its outcome is read off the bot's ServerPlayer, so the tick counts
 * give each action time to apply before the assertion.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

class DirectControlTest {
    @TempDir Path dir;

    @Test
    void statusStopDropallAndStorage() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("/give alpha cobblestone 10", "/bot alpha storage build 5 -60 5", "/bot alpha storage gather 6 -60 6 3",
                "/bot alpha storage mend 7 -60 7 2", "/bot alpha goto 20 -60 0", "/bot alpha jump continuous").ticks(10);
        h.run("/bot alpha status");
        assertTrue(h.said("doing §fwalking to 20, -60, 0") && h.said("storage build §f5, -60, 5 §7r0§7  gather §f6, -60, 6 §7r3"));
        // The mend position is read straight from the bot's settings rather than from the status
        // text.
        assertEquals(new BlockPos(7, -60, 7), BotRegistry.get("alpha").getSettings().mendStoragePos);

        h.run("/bot alpha stop").ticks(20);
        ServerPlayer a = h.player("alpha");
        // The position is taken once the stop has had 20 ticks; the next 20 ticks must leave it
        // unchanged, so both the walk and the continuous jump have ended.
        BlockPos at = a.blockPosition();
        h.ticks(20);
        assertEquals(BotController.State.IDLE, BotRegistry.get("alpha").getState());
        assertEquals(at, a.blockPosition());
        assertTrue(a.onGround());

        h.run("/bot alpha dropall").ticks(2);
        assertEquals(0, a.getInventory().countItem(Items.COBBLESTONE));
        // The dropped cobblestone must lie as item entities within 4 blocks of where the bot
        // stood.
        assertFalse(a.level().getEntities(a, new AABB(at).inflate(4), e -> e instanceof ItemEntity).isEmpty());
    }

    @Test
    void theBotDoesWhatItIsToldDirectly() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        ServerPlayer a = h.player("alpha");
        h.run("/tp Operator 20 -60 20", "/bot alpha move forward").ticks(20);
        assertTrue(a.getZ() > 3);
        h.run("/bot alpha move stop", "/tp alpha 0 -60 0", "/bot alpha sneak").ticks(2);
        assertTrue(a.isShiftKeyDown());
        h.run("/bot alpha unsneak", "/bot alpha sprint").ticks(1);
        assertFalse(a.isShiftKeyDown());
        assertTrue(a.isSprinting());
        h.run("/bot alpha unsprint", "/bot alpha hotbar 3", "/bot alpha look east").ticks(1);
        assertFalse(a.isSprinting());
        // hotbar 3 counts from one, so it selects inventory slot index 2.
        assertEquals(2, a.getInventory().getSelectedSlot());
        // Facing east is a yaw of -90 in Minecraft's rotation.
        assertEquals(-90f, a.getYRot());
        h.run("/bot alpha turn 90 30", "/bot alpha look sideways").ticks(1);
        // turn 90 30 turns by 90 in yaw and 30 in pitch from east's -90 and 0, giving 0 and 30;
        // the look sideways that follows is rejected and leaves both unchanged.
        assertEquals(0f, a.getYRot());
        assertEquals(30f, a.getXRot());
        assertTrue(h.said("Look where? north, south, east, west, up or down."));

        h.run("/bot alpha jump once").ticks(3);
        assertTrue(a.getY() > -59.9);
        h.run("/bot alpha jump interval 10").ticks(20);
        h.run("/bot alpha jump stop").ticks(20);
        assertEquals(-60.0, a.getY());

        h.run("/give alpha cobblestone 5", "/bot alpha hotbar 1", "/bot alpha drop once").ticks(2);
        // drop once throws a single item from the selected slot, so 5 becomes 4; dropStack then
        // throws the rest of that stack.
        assertEquals(4, a.getInventory().countItem(Items.COBBLESTONE));
        h.run("/bot alpha dropStack once").ticks(2);
        assertEquals(0, a.getInventory().countItem(Items.COBBLESTONE));
        h.run("/give alpha stone_sword", "/bot alpha swapHands once").ticks(2);
        assertTrue(a.getOffhandItem().is(Items.STONE_SWORD));

        h.run("/summon pig 0 -60 2", "/bot alpha look 0.5 -59.5 2.5", "/bot alpha attack once").ticks(2);
        // The first animal within 4 blocks is taken to be the pig just summoned; its lost health
        // shows that the attack landed.
        LivingEntity pig = (LivingEntity) a.level().getEntities(a, new AABB(a.blockPosition()).inflate(4), e -> e instanceof Animal).get(0);
        assertTrue(pig.getHealth() < pig.getMaxHealth());
        h.run("/bot alpha mount").ticks(2);
        assertTrue(a.isPassenger());
        h.run("/bot alpha dismount").ticks(2);
        assertFalse(a.isPassenger());
        h.run("/tp alpha 10 -60 10", "/give alpha dirt 2", "/bot alpha hotbar 1", "/bot alpha look 10.5 -61 12.5", "/bot alpha use once").ticks(3);
        // Using dirt while looking at the ground at 10, -61, 12 places one block and leaves 1 of
        // the 2.
        assertEquals(1, a.getInventory().countItem(Items.DIRT));
    }
}
