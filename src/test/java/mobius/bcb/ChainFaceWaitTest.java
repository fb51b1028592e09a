/*
 * Runs the commandchain, face and wait commands on a Host server, advancing ticks and checking
 * chat, the bot's position and its yaw.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

class ChainFaceWaitTest {
    @TempDir Path dir;

    @Test
    void chainsRunInOrderRetryAFailingStepAndStop() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // A saved two-step chain runs both steps in order and leaves the bot at x = 3.
        h.run("/bot alpha commandchain save trip goto 3 -60 0, wait 1s", "/bot alpha commandchain run trip").ticks(150);
        assertTrue(h.said("[2/2] §fwait 1s") && h.said("Chain trip finished."));
        assertEquals(3, h.player("alpha").blockPosition().getX());

        h.clear().run("/bot alpha commandchain face zombie once, wait 1s").ticks(100);
        // A failing face step is retried three times, then the chain stops before step 2.
        assertTrue(h.said("retry 3/3 — no zombie") && h.said("Stopped at step 1 of 2 — no zombie within 128 blocks"));
        assertFalse(h.said("[2/2]"));

        // Stopped during the 1 s wait, so the goto step never starts.
        h.clear().run("/bot alpha commandchain wait 1s, goto 6 -60 0", "/bot alpha commandchain stop").ticks(100);
        assertFalse(h.said("[2/2]"));
        // The second delete finds nothing, and the listing then shows no saved chains.
        h.run("/bot alpha commandchain delete trip", "/bot alpha commandchain delete trip", "/bot alpha commandchain");
        assertTrue(h.said("Deleted trip.") && h.said("You have no chain 'trip'.") && h.said("No saved chains."));
    }

    @Test
    void faceTurnsToAPlayerAnEntityOrAnythingAndWaitEnds() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        ServerPlayer a = h.player("alpha");
        h.run("/tp Operator 5 -60 0", "/bot alpha face operator").ticks(2);
        // Operator due east at x = 5 gives yaw -90.
        assertEquals(-90f, a.getYRot(), 0.5f);
        h.run("/summon cow 0 -60 3", "/bot alpha face cow once").ticks(2);
        // The cow due south at z = 3 gives yaw 0.
        assertEquals(0f, a.getYRot(), 0.5f);
        h.run("/bot alpha face Operator constant", "/tp Operator 0 -60 -5").ticks(2);
        // Operator due north at z = -5 gives yaw +180 or -180, hence Math.abs.
        assertEquals(180f, Math.abs(a.getYRot()), 0.5f);
        h.run("/bot alpha face any constant").ticks(2);
        assertEquals(0f, a.getYRot(), 0.5f);
        h.run("/bot alpha face nosuchthing", "/bot alpha face zombie").ticks(2);
        assertTrue(h.said("No player or entity type called 'nosuchthing'.") && h.said("No zombie nearby to face."));

        // "soon" draws the format hint; only the 2 s wait ends, 40 ticks in, so there is no "Done
        // waiting." at tick 30 but there is one by tick 45.
        h.run("/bot alpha wait soon", "/bot alpha wait 0", "/bot alpha wait 2s").ticks(30);
        assertTrue(h.said("Times look like: 90, 45s, 5m, 1m30s") && !h.said("Done waiting."));
        h.ticks(15);
        assertTrue(h.said("Done waiting."));
    }
}
