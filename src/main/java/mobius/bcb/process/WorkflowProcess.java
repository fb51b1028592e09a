package mobius.bcb.process;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import mobius.bcb.BotSettings;
import mobius.bcb.BotUtils;
import mobius.bcb.CraftHelper;
import mobius.bcb.workflow.Workflow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Plays back a recording.
 *
 * <p>Phases: run to the recording's origin (GotoProcess owns the path), then
 * REPLAY follows the timed frames with per-tick forward/strafe steering toward
 * a carrot a few frames ahead and fires actions by frame index. Off course or
 * stuck → RETURN.
 */
public class WorkflowProcess {

    /**
     * Not final: updatePlayer swaps in a new entity, and the running GotoProcess gets it too.
     */
    private EntityPlayerMPFake player;
    private final Workflow wf;
    private final BotSettings settings;

    private enum Phase { GOTO_START, REPLAY, RETURN }
    private Phase phase = Phase.GOTO_START;
    private GotoProcess gotoProc = null;

    /**
     * Frame cursor, also used in RETURN as the frame to rejoin, so replay resumes where it left
     * off rather than from the start.
     */
    private int idx = 0; // frame cursor
    private int actIdx = 0; // next action to execute
    /**
     * Look-ahead cursor into actions for early-started breaks; runs at or ahead of the actions it
     * has already handled.
     */
    private int breakPtr = 0; // frame-anchored breaks already started/skipped
    // Placements that did not land yet are re-fired, bounded.
    private int placeRetries = 0;
    // In-progress break: the player attacks the real block.
    private BlockPos pendingBreak = null;
    private int breakTicks = 0;
    private int breakDur = 0;
    private boolean done = false;
    /**
     * Consecutive ticks without reaching the current frame; over 100 sends the bot to RETURN.
     */
    private int catchUpTicks = 0;

    public WorkflowProcess(EntityPlayerMPFake player, Workflow wf, BotSettings settings) {
        this.player = player;
        this.wf = wf;
        this.settings = settings;
    }

    public boolean isDone() { return done; }

    public void updatePlayer(EntityPlayerMPFake p) {
        this.player = p;
        if (gotoProc != null) gotoProc.updatePlayer(p);
    }

    public void cancel() {
        // Clears movement inputs as well, so the bot doesn't keep walking after cancellation.
        if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
        stopPose();
    }

    private void stopPose() {
        // Inputs are cleared on both the action pack and the entity, so neither keeps the last
        // recorded pose.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        ap.setForward(0);
        ap.setStrafing(0);
        ap.setSneaking(false);
        player.setShiftKeyDown(false);
        ap.setSprinting(false);
        player.setSprinting(false);
        player.setJumping(false);
    }

    /** Per-tick steering toward the recorded future, not the recorded instant. */
    private void steerToFrame(ServerLevel world, Workflow.Frame f) {
        EntityPlayerActionPack ap = ((ServerPlayerInterface) player).getActionPack();
        Vec3 pos = player.position();

        // While a break is in progress, look at the block being attacked;
        // otherwise replay the recorded gaze of the current frame.
        if (pendingBreak != null) {
            Vec3 to = Vec3.atCenterOf(pendingBreak).subtract(player.getEyePosition());
            double dh = Math.sqrt(to.x * to.x + to.z * to.z);
            // Yaw 0 faces +Z. A block due +X gives atan2(-1, 0) = -90°, and a block above gives
            // negative pitch, looking up.
            player.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            player.setXRot((float) -Math.toDegrees(Math.atan2(to.y, dh)));
        } else {
            ap.look(f.yaw(), f.pitch());
            player.setYRot(f.yaw());
            player.setXRot(f.pitch());
        }
        ap.setSneaking(f.sneak());
        player.setShiftKeyDown(f.sneak());

        Vec3 aim = new Vec3(f.x(), f.y(), f.z());
        // Carrot: the first of the next 12 frames at least 0.6 m away horizontally. If none is
        // that far, the last frame scanned is used.
        for (int i = idx; i < Math.min(idx + 12, wf.frames.size()); i++) {
            Workflow.Frame g = wf.frames.get(i);
            aim = new Vec3(g.x(), g.y(), g.z());
            if (Math.hypot(g.x() - pos.x, g.z() - pos.z) >= 0.6) break; // carrot ~0.6m out
        }

        double dx = aim.x - pos.x, dz = aim.z - pos.z;
        double dist = Math.hypot(dx, dz);
        // Within 0.05 m, inputs stop so the bot doesn't jitter around the point.
        if (dist < 0.05) {
            ap.setForward(0);
            ap.setStrafing(0);
            ap.setSprinting(false);
            player.setSprinting(false);
        } else {
            double yawRad = Math.toRadians(player.getYRot());
            double sin = Math.sin(yawRad), cos = Math.cos(yawRad);
            // Target direction projected onto the facing. At yaw 0, a target due +Z gives fwd 1
            // and strafe 0.
            double fwd = (dz * cos - dx * sin) / dist; // -1..1
            double strafe = (dx * cos + dz * sin) / dist;
            // Throttle near the carrot to avoid overshooting it.
            double throttle = Math.min(1.0, dist / 0.3);
            ap.setForward((float) (fwd * throttle));
            ap.setStrafing((float) (strafe * throttle));
            // Sprint only where the recording did, and only when heading mostly forward.
            boolean sprint = f.sprint() && fwd > 0.6 && !f.sneak();
            ap.setSprinting(sprint);
            player.setSprinting(sprint);
        }

        // Jump for a recorded step up in the next few frames, or when the
        // carrot is clearly above the feet.
        boolean recordedJump = false;
        // Checks frames idx+1 to idx+3 for a rise of more than 0.12 above the current frame.
        for (int i = idx + 1; i < Math.min(idx + 4, wf.frames.size()); i++) {
            if (wf.frames.get(i).y() > f.y() + 0.12) { recordedJump = true; break; }
        }
        // Only from the ground; the carrot must be more than 0.55 above the feet to trigger a jump
        // on its own.
        boolean wantJump = player.onGround() && (recordedJump || aim.y - pos.y > 0.55);
        player.setJumping(wantJump);
    }

    private Vec3 framePos(int i) {
        Workflow.Frame f = wf.frames.get(i);
        return new Vec3(f.x(), f.y(), f.z());
    }

    public void tick() {
        // An empty recording ends at once; framePos(0) below needs at least one frame.
        if (done || wf.frames.isEmpty()) { done = true; return; }
        ServerLevel world = player.level();

        if (phase == Phase.GOTO_START || phase == Phase.RETURN) {
            // GOTO_START aims at frame 0; RETURN aims at the frame replay left off at.
            Vec3 target = framePos(phase == Phase.GOTO_START ? 0 : idx);
            if (player.position().distanceTo(target) <= 1.5) {
                phase = Phase.REPLAY;
                if (gotoProc != null) { gotoProc.cancel(); gotoProc = null; }
            } else {
                if (gotoProc == null) {
                    gotoProc = new GotoProcess(player, BlockPos.containing(target), 1);
                }
                gotoProc.tick();
                if (gotoProc.isDone()) {
                    gotoProc = null;
                    // Gave up before reaching: attempt replay anyway if close enough.
                    if (player.position().distanceTo(target) <= 2.5) phase = Phase.REPLAY;
                }
                // While navigating, no breaks, actions or steering happen.
                return;
            }
        }

        // Advance an in-progress break; a vanished block ends it.
        if (pendingBreak != null) {
            ServerPlayer sp = player;
            if (world.getBlockState(pendingBreak).isAir()) {
                pendingBreak = null;
            } else {
                breakTicks++;
                // Arm swing on ticks 1, 7, 13, and so on, every 6 ticks.
                if (breakTicks % 6 == 1) player.swing(InteractionHand.MAIN_HAND);
                // STOP is sent on tick 2, then every 40 ticks. The block counts as gone only
                // through the air check above.
                if (breakTicks == 2 || breakTicks % 40 == 0)
                    sp.gameMode.handleBlockBreakAction(pendingBreak,
                            ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                            Direction.UP, 384, breakTicks);
                // After 1200 ticks (a minute) the dig is restarted with START and the counter
                // reset.
                if (breakTicks > 20 * 60) { // restart the dig after a minute
                    sp.gameMode.handleBlockBreakAction(pendingBreak,
                            ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                            Direction.UP, 384, 0);
                    breakTicks = 0;
                }
            }
        }

        // Did walking/physics derail us from the recorded line? Bail to a replan.
        Vec3 expected = framePos(Math.min(idx, wf.frames.size() - 1));
        // More than 4 m from the current frame counts as derailed. The pose is cleared so the bot
        // stops walking off the line.
        if (player.position().distanceTo(expected) > 4.0) {
            phase = Phase.RETURN;
            stopPose();
            return;
        }

        // Frame-anchored breaks: start each recorded dig early enough to
        // finish by its recorded frame, when the block is within reach.
        // Only one break can be in progress at a time.
        if (pendingBreak == null)
        while (breakPtr < wf.actions.size()) {
            // The scan stops at the first non-break action still in the future, so breaks listed
            // after it wait until that frame is reached.
            Workflow.Action a = wf.actions.get(breakPtr);
            if (a.kind() != 0) {
                if (a.tick() <= idx) { breakPtr++; continue; } // skip non-break actions
                break;
            }
            BlockPos bpos = new BlockPos(a.bx(), a.by(), a.bz());
            BlockState st = world.getBlockState(bpos);
            if (st.isAir()) { breakPtr++; continue; } // already gone
            float hard = st.getDestroySpeed(world, bpos);
            // Hardness 0 or negative gives 0 ticks. For example, hardness 3.0 at speed 6 gives
            // ceil(15) = 15 ticks.
            int dur = hard <= 0 ? 0
                    : Math.max(0, (int) Math.ceil(hard * 30 / BotUtils.bestMiningSpeed(player, st)));
            // A break recorded at frame 100 taking 15 ticks starts once idx reaches 85.
            if (a.tick() - dur > idx) break; // not yet
            // 25 is 5², so the block center must be within 5 m of the eyes.
            if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(bpos)) > 25) break; // out of reach
            startRecordedBreak(world, bpos, st);
            breakPtr++;
            break; // one break start per tick
        }

        // Execute actions whose frame has been reached. A break stops the
        // loop for this tick; a placement that did not land is re-fired on
        // the next tick, up to a bounded number of retries.
        while (pendingBreak == null && actIdx < wf.actions.size() && wf.actions.get(actIdx).tick() <= idx) {
            Workflow.Action a = wf.actions.get(actIdx);
            if (a.kind() == 0) {
                // A recorded break not started yet by the frame-anchored pass.
                BlockPos p = new BlockPos(a.bx(), a.by(), a.bz());
                BlockState st = world.getBlockState(p);
                if (st.isAir()) { actIdx++; continue; }
                startRecordedBreak(world, p, st);
                // Moves the look-ahead cursor past this break so it isn't started a second time.
                if (breakPtr <= actIdx) breakPtr = actIdx + 1;
                actIdx++;
                break;
            }
            // Computed before execute: once placed, the clicked cell may no longer be replaceable,
            // and the target would shift to the neighbor.
            BlockPos target = a.kind() == 1 ? placementTarget(world, a) : null;
            // A false result ends the whole workflow, not just this action.
            if (!execute(world, a)) { done = true; stopPose(); return; }
            if (target == null || placementLanded(world, a, target)) {
                placeRetries = 0;
                actIdx++;
            } else {
                // Didn't land yet: re-fire next tick, bounded so an
                // impossible placement can't wedge the workflow.
                if (++placeRetries > 20) { placeRetries = 0; actIdx++; continue; }
                break;
            }
        }

        // On the last frame, the bot holds still so the pending dig can finish before the finish
        // or loop logic runs.
        if (pendingBreak != null && idx >= wf.frames.size() - 1) return; // finish the dig

        // Steer toward the recorded future; stall too long → bail to a replan.
        Workflow.Frame f = wf.frames.get(idx);
        steerToFrame(world, f);
        double gap = player.position().distanceTo(framePos(idx));
        // Arrived when close to the frame, or when the next frame is already nearer.
        boolean arrived = gap <= 0.75
                || (idx + 1 < wf.frames.size()
                    && player.position().distanceTo(framePos(idx + 1)) < gap);
        if (!arrived) {
            // 100 ticks is 5 s without reaching a frame.
            if (++catchUpTicks > 100) {
                catchUpTicks = 0;
                phase = Phase.RETURN;
                stopPose();
            }
            return;
        }
        catchUpTicks = 0;
        idx++;
        if (idx >= wf.frames.size()) {
            // Looping resets all cursors and walks back to frame 0 before replaying.
            if (settings.workflowLoop) {
                idx = 0;
                actIdx = 0;
                breakPtr = 0;
                phase = Phase.GOTO_START;
                BotUtils.broadcast(player, "§6§lWORKFLOW §7cycle done — looping back to start.");
            } else {
                BotUtils.broadcast(player, "§6§lWORKFLOW §7'" + wf.name + "' finished.");
                done = true;
                stopPose();
            }
        }
    }

    /** @return false iff the workflow must abort (out of a needed item, or a craft failed). */
    private boolean execute(ServerLevel world, Workflow.Action a) {
        ServerPlayer sp = player;
        BlockPos pos = new BlockPos(a.bx(), a.by(), a.bz());

        switch (a.kind()) {
            case 1, 2 -> {
                // A placement whose block is already there counts as done,
                // checked before the item is demanded.
                if (a.kind() == 1 && placementAlreadyDone(world, a)) {
                    return true;
                }
                if (isEmptyHanded(a.item())) {
                    // With no way to empty the hand, the action is skipped without aborting the
                    // workflow.
                    if (!emptyHand()) return true;
                } else if (!selectItem(a.item())) {
                    BotUtils.broadcastError(player, "§c[Möbius Automata] §7Out of §f"
                            + a.item() + "§7 — workflow stopped.");
                    return false;
                }
                if (a.kind() == 1) {
                    // An out-of-range face index is clamped to the last direction.
                    Direction face = Direction.values()[Math.min(a.face(), Direction.values().length - 1)];
                    // Center of the clicked face. For UP at (x, y, z), this is (x+0.5, y+1,
                    // z+0.5).
                    Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
                    sp.gameMode.useItemOn(sp, world,
                            player.getInventory().getItem(player.getInventory().getSelectedSlot()),
                            InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
                } else {
                    sp.gameMode.useItem(sp, world,
                            player.getInventory().getItem(player.getInventory().getSelectedSlot()),
                            InteractionHand.MAIN_HAND);
                }
            }
            case 3 -> {
                Container container = HopperBlockEntity.getContainerAt(world, pos);
                if (container != null) {
                    // Withdraw first, then deposit.
                    for (Workflow.Transfer t : a.transfers()) {
                        if (t.count() < 0) {
                            withdraw(container, BuiltInRegistries.ITEM.getValue(Identifier.parse(t.item())), -t.count());
                        }
                    }
                    for (Workflow.Transfer t : a.transfers()) {
                        if (t.count() > 0) {
                            deposit(container, BuiltInRegistries.ITEM.getValue(Identifier.parse(t.item())), t.count());
                        }
                    }
                    container.setChanged();
                }
                // A missing container transfers nothing; the replay carries on.
            }
            case 4 -> {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a.item()));
                int got = CraftHelper.craftHere(player, item, a.count());
                if (got <= 0) {
                    BotUtils.broadcastError(player, "§c[Möbius Automata] §7Can't craft §f"
                            + a.item() + "§7 (missing ingredients or crafting table) — workflow stopped.");
                    return false;
                }
            }
            case 5 -> {
                // Drop up to the recorded count of this item from the inventory.
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a.item()));
                Inventory inv = player.getInventory();
                int left = a.count();
                // Having fewer than the count drops only what is there; this case never aborts.
                for (int i = 0; i < inv.getNonEquipmentItems().size() && left > 0; i++) {
                    ItemStack st = inv.getItem(i);
                    if (st.isEmpty() || st.getItem() != item) continue;
                    int n = Math.min(left, st.getCount());
                    ItemStack tossed = st.copyWithCount(n);
                    st.shrink(n);
                    inv.setItem(i, st.isEmpty() ? ItemStack.EMPTY : st);
                    sp.drop(tossed, false, false);
                    left -= n;
                }
            }
            default -> {
            }
        }
        return true;
    }

    /** Start an attacked break and arm the in-progress state the break
     *  advancer above finishes. Short digs complete immediately. */
    private void startRecordedBreak(ServerLevel world, BlockPos pos, BlockState st) {
        ServerPlayer sp = player;
        BotUtils.selectBestMiningTool(player, st);
        float hard = st.getDestroySpeed(world, pos);
        float speed = BotUtils.bestMiningSpeed(player, st);
        int dur = hard <= 0 ? 0
                : Math.max(0, (int) Math.ceil(hard * 30 / speed));
        sp.gameMode.handleBlockBreakAction(pos,
                ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK,
                Direction.UP, 384, 0);
        // Digs of 1 tick or less are finished at once with STOP and never become pending.
        if (dur <= 1) {
            sp.gameMode.handleBlockBreakAction(pos,
                    ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK,
                    Direction.UP, 384, 1);
        } else {
            pendingBreak = pos;
            breakTicks = 0;
            breakDur = dur;
        }
    }

    /** True when the target cell of a place action holds the placed block,
     *  or when the action's item has no block. */
    private boolean placementLanded(ServerLevel world, Workflow.Action a, BlockPos target) {
        Block b = placedBlock(a);
        return b == null || world.getBlockState(target).is(b);
    }

    /** The cell a place action lands in: the clicked block when replaceable,
     *  else the face neighbor. */
    private BlockPos placementTarget(ServerLevel world, Workflow.Action a) {
        BlockPos clicked = new BlockPos(a.bx(), a.by(), a.bz());
        Direction face = Direction.values()[Math.min(a.face(), Direction.values().length - 1)];
        return world.getBlockState(clicked).canBeReplaced() ? clicked
                : clicked.relative(face);
    }

    private Block placedBlock(Workflow.Action a) {
        // An empty hand places nothing.
        if (isEmptyHanded(a.item())) return null;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a.item()));
        return item instanceof BlockItem bi ? bi.getBlock() : null;
    }

    /** True when the place target already holds the placed block. Items
     *  without a block never count. */
    private boolean placementAlreadyDone(ServerLevel world, Workflow.Action a) {
        Block b = placedBlock(a);
        return b != null && world.getBlockState(placementTarget(world, a)).is(b);
    }

    /** Move up to {@code want} items of this type from a container into the bot. */
    private void withdraw(Container container, Item item, int want) {
        int left = want;
        for (int i = 0; i < container.getContainerSize() && left > 0; i++) {
            ItemStack st = container.getItem(i);
            if (st.getItem() == item) {
                int take = Math.min(left, st.getCount());
                ItemStack moved = st.copy();
                moved.setCount(take);
                player.getInventory().add(moved);
                // Whatever add() could not fit is still in moved.
                if (!moved.isEmpty()) player.drop(moved, false); // inventory full → at feet, not lost
                st.shrink(take);
                container.setItem(i, st.isEmpty() ? ItemStack.EMPTY : st);
                left -= take;
            }
        }
    }

    /** Deposit this many of the item from the bot's inventory into a
     *  container. Stops if the container fills up. */
    private void deposit(Container container, Item item, int amount) {
        Inventory inv = player.getInventory();
        int left = amount;
        for (int i = 0; i < inv.getNonEquipmentItems().size() && left > 0; i++) {
            ItemStack st = inv.getItem(i);
            if (st.getItem() == item) {
                int give = Math.min(left, st.getCount());
                ItemStack moved = st.copy();
                moved.setCount(give);
                insertInto(container, moved);
                // insertInto leaves the remainder in moved. For example, give 64 with 10 left over
                // means 54 deposited, then the loop stops.
                int deposited = give - moved.getCount();
                st.shrink(deposited);
                inv.setItem(i, st.isEmpty() ? ItemStack.EMPTY : st);
                left -= deposited;
                if (moved.getCount() > 0) return; // container full
            }
        }
    }

    /** Insert as much of {@code stack} as fits, respecting container slot
     *  rules and stacking onto matching partial stacks first. Whatever
     *  doesn't fit stays in {@code stack}. */
    private void insertInto(Container container, ItemStack stack) {
        int max = stack.getMaxStackSize();

        // Furnaces: anything the fuel slot accepts goes there first.
        if (container instanceof AbstractFurnaceBlockEntity && container.getContainerSize() > 2
                && container.canPlaceItem(1, stack)) {
            ItemStack st = container.getItem(1);
            if (st.isEmpty()) {
                // The whole stack goes in, and the caller sees 0 left.
                container.setItem(1, stack.copy());
                stack.setCount(0);
                return;
            }
            if (st.getItem() == stack.getItem() && st.getCount() < max) {
                int add = Math.min(stack.getCount(), max - st.getCount());
                st.grow(add);
                stack.shrink(add);
                container.setItem(1, st);
                if (stack.isEmpty()) return;
            }
        }

        // Top up matching partial stacks first.
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack st = container.getItem(i);
            // Slot rules still apply to matching stacks, so a slot that refuses the item is left
            // alone.
            if (st.getItem() == stack.getItem() && st.getCount() < max && container.canPlaceItem(i, stack)) {
                int add = Math.min(stack.getCount(), max - st.getCount());
                st.grow(add);
                stack.shrink(add);
                container.setItem(i, st);
            }
        }
        // Then open slots.
        for (int i = 0; i < container.getContainerSize() && !stack.isEmpty(); i++) {
            if (container.getItem(i).isEmpty() && container.canPlaceItem(i, stack)) {
                // A copy goes in and the original is zeroed, so the caller sees nothing left over.
                container.setItem(i, stack.copy());
                stack.setCount(0);
            }
        }
    }

    /** True when the recorded item means "hand empty". */
    private static boolean isEmptyHanded(String itemId) {
        return itemId == null || itemId.isEmpty() || itemId.equals("minecraft:air");
    }

    /** Empty the bot's hand without discarding anything: select an empty
     *  hotbar slot, else move the held stack into an empty main-inventory
     *  slot. With no empty slot anywhere, succeeds only if the held item is
     *  not a block. */
    private boolean emptyHand() {
        Inventory inv = player.getInventory();
        int sel = inv.getSelectedSlot();
        if (inv.getItem(sel).isEmpty()) return true;
        // Slots 0 to 8 are the hotbar.
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).isEmpty()) { inv.setSelectedSlot(i); return true; }
        }
        for (int i = 9; i < inv.getNonEquipmentItems().size(); i++) {
            if (inv.getItem(i).isEmpty()) {
                // Moves, not drops: the held stack goes to the empty slot, so nothing is lost.
                inv.setItem(i, inv.getItem(sel).copy());
                inv.setItem(sel, ItemStack.EMPTY);
                return true;
            }
        }
        // With no empty slot, a held non-block item still counts as an empty hand.
        return !(inv.getItem(sel).getItem() instanceof BlockItem);
    }

    /** Make the item the player's main hand, preferring an existing hotbar
     *  stack, then swapping one in from the wider inventory. Returns false
     *  if the item isn't on the bot anywhere. */
    private boolean selectItem(String itemId) {
        if (isEmptyHanded(itemId)) return emptyHand();
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
        Inventory inv = player.getInventory();
        int sel = inv.getSelectedSlot();
        if (inv.getItem(sel).getItem() == item) return true;
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).getItem() == item) { inv.setSelectedSlot(i); return true; }
        }
        for (int i = 9; i < inv.getNonEquipmentItems().size(); i++) {
            if (inv.getItem(i).getItem() == item) {
                // A swap, so the stack previously held takes the found item's slot rather than
                // being discarded.
                ItemStack tmp = inv.getItem(sel).copy();
                inv.setItem(sel, inv.getItem(i).copy());
                inv.setItem(i, tmp);
                return true;
            }
        }
        return false;
    }
}
