/*
 * Drives the chest menus through automatadebug menu subcommands, which open, click, dump, answer
 * prompts and right-click on behalf of the viewer bot. The steps share one world and run in order,
 * so each later page depends on the sharing, groups and positions set up before it.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;

class MenuTest {
    @TempDir Path dir;

    @Test
    void pagesButtonsChatPromptsAndRightClicks() throws Exception {
        Host h = new Host(dir).spawn("alpha").spawn("viewer");
        h.run("/bot alpha menu", "/automatamenu");
        assertTrue(h.said("[to Operator] menu: alpha — control") && h.said("[to Operator] menu: Möbius Automata"));

        // the viewer bot sees alpha once alpha is shared with it; its head opens alpha's panel
        h.run("/bot alpha ownership share viewer", "/automatadebug menu open viewer",
                "/automatadebug menu click viewer 0", "/automatadebug menu dump viewer");
        // The dump lists each slot as index: label [item], and slot 19 is the Go to button.
        assertTrue(h.said("page=PANEL bot=alpha") && h.said("19: Go to [minecraft:ender_pearl]"));
        // Go to asks in chat; the answer is claimed, not broadcast, and runs the command
        h.run("/automatadebug menu click viewer 19", "/automatadebug menu say viewer 4 -60 0").ticks(100);
        assertTrue(h.said("Go where?") && h.said("wasWaiting=true broadcast=false"));
        // Reaching 4, -60, 0 within 100 ticks shows that the typed answer ran as a goto.
        assertEquals(new BlockPos(4, -60, 0), h.player("alpha").blockPosition());
        // Rules page: a click flips the rule
        h.run("/automatadebug menu open viewer alpha", "/automatadebug menu click viewer 49",
                "/automatadebug menu click viewer 1");
        // Slot 49 opens the rules page, and slot 1 there flips allowBow.
        assertTrue(BotRegistry.get("alpha").getSettings().allowBow);

        // sneak-right-click stops the bot, a plain right-click opens its panel
        h.clear().run("/bot alpha goto 20 -60 0", "/automatadebug menu interact viewer alpha true");
        assertEquals(BotController.State.IDLE, BotRegistry.get("alpha").getState());
        h.run("/automatadebug menu interact viewer alpha false");
        assertTrue(h.said("alpha stopped.") && h.said("[to viewer] menu: alpha — control"));

        // a group's carpet commands go through the group form; a shared player who has left is revoked
        h.run("@viewer /bot gamma spawn", "@viewer /bot delta spawn").ticks(5);
        h.run("@viewer /botgroup team add gamma delta", "@bravo hi", "@viewer /bot gamma ownership share bravo");
        // Removing bravo from the player list makes it a shared player who has left.
        h.host.server.getPlayerList().remove(h.player("bravo"));
        double z = h.player("delta").getZ();
        h.run("/automatadebug menu open viewer", "/automatadebug menu click viewer 36",
                "/automatadebug menu click viewer 32", "/automatadebug menu click viewer 6").ticks(20);
        // Both group members moving more than 2 blocks in z shows that the group command reached
        // each bot.
        assertTrue(h.player("gamma").getZ() > z + 2 && h.player("delta").getZ() > z + 2);
        h.run("/automatadebug menu open viewer gamma", "/automatadebug menu click viewer 6",
                "/automatadebug menu click viewer 14", "/automatadebug menu say viewer bravo");
        assertTrue(h.said("bravo can no longer command gamma."));
    }
}
