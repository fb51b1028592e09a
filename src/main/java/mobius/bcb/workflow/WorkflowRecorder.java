/*
 * Captures a repeatable player routine on the server as a Workflow of per-tick position frames
 * plus discrete actions, keyed by operator UUID in a shared session map. begin arms a session, and
 * register must run once to install the tick handler and the block-break, block-use and item-use
 * hooks. onCraft and onDrop are public entry points that callers feed for crafting and discarding.
 * Each server tick walks the sessions, detects SHIFT double-taps to start and stop recording,
 * samples a frame, and tracks container screens to log item differences. On the stopping
 * double-tap, the workflow is trimmed and then saved or discarded.
 */
package mobius.bcb.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

/** Records a cyclic workflow per operator. Arming starts a session: walk to the start,
 *  double-tap SHIFT to begin recording and double-tap again to SAVE. The closing double-tap
 *  is trimmed from the recording. Block-breaks, block-uses, item-uses, container transfers,
 *  crafts and drops are logged as discrete Actions. */
public final class WorkflowRecorder {
    private WorkflowRecorder() {}

    /**
     * Measured in server ticks between two rising SHIFT edges, so 10 ticks at 20 ticks per second
     * is half a second.
     */
    private static final int DOUBLE_TAP_WINDOW = 10;   // ticks (0.5s)
    /**
     * Frames are sampled once per tick while recording, so 24000 / 20 = 1200 s, which is 20
     * minutes; hitting it saves without trimming.
     */
    private static final int MAX_FRAMES = 24000;       // 20 minutes safety cap

    /**
     * Per-operator mutable state, touched from the tick handler and the event hooks.
     */
    private static final class Session {
        Workflow wf = new Workflow();
        boolean recording = false;          // false until the operator drops START
        /**
         * Previous tick's sneak state, used so only the press edge (false to true) counts as a
         * tap.
         */
        boolean sneakPrev = false;
        /**
         * Starts far in the past so the very first press can never be taken as the second half of
         * a double-tap.
         */
        int lastSneakPress = -1000;
        /**
         * Frame count at the first tap of a possible double-tap, used as the trim point; -1 means
         * no tap was seen yet.
         */
        int firstOfDouble = -1;
        int tick = 0;
        /**
         * Countdown for re-sending the pre-recording title; starting at 0 makes the first prompt
         * appear on the first tick.
         */
        int promptTick = 0;
        BlockPos pendingContainerPos = null;   // set on right-click of a container block
        int pendingContainerTick = 0;
        BlockPos containerPos = null;          // container with an open screen
        Map<Item, Integer> containerBefore = null;
        int containerOpenFrame = -1;
    }

    /**
     * A concurrent map, so the tick loop can remove entries while iterating over it.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Arms a recording session for the operator. */
    public static void begin(ServerPlayer op, String name) {
        // A new session replaces any earlier one for the same operator, discarding its unsaved
        // data.
        Session s = new Session();
        s.wf.name = name;
        s.wf.owner = op.getUUID();
        s.wf.dim = op.level().dimension().identifier().toString();
        SESSIONS.put(op.getUUID(), s);
        op.sendSystemMessage(Component.literal("§6§lWORKFLOW §7— recording '" + name + "' armed."));
    }

    public static boolean isRecording(UUID op) {
        Session s = SESSIONS.get(op);
        return s != null && s.recording;
    }

    /** Hooks + ticking. Call once. */
    public static void register() {
        // The recording itself happens in tick; the hooks below only append actions while a
        // session is actually recording.
        ServerTickEvents.END_SERVER_TICK.register(WorkflowRecorder::tick);

        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            Session s = player instanceof ServerPlayer sp ? SESSIONS.get(sp.getUUID()) : null;
            if (s == null || !s.recording) return;
            // Action ticks are frame indices (frames.size()), not server ticks, so they line up
            // with the sampled path and with the trim in tick.
            s.wf.actions.add(new Workflow.Action(s.wf.frames.size(), 0,
                    pos.getX(), pos.getY(), pos.getZ(), 1, heldId((ServerPlayer) player)));
        });

        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                Session s = SESSIONS.get(sp.getUUID());
                if (s != null && s.recording) {
                    BlockPos bp = hit.getBlockPos();
                    // Positions that resolve to a container are not logged here;
                    // handleContainerSession turns them into a transfer action if a screen opens.
                    if (HopperBlockEntity.getContainerAt(sp.level(), bp) != null) {
                        // Container: defer — wait to see if a screen opens.
                        s.pendingContainerPos = bp;
                        s.pendingContainerTick = s.tick;
                    } else {
                        s.wf.actions.add(new Workflow.Action(s.wf.frames.size(), 1,
                                bp.getX(), bp.getY(), bp.getZ(), hit.getDirection().ordinal(), heldId(sp)));
                    }
                }
            }
            // PASS lets vanilla handling continue, which is what opens the container screen the
            // deferred logging waits for.
            return InteractionResult.PASS;
        });

        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer sp) {
                Session s = SESSIONS.get(sp.getUUID());
                if (s != null && s.recording) {
                    s.wf.actions.add(new Workflow.Action(s.wf.frames.size(), 2,
                            0, 0, 0, 1, heldId(sp)));
                }
            }
            return InteractionResult.PASS;
        });
    }

    private static String heldId(ServerPlayer p) {
        // Returns the registry key of the main-hand item as a string, which becomes the action's
        // item field.
        return BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).toString();
    }

    /** Remember the item of the last quick-craft click so onCraft can record it even if 'taken'
     *  is empty. */
    private static net.minecraft.world.item.ItemStack pendingQuickCraft = net.minecraft.world.item.ItemStack.EMPTY;
    /**
     * The value is held in one static field shared by all players, and onCraft consumes and clears
     * it on the next call.
     */
    public static void notePendingQuickCraft(net.minecraft.world.item.ItemStack crafted) { pendingQuickCraft = crafted; }

    /** Player crafted an item from a result slot. Record as CRAFT; coalesce rapid repeats (shift-spam). */
    public static void onCraft(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack taken) {
        // Falls back to the noted quick-craft stack when the taken stack is empty; either way the
        // pending value is reset so it is used at most once.
        net.minecraft.world.item.ItemStack crafted = taken.isEmpty() ? pendingQuickCraft : taken;
        pendingQuickCraft = net.minecraft.world.item.ItemStack.EMPTY;
        if (crafted.isEmpty() || !(player instanceof ServerPlayer sp)) return;
        Session s = SESSIONS.get(sp.getUUID());
        if (s == null || !s.recording) return;
        String id = BuiltInRegistries.ITEM.getKey(crafted.getItem()).toString();
        int frame = s.wf.frames.size();
        // Coalesce a burst of crafts of the same item within ~5 s into one CRAFT action with a summed count.
        java.util.List<Workflow.Action> acts = s.wf.actions;
        if (!acts.isEmpty()) {
            Workflow.Action last = acts.get(acts.size() - 1);
            // Coalesces only with the newest action. For example, a CRAFT at frame 300 followed by
            // the same item at frame 380 (80 ≤ 100 frames, about 5 s) merges. The merged action
            // keeps frame 300 and adds the counts.
            if (last.kind() == 4 && last.item().equals(id) && frame - last.tick() <= 100) {
                acts.set(acts.size() - 1, new Workflow.Action(last.tick(), 4, last.bx(), last.by(), last.bz(), 1, id, last.count() + crafted.getCount(), java.util.List.of()));
                return;
            }
        }
        // A new CRAFT action is stamped with the player's block position at the time of crafting.
        BlockPos p = sp.blockPosition();
        acts.add(new Workflow.Action(frame, 4, p.getX(), p.getY(), p.getZ(), 1, id, crafted.getCount(), java.util.List.of()));
    }

    /** Player discarded items. Record as DROP; coalesce a rapid stream into one action. */
    public static void onDrop(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack dropped) {
        if (dropped == null || dropped.isEmpty() || !(player instanceof ServerPlayer sp)) return;
        Session s = SESSIONS.get(sp.getUUID());
        if (s == null || !s.recording) return;
        String id = BuiltInRegistries.ITEM.getKey(dropped.getItem()).toString();
        int amount = dropped.getCount();
        int frame = s.wf.frames.size();
        java.util.List<Workflow.Action> acts = s.wf.actions;
        if (!acts.isEmpty()) {
            Workflow.Action last = acts.get(acts.size() - 1);
            // Same merge rule as onCraft, applied to kind 5. For example, dropping 16 cobblestone
            // at frame 500 and 16 more at frame 560 yields one action with count 32 at frame 500.
            if (last.kind() == 5 && last.item().equals(id) && frame - last.tick() <= 100) {
                acts.set(acts.size() - 1, new Workflow.Action(last.tick(), 5, last.bx(), last.by(), last.bz(), 1, id, last.count() + amount, java.util.List.of()));
                return;
            }
        }
        BlockPos p = sp.blockPosition();
        acts.add(new Workflow.Action(frame, 5, p.getX(), p.getY(), p.getZ(), 1, id, amount, java.util.List.of()));
    }

    private static void tick(MinecraftServer server) {
        for (Map.Entry<UUID, Session> e : SESSIONS.entrySet()) {
            ServerPlayer op = server.getPlayerList().getPlayer(e.getKey());
            Session s = e.getValue();
            // Sessions whose operator is no longer online are dropped with nothing saved.
            if (op == null) { SESSIONS.remove(e.getKey()); continue; }
            s.tick++;
            boolean sneak = op.isShiftKeyDown();
            boolean doubleTap = false;
            if (sneak && !s.sneakPrev) {
                // If the first press is at tick 100 and the second at tick 106, then 6 ≤ 10 and it
                // is a double-tap. lastSneakPress and firstOfDouble keep the values from the first
                // press.
                if (s.tick - s.lastSneakPress <= DOUBLE_TAP_WINDOW) {
                    doubleTap = true;
                } else {
                    s.lastSneakPress = s.tick;
                    // Remembers where the frame list stood at the first tap so the END gesture can
                    // be cut out later.
                    s.firstOfDouble = s.wf.frames.size();
                }
            }
            s.sneakPrev = sneak;

            if (!s.recording) {
                // Re-sends the start prompt every 50 ticks (2.5 s) while waiting for the START
                // double-tap.
                if (--s.promptTick <= 0) {
                    s.promptTick = 50;
                    op.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("Walk to your START position").withStyle(ChatFormatting.GOLD)));
                    op.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("double-tap SHIFT to begin recording").withStyle(ChatFormatting.WHITE)));
                }
                if (doubleTap) {   // drop START
                    s.recording = true;
                    // Clearing here makes the recording begin exactly at the START gesture,
                    // discarding anything appended before it.
                    s.wf.frames.clear();
                    s.wf.actions.clear();
                    op.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("● RECORDING").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
                    op.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("do the cycle — double-tap SHIFT at the END").withStyle(ChatFormatting.WHITE)));
                }
                continue;
            }

            // Recording (START dropped): sample + watch for END.
            s.wf.frames.add(new Workflow.Frame(op.getX(), op.getY(), op.getZ(),
                    op.getYRot(), op.getXRot(), sneak, op.isSprinting()));
            // Refreshes the elapsed-time overlay every 4 ticks, not every tick.
            if (s.tick % 4 == 0)
                op.sendOverlayMessage(Component.literal("§c⏺ " + fmt(s.wf.frames.size())));

            // Container logging — snapshot a block container's contents across its screen session.
            handleContainerSession(s, op);

            if (doubleTap || s.wf.frames.size() >= MAX_FRAMES) {
                // drop END + trim the frames and actions recorded since the first tap of the double-tap
                if (doubleTap && s.firstOfDouble >= 0 && s.firstOfDouble < s.wf.frames.size()) {
                    s.wf.frames.subList(s.firstOfDouble, s.wf.frames.size()).clear();
                    int cut = s.firstOfDouble;
                    s.wf.actions.removeIf(a -> a.tick() >= cut);
                }
                // Fewer than 20 frames, that is under one second of path after trimming, is thrown
                // away rather than saved.
                if (s.wf.frames.size() < 20) {
                    op.sendSystemMessage(Component.literal("§c[Möbius Automata] §7Recording too short — discarded."));
                } else {
                    s.wf.save(server);
                    op.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("SAVED").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)));
                    op.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("'" + s.wf.name + "' — " + fmt(s.wf.frames.size())
                                    + ", " + s.wf.actions.size() + " actions").withStyle(ChatFormatting.WHITE)));
                    op.sendSystemMessage(Component.literal("§6§lWORKFLOW §7'" + s.wf.name + "' saved. "
                            + "Run it: §f/bot <name> doworkflow " + s.wf.name));
                }
                // The session ends whether the workflow was saved or discarded.
                SESSIONS.remove(e.getKey());
            }
        }
    }

    /** Detect container open/close + diff contents to log a container action. */
    private static void handleContainerSession(Session s, ServerPlayer op) {
        ServerLevel world = op.level();
        // Any menu other than the player's own inventory counts as an open screen.
        boolean screenOpen = op.containerMenu != op.inventoryMenu;

        // If we right-clicked a container and a screen is now open, start capturing.
        if (s.containerPos == null && s.pendingContainerPos != null) {
            // The first tick the screen is seen open, a snapshot of the container's item totals is
            // taken and the action is anchored to that frame.
            if (screenOpen) {
                Container inv = HopperBlockEntity.getContainerAt(world, s.pendingContainerPos);
                if (inv != null) {
                    s.containerPos = s.pendingContainerPos;
                    s.containerBefore = countItems(inv);
                    s.containerOpenFrame = s.wf.frames.size();
                }
                s.pendingContainerPos = null;
            } else if (s.tick - s.pendingContainerTick > 5) {
                // Not actually a container interaction (or it opened nothing) — forget it.
                s.pendingContainerPos = null;
            }
        }

        // If a capture was in progress and the screen closed, diff and log.
        if (s.containerPos != null && !screenOpen) {
            Container inv = HopperBlockEntity.getContainerAt(world, s.containerPos);
            List<Workflow.Transfer> tr = new ArrayList<>();
            if (inv != null) {
                Map<Item, Integer> after = countItems(inv);
                Set<Item> items = new HashSet<>();
                items.addAll(s.containerBefore.keySet());
                items.addAll(after.keySet());
                for (Item it : items) {
                    // A positive delta means items went into the container. For example, 10 coal
                    // before and 4 after gives -6, meaning 6 were taken out.
                    int delta = after.getOrDefault(it, 0) - s.containerBefore.getOrDefault(it, 0);
                    if (delta != 0) tr.add(new Workflow.Transfer(BuiltInRegistries.ITEM.getKey(it).toString(), delta));
                }
            }
            // Nothing is logged when no item count changed, or when the block no longer holds a
            // container (inv is null).
            if (!tr.isEmpty()) s.wf.actions.add(new Workflow.Action(s.containerOpenFrame, 3,
                    s.containerPos.getX(), s.containerPos.getY(), s.containerPos.getZ(), 1, "", tr));
            s.containerPos = null;
            s.containerBefore = null;
        }
    }

    private static Map<Item, Integer> countItems(Container inv) {
        Map<Item, Integer> m = new HashMap<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Totals are keyed by Item only, so slots holding 64 and 10 of the same item become 74
            // regardless of other stack data.
            if (!stack.isEmpty()) m.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
        return m;
    }

    private static String fmt(int frames) {
        // Converts frames to m:ss at 20 frames per second. For example, 1250 frames is 62 s, shown
        // as "1:02".
        int secs = frames / 20;
        return (secs / 60) + ":" + String.format("%02d", secs % 60);
    }
}
