/*
 * Maps each controlling operator's UUID to a Session that records where and how they stood. start
 * flags the bot's controller as controlled, clears its actions, and turns the operator into a
 * spectator placed at the bot. tickAll then copies the operator's latest client input and look
 * onto the bot each tick and moves the operator along with it. stop, a vanished operator or a
 * vanished bot ends the session and clears the flag. The session map has no locking, so every call
 * must come from the same thread.
 */
package mobius.bcb.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;
import mobius.bcb.BotController;
import mobius.bcb.BotRegistry;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * An operator driving a bot directly. While held, the bot's controller is not ticked, so its job
 * and overlays wait, and each tick the operator's own movement keys, look, jump, sneak and sprint
 * go to the bot through its action pack. The operator's body rides along with the bot as a
 * spectator, seeing through its eyes; on release it goes back to where it stood, in the game mode
 * it had.
 */
public final class TakeControlSession {
    private TakeControlSession() {}

    private static final String PREFIX = "§c[Möbius Automata] §7";

    /** Where the operator stood and how, put back on stop. */
    private static final class Session {
        final String bot;
        final ServerLevel level;
        final Vec3 pos;
        final float yRot, xRot;
        final GameType mode;
        /**
         * Last jump-key state sent to the bot, so that JUMP is started or stopped only when the
         * key changes.
         */
        boolean jumping;

        Session(String bot, ServerPlayer op) {
            this.bot = bot;
            this.level = op.level();
            this.pos = op.position();
            this.yRot = op.getYRot();
            this.xRot = op.getXRot();
            // Captured before start switches the operator to spectator; this is the mode stop
            // restores.
            this.mode = op.gameMode.getGameModeForPlayer();
        }
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** False when the bot is not ready (still spawning, dead) or someone already controls it. */
    public static boolean start(ServerPlayer op, String bot) {
        BotController target = BotRegistry.get(bot);
        // The controller's own flag and a scan of the sessions are both checked, and either one
        // blocks a second operator.
        if (target == null || !target.isAlive() || target.isControlled || isBotControlled(bot)) return false;
        SESSIONS.put(op.getUUID(), new Session(bot, op));
        // Setting the flag keeps the controller from ticking the bot's job, and the action pack is
        // then cleared so nothing the job started keeps running under the operator.
        target.isControlled = true;
        ((ServerPlayerInterface) target.getPlayer()).getActionPack().stopAll();
        op.setGameMode(GameType.SPECTATOR);
        follow(op, target.getPlayer());
        op.sendSystemMessage(Component.literal(PREFIX + "Took control of " + bot
                + ". Run /bot " + bot + " takeControl again to hand it back."));
        return true;
    }

    /** Hands the bot back and puts the operator back; {@code "silent"} says nothing. */
    public static void stop(ServerPlayer op, String reason) {
        // Removing first makes a repeated stop a no-op and keeps tickAll from seeing this session
        // again.
        Session s = SESSIONS.remove(op.getUUID());
        if (s == null) return;
        release(s.bot);
        op.setGameMode(s.mode);
        op.teleportTo(s.level, s.pos.x, s.pos.y, s.pos.z, Set.of(), s.yRot, s.xRot, false);
        // "silent" ends here with no message. "released" gives the hand-back text, and any other
        // reason is shown after the bot's name, e.g. "Let go of <bot>: <bot> is gone."
        if (reason.equals("silent")) return;
        op.sendSystemMessage(Component.literal(PREFIX + (reason.equals("released")
                ? "Handed " + s.bot + " back." : "Let go of " + s.bot + ": " + reason + ".")));
    }

    private static void release(String bot) {
        BotController controller = BotRegistry.get(bot);
        // A bot already gone from the registry has no flag to clear, but the session is still
        // dropped by the caller.
        if (controller == null) return;
        controller.isControlled = false;
        ((ServerPlayerInterface) controller.getPlayer()).getActionPack().stopAll();
    }

    public static boolean isControlling(UUID op) { return SESSIONS.containsKey(op); }

    public static String getBotName(UUID op) {
        Session s = SESSIONS.get(op);
        return s == null ? null : s.bot;
    }

    public static boolean isBotControlled(String bot) {
        return SESSIONS.values().stream().anyMatch(s -> s.bot.equals(bot));
    }

    public static void tickAll(MinecraftServer server) {
        // Iterates over a copy because the loop removes sessions, both directly and through
        // onBotRemoved.
        for (Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet())) {
            Session s = e.getValue();
            ServerPlayer op = server.getPlayerList().getPlayer(e.getKey());
            // The operator has logged off, so there is no player to move back; the session is
            // dropped and the bot is released.
            if (op == null) {
                SESSIONS.remove(e.getKey());
                release(s.bot);
                continue;
            }
            BotController controller = BotRegistry.get(s.bot);
            if (controller == null || !controller.isAlive()) {
                // onBotRemoved stops every session on this bot, which puts each operator back
                // where they stood.
                onBotRemoved(s.bot, server);
                continue;
            }
            EntityPlayerMPFake bot = controller.getPlayer();
            EntityPlayerActionPack ap = ((ServerPlayerInterface) bot).getActionPack();
            Input in = op.getLastClientInput();
            // Both keys or neither gives 0; otherwise forward gives 1 and back gives -1. For
            // strafing, left gives 1 and right gives -1.
            ap.setForward(in.forward() == in.backward() ? 0f : in.forward() ? 1f : -1f);
            ap.setStrafing(in.left() == in.right() ? 0f : in.left() ? 1f : -1f);
            // Sneaking wins over sprinting, as it does for a player.
            ap.setSprinting(in.sprint());
            // Both flags are sent on every tick, so letting go of a key takes effect on the bot in
            // the same tick.
            ap.setSneaking(in.shift());
            // The bot faces wherever the operator looks, while follow leaves the operator's own
            // rotation untouched.
            ap.look(op.getYRot(), op.getXRot());
            // Pressing the key starts a continuous jump and releasing it passes null to end it;
            // with no change, nothing is resent.
            if (in.jump() != s.jumping) {
                s.jumping = in.jump();
                ap.start(EntityPlayerActionPack.ActionType.JUMP,
                        s.jumping ? EntityPlayerActionPack.Action.continuous() : null);
            }
            follow(op, bot);
        }
    }

    /** The operator's body stays with the bot, looking its own way. */
    private static void follow(ServerPlayer op, EntityPlayerMPFake bot) {
        // The bot's level is passed, so the operator's body follows the bot through portals too.
        op.teleportTo(bot.level(), bot.getX(), bot.getY(), bot.getZ(), Set.of(), op.getYRot(), op.getXRot(), false);
    }

    /** The body riding along would die (the void, a kill): it is kept alive and put back. */
    public static boolean onOperatorWouldDie(ServerPlayer op) {
        // Health is raised first so the body is alive when stop teleports it back. The method
        // always returns false.
        op.setHealth(1.0f);
        stop(op, "your body would have died");
        return false;
    }

    public static void onBotRemoved(String bot, MinecraftServer server) {
        // Iterates over a copy because stop removes entries; for an operator who is offline, the
        // session is just dropped.
        for (Map.Entry<UUID, Session> e : new ArrayList<>(SESSIONS.entrySet())) {
            if (!e.getValue().bot.equals(bot)) continue;
            ServerPlayer op = server.getPlayerList().getPlayer(e.getKey());
            if (op != null) stop(op, bot + " is gone");
            else SESSIONS.remove(e.getKey());
        }
    }
}
