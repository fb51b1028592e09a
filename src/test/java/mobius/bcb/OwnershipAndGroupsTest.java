/*
 * Drives bot ownership and bot groups through chat commands on one Host and checks the replies it
 * records. A command prefixed with @name is issued as that player, and the test expects its
 * replies tagged "[to name]"; unprefixed ones answer to Operator. The first test walks one bot
 * through refusal, sharing, unsharing and transfer. The second builds a group, checks that group
 * and bot names may not clash, and checks that the group file appears in the world data. It also
 * checks that a group command reaches only members still spawned. clear() comes before any step
 * whose expected text already appeared earlier, so those checks can only pass on new output.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OwnershipAndGroupsTest {
    @TempDir Path dir;

    @Test
    void onlyTheOwnerSharesUnsharesAndTransfers() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        h.run("@bravo /bot alpha wait 5s");
        assertTrue(h.said("[to bravo] 'alpha' is not yours. Ask Operator to share it with you."));
        // The owner's share lets bravo's wait through, but bravo sharing alpha onward is refused
        // because only the owner may change who may command it.
        h.run("/bot alpha ownership share bravo", "@bravo /bot alpha wait 5s",
                "@bravo /bot alpha ownership share bravo", "/bot alpha ownership");
        assertTrue(h.said("[to bravo] Bot 'alpha' waiting 5s") && h.said("Only alpha's owner can change who may command it.")
                && h.said("§7 shared with §fbravo"));
        h.clear().run("/bot alpha ownership unshare bravo", "@bravo /bot alpha stop");
        assertTrue(h.said("[to bravo] 'alpha' is not yours."));
        // After the transfer, charlie is pointed to bravo as the owner, and bravo now sees alpha
        // listed as its own.
        h.clear().run("/bot alpha ownership transfer bravo", "@charlie /bot alpha stop", "@bravo /bot alpha ownership");
        assertTrue(h.said("[to charlie] 'alpha' is not yours. Ask bravo") && h.said("[to bravo] §6alpha§7 belongs to §fbravo"));
        // An operator may command any bot, but not change who owns it.
        h.clear().run("/bot alpha wait 5s", "/bot alpha ownership transfer Operator");
        assertTrue(h.said("[to Operator] Bot 'alpha' waiting 5s") && h.said("Only alpha's owner can change who may command it."));
    }

    @Test
    void groupsAreSavedAndRunACommandForEverySpawnedMember() throws Exception {
        Host h = new Host(dir).spawn("alpha").spawn("beta");
        // "alpha add beta" is refused because alpha is a bot's name, and "/bot team spawn" is
        // refused because team is a group name; both refusals are expected below.
        h.run("/botgroup team add alpha beta", "/botgroup alpha add beta", "/bot team spawn", "/botgroups");
        assertTrue(h.said("§ateam §7now includes §falpha, beta") && h.said("'alpha' is a bot's name")
                && h.said("'team' is a group name") && h.said("§eteam§7 — alpha, beta"));
        assertTrue(Files.exists(dir.resolve("world/data/bcb/groups.nbt")));
        // Killing beta and ticking takes it out of the world, so the later group wait should reach
        // alpha only.
        h.run("/bot beta kill").ticks(5);
        h.run("/botgroup team wait 1m");
        assertTrue(h.said("Bot 'alpha' waiting 1m 0s") && !h.said("Bot 'beta' waiting"));
        // Removing both members deletes the group. The absence of "is not in team" shows that
        // neither removal was treated as a missing member.
        h.run("/botgroup team remove alpha beta", "/botgroups");
        assertTrue(h.said("the group is gone with its last member") && h.said("You have no bot groups."));
        assertFalse(h.said("is not in team"));
    }
}
