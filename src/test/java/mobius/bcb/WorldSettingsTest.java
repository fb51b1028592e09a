/*
 * Exercises the world-wide settings command and the file it saves. The first test starts from a
 * settings file that does not parse and changes each setting. It then checks the rewritten JSON
 * and the summary shown, that a non-operator gets no such command, and that the broken text was
 * copied to a .bad file. The second test sets limits and op-only mode and checks that each refuses
 * a spawn. It also checks that a forgotten name of a bot that has played counts as a real player's
 * name.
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

class WorldSettingsTest {
    @TempDir Path dir;

    @Test
    void settingsAreShownChangedAndSavedButNotByANonOp() throws Exception {
        // A settings file with a syntax error is kept aside before the first save writes over it.
        String broken = "{\"maxBotsTotal\": 3,\n}x";
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/automata-world-settings.json"), broken);
        Host h = new Host(dir);
        // zed is allowed and then forgotten, so only yan should remain among the saved names.
        // bravo's maxbots 9 is expected to be rejected, leaving maxBotsTotal at 3 in the file.
        h.run("/automataworldsettings maxbots 3", "/automataworldsettings maxbotsperplayer 2",
                "/automataworldsettings gototolerance 1.5", "/automataworldsettings oponly true",
                "/automataworldsettings opsurpasslimit true", "/automataworldsettings protectplayers false",
                "/automataworldsettings allowname zed", "/automataworldsettings allowname yan",
                "/automataworldsettings forgetname zed", "@bravo /automataworldsettings maxbots 9",
                "/automataworldsettings");
        String json = Files.readString(dir.resolve("world/automata-world-settings.json"));
        for (String s : new String[] {"\"maxBotsTotal\": 3", "\"maxBotsPerPlayer\": 2", "\"gotoTolerance\": 1.5",
                "\"opOnly\": true", "\"opSurpassLimit\": true", "\"protectRealPlayers\": false", "\"yan\""}) {
            assertTrue(json.contains(s), s);
        }
        assertFalse(json.contains("zed"));
        assertTrue(h.said("maxbots §73") && h.said("known bot names: yan"));
        // A non-operator is told the command is unknown rather than refused, since the command is
        // not offered to them.
        assertTrue(h.said("[to bravo] Unknown command"));
        // The .bad file must hold the original broken text exactly, so it was copied before the
        // first save replaced the settings file.
        assertEquals(broken, Files.readString(dir.resolve("world/automata-world-settings.json.bad")));
    }

    @Test
    void limitsOpOnlyAndProtectedNamesRefuseASpawn() throws Exception {
        Host h = new Host(dir);
        // With maxbots 1, beta's spawn after alpha is refused by the total limit.
        h.run("/automataworldsettings maxbots 1").spawn("alpha").spawn("beta");
        assertTrue(h.said("This server allows 1 bots at a time and they are all in use."));
        // After maxbots -1, the refusal expected is the per-player one, because alpha already uses
        // the one bot allowed each.
        h.run("/automataworldsettings maxbots -1", "/automataworldsettings maxbotsperplayer 1").spawn("beta");
        assertTrue(h.said("You already have 1 bots out; this server allows 1 each."));
        // As bravo, a non-operator, the spawn is refused by oponly.
        h.run("/automataworldsettings oponly true", "@bravo /bot charlie spawn");
        assertTrue(h.said("[to bravo] §cOnly operators may spawn bots on this server."));
        // a killed bot leaves its player data behind; once its name is forgotten it counts as a real player's
        h.run("/bot alpha kill").ticks(5);
        h.run("/automataworldsettings forgetname alpha").spawn("alpha");
        assertTrue(h.said("'alpha' belongs to a player who has been on this server"));
        // Every refused spawn must leave no player behind. alpha was killed, and its respawn under
        // a forgotten name is refused.
        assertNull(h.player("alpha"));
        assertNull(h.player("beta"));
        assertNull(h.player("charlie"));
    }
}
