/*
 * Tests the takeControl session, in which the operator drives a bot with the /keys command. The
 * first test starts a goto and takes control. It expects the operator to become a spectator and
 * the goto to stay in GOTO without arriving. Handing back must restore survival mode and the
 * operator's old position and let the goto finish. The second test feeds key states and checks
 * that yaw, sneak, movement and jumping reach the bot, and that the operator follows it. The third
 * checks that the death guard and the bot's removal each end a session.
 */
package mobius.bcb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mobius.bcb.control.TakeControlSession;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

class TakeControlTest {
    @TempDir Path dir;

    @Test
    void takingControlPausesTheJobAndAgainHandsItBack() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        ServerPlayer op = h.player("Operator");
        Vec3 stood = op.position();
        // Five ticks let the goto begin before control is taken. The 200 ticks after give the bot
        // time to move if it were not paused.
        h.run("/bot alpha goto 12 -60 5").ticks(5).run("/bot alpha takeControl").ticks(200);
        assertTrue(h.said("Took control of alpha"));
        assertTrue(op.isSpectator());
        assertEquals(BotController.State.GOTO, BotRegistry.get("alpha").getState());
        assertFalse(h.said("Arrived at"));

        // Running takeControl again while controlling ends the session.
        h.run("/bot alpha takeControl").ticks(400);
        assertTrue(h.said("Handed alpha back."));
        assertEquals(GameType.SURVIVAL, op.gameMode.getGameModeForPlayer());
        assertEquals(stood, op.position());
        assertTrue(h.said("Arrived at 12, -60, 5"));
    }

    @Test
    void theOperatorsInputDrivesTheBot() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        ServerPlayer op = h.player("Operator"), alpha = h.player("alpha");
        h.run("/bot alpha takeControl");
        // The bot is expected to take the operator's yaw, so -90 set here is checked on alpha.
        op.setYRot(-90);
        h.run("/keys forward sneak").ticks(20);
        assertEquals(-90, alpha.getYRot());
        assertTrue(alpha.isShiftKeyDown());
        // Yaw -90 faces +x, so walking forward for 20 ticks carries the bot past x 1.0.
        assertTrue(alpha.getX() > 1.0);
        double y = alpha.getY();
        h.run("/keys jump").ticks(3);
        assertTrue(alpha.getY() > y);
        // While controlling, the operator stays at the bot's exact position.
        assertEquals(alpha.position(), op.position());
        Vec3 at = h.run("/keys none").ticks(20).player("alpha").position();
        // With all keys released, 20 more ticks must leave the position unchanged, so no input
        // lingers.
        assertEquals(at, h.ticks(20).player("alpha").position());
    }

    @Test
    void theDeathGuardAndTheBotsEndEndTheSession() throws Exception {
        Host h = new Host(dir).spawn("alpha");
        ServerPlayer op = h.player("Operator");
        Vec3 stood = op.position();
        h.run("/bot alpha takeControl").ticks(2);
        // The kill is caught by the guard. The operator must stay alive and be warned, the session
        // must end, and the operator must be put back where they stood.
        op.kill(op.level());
        assertTrue(op.isAlive() && op.getHealth() > 0);
        assertTrue(h.said("your body would have died"));
        assertFalse(TakeControlSession.isControlling(op.getUUID()));
        assertEquals(stood, op.position());

        // With control taken again, the kill and spawn in the same run are expected to mention
        // that alpha is being controlled. After two ticks the session reports the bot gone and is
        // over.
        h.run("/bot alpha takeControl", "/bot alpha kill", "/bot alpha spawn");
        assertTrue(h.said("currently being controlled"));
        h.ticks(2);
        assertTrue(h.said("alpha is gone"));
        assertFalse(TakeControlSession.isBotControlled("alpha"));
    }
}
