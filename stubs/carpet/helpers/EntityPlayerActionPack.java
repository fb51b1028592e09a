// Stand-in for Carpet's carpet.helpers.EntityPlayerActionPack (plain; members the mod calls).
package carpet.helpers;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A player's held inputs and repeated actions. {@link #onUpdate()} runs once a tick from the
 * player's own tick and turns them into movement inputs and game-mode actions.
 */
public class EntityPlayerActionPack {
    private static final double BLOCK_REACH = 4.5;
    private static final double ENTITY_REACH = 3.0;

    private final ServerPlayer player;
    private final Map<ActionType, Action> actions = new EnumMap<>(ActionType.class);
    private float forward;
    private float strafing;
    private boolean sneaking;
    private boolean sprinting;

    // Block being broken by ATTACK, its progress, and the pause after a break.
    private BlockPos currentBlock;
    private float curBlockDamage;
    private int blockHitDelay;
    // Ticks before a held USE repeats (as holding the right button does).
    private int itemUseCooldown;

    public EntityPlayerActionPack(ServerPlayer player) {
        this.player = player;
    }

    public EntityPlayerActionPack start(ActionType type, Action action) {
        Action previous = actions.remove(type);
        if (previous != null) type.stop(player, previous, this);
        if (action != null) actions.put(type, action);
        return this;
    }

    public EntityPlayerActionPack setSneaking(boolean doSneak) {
        sneaking = doSneak;
        player.setShiftKeyDown(doSneak);
        if (sprinting && sneaking) setSprinting(false);
        return this;
    }

    public EntityPlayerActionPack setSprinting(boolean doSprint) {
        sprinting = doSprint;
        player.setSprinting(doSprint);
        if (sneaking && sprinting) setSneaking(false);
        return this;
    }

    public EntityPlayerActionPack setForward(float value) {
        forward = value;
        return this;
    }

    public EntityPlayerActionPack setStrafing(float value) {
        strafing = value;
        return this;
    }

    public EntityPlayerActionPack look(Direction direction) {
        return switch (direction) {
            case NORTH -> look(180, 0);
            case SOUTH -> look(0, 0);
            case EAST -> look(-90, 0);
            case WEST -> look(90, 0);
            case UP -> look(player.getYRot(), -90);
            case DOWN -> look(player.getYRot(), 90);
        };
    }

    public EntityPlayerActionPack look(float yaw, float pitch) {
        player.setYRot(yaw % 360);
        player.setXRot(Mth.clamp(pitch, -90, 90));
        return this;
    }

    /** Turns the eyes onto a point. */
    public EntityPlayerActionPack lookAt(Vec3 target) {
        Vec3 eye = player.getEyePosition();
        double dx = target.x - eye.x, dy = target.y - eye.y, dz = target.z - eye.z;
        double dh = Math.sqrt(dx * dx + dz * dz);
        return look((float) Math.toDegrees(Math.atan2(-dx, dz)), (float) -Math.toDegrees(Math.atan2(dy, dh)));
    }

    public EntityPlayerActionPack turn(float yaw, float pitch) {
        return look(player.getYRot() + yaw, player.getXRot() + pitch);
    }

    /** Hotbar slot 1-9. */
    public EntityPlayerActionPack setSlot(int slot) {
        player.getInventory().setSelectedSlot(Mth.clamp(slot, 1, 9) - 1);
        return this;
    }

    /** Rides the nearest entity within 3 blocks (only animals, if asked). */
    public EntityPlayerActionPack mount(boolean onlyRideables) {
        // With onlyRideables this stub accepts any Animal, unlike Carpet, whose pack keeps only
        // minecarts, boats and horses.
        List<Entity> near = player.level().getEntities(player, player.getBoundingBox().inflate(3.0, 1.0, 3.0));
        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : near) {
            if (onlyRideables && !(e instanceof net.minecraft.world.entity.animal.Animal)) continue;
            double d = e.distanceToSqr(player);
            if (d < bestDist) { bestDist = d; best = e; }
        }
        if (best != null) player.startRiding(best);
        return this;
    }

    public EntityPlayerActionPack dismount() {
        player.stopRiding();
        return this;
    }

    public EntityPlayerActionPack stopMovement() {
        setSneaking(false);
        setSprinting(false);
        forward = 0.0F;
        strafing = 0.0F;
        return this;
    }

    public EntityPlayerActionPack stopAll() {
        for (ActionType type : actions.keySet().toArray(new ActionType[0])) start(type, null);
        return stopMovement();
    }

    /** One tick: runs due actions, then sets the movement inputs the player's movement reads. */
    public void onUpdate() {
        // Every action ticks here each time. Carpet's pack skips ATTACK in a tick where USE has
        // just done something, which this loop does not.
        for (ActionType type : actions.keySet().toArray(new ActionType[0])) {
            Action action = actions.get(type);
            if (action != null && action.tick(this, type)) actions.remove(type);
        }
        // A real player's own inputs are only overridden while the pack moves it.
        float vel = sneaking ? 0.3F : 1.0F;
        boolean fake = player instanceof carpet.patches.EntityPlayerMPFake;
        if (forward != 0.0F || fake) player.zza = forward * vel;
        if (strafing != 0.0F || fake) player.xxa = strafing * vel;
    }

    // ── what the player points at ────────────────────────────────────────────

    /** The entity or block in front of the eyes within reach, or null. */
    static HitResult getTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = Vec3.directionFromRotation(player.getXRot(), player.getYRot());
        // Reach here is fixed at 4.5 blocks for blocks and 3 for entities whatever the game mode.
        // In Carpet the ray trace's reach depends on the player, and it is longer in creative.
        Vec3 blockEnd = eye.add(look.scale(BLOCK_REACH));
        BlockHitResult block = player.level().clip(
                new ClipContext(eye, blockEnd, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double blockDist = block.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : block.getLocation().distanceTo(eye);
        Vec3 entityEnd = eye.add(look.scale(ENTITY_REACH));
        Entity best = null;
        double bestDist = Math.min(blockDist, ENTITY_REACH);
        for (Entity e : player.level().getEntities(player, new AABB(eye, entityEnd).inflate(1.0))) {
            if (!e.isPickable() || e.isSpectator()) continue;
            AABB box = e.getBoundingBox();
            Vec3 at = box.contains(eye) ? eye : box.clip(eye, entityEnd).orElse(null);
            if (at == null) continue;
            double d = at.distanceTo(eye);
            if (d <= bestDist) { bestDist = d; best = e; }
        }
        if (best != null) return new net.minecraft.world.phys.EntityHitResult(best);
        return block.getType() == HitResult.Type.MISS ? null : block;
    }

    /** Swaps what the main hand and the offhand hold. */
    public static void swapHands(ServerPlayer player) {
        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
        player.setItemInHand(InteractionHand.MAIN_HAND, off);
    }

    /** A spear stab: hits the entity in front, if any. */
    public static void stab(ServerPlayer player) {
        if (getTarget(player) instanceof net.minecraft.world.phys.EntityHitResult eh) {
            player.attack(eh.getEntity());
            player.swing(InteractionHand.MAIN_HAND);
        }
    }

    // ── the action kinds ─────────────────────────────────────────────────────

    public enum ActionType {
        USE {
            @Override boolean execute(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                if (ap.itemUseCooldown > 0) { ap.itemUseCooldown--; return true; }
                if (player.isUsingItem()) return true;
                HitResult hit = getTarget(player);
                for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack stack = player.getItemInHand(hand);
                    // Unlike Carpet, no mayInteract or build-height check comes before useItemOn,
                    // and no interactAt is tried on an entity before interactOn.
                    if (hit instanceof BlockHitResult bh) {
                        ServerLevel level = player.level();
                        InteractionResult r = player.gameMode.useItemOn(player, level, stack, hand, bh);
                        if (r.consumesAction()) {
                            player.swing(hand);
                            ap.itemUseCooldown = 3;
                            return true;
                        }
                    } else if (hit instanceof net.minecraft.world.phys.EntityHitResult eh) {
                        if (player.interactOn(eh.getEntity(), hand).consumesAction()) {
                            ap.itemUseCooldown = 3;
                            return true;
                        }
                    }
                    if (player.gameMode.useItem(player, player.level(), stack, hand).consumesAction()) {
                        ap.itemUseCooldown = 3;
                        return true;
                    }
                }
                return false;
            }

            @Override void inactiveTick(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                ap.itemUseCooldown = 0;
                player.releaseUsingItem();
            }

            @Override void stop(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                ap.itemUseCooldown = 0;
                player.releaseUsingItem();
            }
        },
        ATTACK {
            @Override boolean execute(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                HitResult hit = getTarget(player);
                if (hit instanceof net.minecraft.world.phys.EntityHitResult eh) {
                    if (!action.isContinuous) player.attack(eh.getEntity());
                    else if (player.getAttackStrengthScale(0.5F) >= 1.0F) player.attack(eh.getEntity());
                    player.swing(InteractionHand.MAIN_HAND);
                    ap.resetBlock();
                    return false;
                }
                if (!(hit instanceof BlockHitResult bh)) {
                    ap.resetBlock();
                    return false;
                }
                if (ap.blockHitDelay > 0) { ap.blockHitDelay--; return false; }
                BlockPos pos = bh.getBlockPos();
                Direction side = bh.getDirection();
                ServerLevel level = player.level();
                BlockState state = level.getBlockState(pos);
                if (player.isCreative()) {
                    player.gameMode.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, side, 384, -1);
                    ap.blockHitDelay = 5;
                } else if (ap.currentBlock == null || !ap.currentBlock.equals(pos)) {
                    if (ap.currentBlock != null)
                        player.gameMode.handleBlockBreakAction(ap.currentBlock, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, side, 384, -1);
                    player.gameMode.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, side, 384, -1);
                    boolean gone = level.getBlockState(pos).isAir();
                    if (gone || state.getDestroyProgress(player, level, pos) >= 1) {
                        // broken by the first hit
                        ap.currentBlock = null;
                        ap.blockHitDelay = gone ? 0 : 5;
                    } else {
                        ap.currentBlock = pos;
                        ap.curBlockDamage = 0;
                    }
                } else {
                    // Carpet also broadcasts the growing crack progress with destroyBlockProgress
                    // here. This stub shows none, and it does not check blockActionRestricted
                    // before breaking.
                    ap.curBlockDamage += state.getDestroyProgress(player, level, pos);
                    if (ap.curBlockDamage >= 1) {
                        player.gameMode.handleBlockBreakAction(pos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, side, 384, -1);
                        ap.currentBlock = null;
                        ap.blockHitDelay = 5;
                    }
                }
                player.swing(InteractionHand.MAIN_HAND);
                return true;
            }

            @Override void stop(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                ap.resetBlock();
            }
        },
        JUMP {
            @Override boolean execute(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                if (action.limit == 1) {
                    if (player.onGround()) player.jumpFromGround();
                } else {
                    player.setJumping(true);
                }
                return false;
            }

            @Override void inactiveTick(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                player.setJumping(false);
            }

            @Override void stop(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                player.setJumping(false);
            }
        },
        DROP_ITEM {
            @Override boolean execute(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                player.drop(false);
                return false;
            }
        },
        DROP_STACK {
            @Override boolean execute(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                player.drop(true);
                return false;
            }
        },
        SWAP_HANDS {
            @Override boolean execute(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
                swapHands(player);
                return false;
            }
        };

        /** Does the action once; true when it did something. */
        abstract boolean execute(ServerPlayer player, Action action, EntityPlayerActionPack ap);

        void inactiveTick(ServerPlayer player, Action action, EntityPlayerActionPack ap) {}

        void stop(ServerPlayer player, Action action, EntityPlayerActionPack ap) {
            inactiveTick(player, action, ap);
        }
    }

    private void resetBlock() {
        if (currentBlock != null) {
            player.gameMode.handleBlockBreakAction(currentBlock, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK,
                    Direction.DOWN, 384, -1);
            currentBlock = null;
        }
        curBlockDamage = 0;
    }

    /** How often an action runs: once, every tick, or every n ticks. */
    public static class Action {
        public final int limit;
        public final int interval;
        public final boolean isContinuous;
        private int count;
        private int next;

        private Action(int limit, int interval, boolean continuous) {
            this.limit = limit;
            this.interval = interval;
            this.isContinuous = continuous;
        }

        public static Action once() { return new Action(1, 1, false); }

        public static Action continuous() { return new Action(-1, 1, true); }

        public static Action interval(int ticks) { return new Action(-1, Math.max(1, ticks), false); }

        /** One tick; true when the action is done and is to be removed. */
        boolean tick(EntityPlayerActionPack ap, ActionType type) {
            // Actions run here for a spectator too. Carpet's pack skips most action types while
            // the player is a spectator.
            if (next > 0) {
                next--;
                if (!isContinuous) type.inactiveTick(ap.player, this, ap);
                return false;
            }
            type.execute(ap.player, this, ap);
            count++;
            next = interval - 1;
            if (limit > 0 && count >= limit) {
                // a single use keeps an item in use (eating, drawing a bow) until it is stopped
                if (type != ActionType.USE) type.stop(ap.player, this, ap);
                return true;
            }
            return false;
        }
    }
}
