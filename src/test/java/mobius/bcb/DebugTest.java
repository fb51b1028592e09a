/*
 * Runs the automatadebug commands in a fresh world and checks their chat reports and the global
 * switches they flip. A later part checks that with chat output off, errors still print but the
 * spawn notice does not.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugTest {
    @TempDir Path dir;

    @Test
    void debugCommandsReportAndSwitch() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // not for a player without operator rights
        h.run("@charlie /automatadebug all false");
        // Both must hold: the switch stays on, and charlie gets no confirmation.
        assertTrue(AutomataConfig.chatOutput() && !h.said("[to charlie] §7Automata chat output"));
        h.run("/automatadebug digaudit true", "/automatadebug path alpha 5 -60 3 0", "/automatadebug mine alpha",
                "/setblock 3 -60 3 stone", "/give alpha stone_pickaxe", "/bot alpha mine stone 1").ticks(3);
        h.run("/automatadebug mine alpha").ticks(200);
        h.run("/automatadebug perf");
        assertTrue(BotUtils.digAudit);
        assertTrue(h.said("to 5, -60, 3 tol0: 6 nodes | START 0, -60, 0") && h.said("no mine job")
                && h.said("mining stone (0/1)") && h.said("A*: ") && h.said("break"));

        // Clearing first limits the check below to the join that follows joinmsg false.
        h.clear().run("/automatadebug joinmsg false", "@bravo hi").ticks(70);
        assertFalse(h.said("has The Möbius Automata installed"));
        // chat output off leaves errors only
        h.run("/automatadebug all false", "/bot alpha face zombie").spawn("beta");
        assertTrue(h.said("No zombie nearby to face."));
        assertFalse(h.said("Bot 'beta' ready"));
    }
}
