/*
 * Checks the in-game wiki's section and page lookups with both refusal messages. Also checks
 * per-bot combat and gameplay rules: a rule that conflicts with one already on is vetoed, and
 * "all" and an unknown rule name are each answered. The chosen settings must survive a kill and
 * respawn.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WikiAndRulesTest {
    @TempDir Path dir;

    @Test
    void wikiShowsItsPagesAndRefusesUnknownOnes() throws Exception {
        Host h = new Host(dir);
        // The calls cover the index, a section, a page within it, an unknown section and an
        // unknown page in a known section.
        h.run("/automatawiki", "/automatawiki basics", "/automatawiki basics spawn",
                "/automatawiki nosuch", "/automatawiki basics nosuch");
        assertTrue(h.said("MOBIUS AUTOMATA") && h.said("▸ Basics") && h.said("▸ takeControl")
                && h.said("Creates the fake player"));
        assertTrue(h.said("No such wiki section: nosuch") && h.said("No such wiki page."));
    }

    @Test
    void rulesAreVetoedSetAndKeptAcrossKillAndRespawn() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        // Turning bow on while mace is on is refused, and the veto names the three rules bow
        // conflicts with.
        h.run("/bot alpha combatrule allowmace true", "/bot alpha combatrule allowbow true");
        assertTrue(h.said("allowbow requires allowmace, allowspear and allowelytra to be OFF"));
        h.run("/bot alpha combatrule allowmace false", "/bot alpha combatrule allowbow true",
                "/bot alpha gameplayrule all false", "/bot alpha gameplayrule nosuch true");
        // "all false" reports twelve gameplay rules switched off.
        assertTrue(h.said("Bow: ON") && h.said("Gameplay rules: 12 set OFF") && h.said("Unknown gameplay rule 'nosuch'"));
        h.run("/bot alpha kill").ticks(5).spawn("alpha");
        BotSettings s = BotRegistry.get("alpha").getSettings();
        assertTrue(s.allowBow);
        // Eating and easyControls being off shows they are among the gameplay rules "all false"
        // switched off. Mace stays off from its explicit reset.
        assertFalse(s.allowMace || s.eating || s.easyControls);
    }
}
