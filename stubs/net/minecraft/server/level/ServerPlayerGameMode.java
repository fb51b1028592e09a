// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode (plain; game mode, digging and item use of a player).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    static {
        registerItemUses();
    }

    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL, previousGameModeForPlayer;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;
    /** Share of the block at destroyPos broken so far (1 = broken), added up tick by tick. */
    private float destroyProgress;
    /** A STOP came before the block was dug far enough: digging goes on and the block breaks at full progress. */
    private boolean hasDelayedDestroy;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }
    public boolean isSurvival() { return gameModeForPlayer.isSurvival(); }

    /** Sets the mode and the abilities it brings (creative: flight, invulnerability, instant building). */
    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = type;
        var a = player.getAbilities();
        boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
        a.mayfly = creative || spectator;
        a.invulnerable = creative || spectator;
        a.instabuild = creative;
        a.mayBuild = !type.isBlockPlacingRestricted();
        if (spectator) a.flying = true;
        else if (!a.mayfly) a.flying = false;
        // Nothing is sent to clients here, while Minecraft also pushes the new abilities to the
        // player and the game-mode change to every player's list.
        return true;
    }

    /** Advances the digging of the current block. */
    public void tick() {
        if (!isDestroyingBlock) return;
        BlockState state = player.level().getBlockState(destroyPos);
        if (state.isAir()) { isDestroyingBlock = false; return; }
        // No crack stage is sent to nearby players here, unlike Minecraft, which reports it each
        // tick through the level's destroyBlockProgress.
        destroyProgress += state.getDestroyProgress(player, player.level(), destroyPos);
        if (hasDelayedDestroy && destroyProgress >= 1.0f) {
            hasDelayedDestroy = false;
            isDestroyingBlock = false;
            destroyBlock(destroyPos);
        }
    }

    /**
     * A client's digging: START begins (breaks at once in creative or when the block goes in one tick),
     * ABORT gives up, STOP breaks the block when (nearly) enough digging ticks have passed.
     */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxBuildHeight, int sequence) {
        // face and sequence are ignored, so no block-change acknowledgement goes back to the
        // client as Minecraft sends one.
        ServerLevel level = player.level();
        if (pos.getY() >= maxBuildHeight || level.isOutsideBuildHeight(pos)) return;
        switch (action) {
            case START_DESTROY_BLOCK -> {
                if (!player.isWithinBlockInteractionRange(pos, 1.0)) return;
                if (isCreative()) { destroyBlock(pos); return; }
                // Adventure is refused outright here, while Minecraft lets it break what the held
                // item's can-break rule allows.
                if (gameModeForPlayer == GameType.ADVENTURE || gameModeForPlayer == GameType.SPECTATOR) return;
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) return;
                float first = state.getDestroyProgress(player, level, pos);
                if (first >= 1.0f) { destroyBlock(pos); isDestroyingBlock = false; return; }
                isDestroyingBlock = true;
                hasDelayedDestroy = false;
                destroyPos = pos.immutable();
                destroyProgress = first;
            }
            case ABORT_DESTROY_BLOCK -> { isDestroyingBlock = false; hasDelayedDestroy = false; }
            case STOP_DESTROY_BLOCK -> {
                if (isDestroyingBlock && pos.equals(destroyPos) && destroyProgress < 0.7f) {
                    hasDelayedDestroy = true;
                    return;
                }
                if (isDestroyingBlock && pos.equals(destroyPos) && destroyProgress >= 0.7f) destroyBlock(pos);
                isDestroyingBlock = false;
            }
            default -> { }
        }
    }

    /** Breaks the block as this player: loot only with the right tool where needed (none in creative), tool worn. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0 && !isCreative()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem();
        level.destroyBlock(pos, !isCreative(), player);
        if (!isCreative()) {
            if (!tool.isEmpty() && tool.isDamageableItem() && state.getDestroySpeed(level, pos) != 0)
                tool.hurtAndBreak(1, player, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
            player.causeFoodExhaustion(0.005f);
        }
        // Only AFTER fires here; with Fabric API, BEFORE fires first and can cancel the break.
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, be);
        return true;
    }

    /** Right-click in the air with the stack. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult pre = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (pre != InteractionResult.PASS) return pre;
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult r = stack.use(level, player, hand);
        if (r instanceof InteractionResult.Success s && s.newHandItem() != null && s.newHandItem() != stack) {
            player.setItemInHand(hand, s.newHandItem());
        } else if (isCreative() && stack.getCount() < count && !player.isUsingItem()) {
            stack.setCount(count);
        }
        if (player.getItemInHand(hand).isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return r;
    }

    /**
     * Right-click on a block: the block's own use first (open a chest, crafting table, ender chest) unless
     * sneaking with something in hand, then the item's use on the block (place a block, fill a bucket...).
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // A spectator gets PASS here, while Minecraft opens the block's menu (a chest, say) for a
        // spectator.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult pre = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (pre != InteractionResult.PASS) return pre;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        boolean handsBusy = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isShiftKeyDown() && handsBusy)) {
            // The block's item-aware use is skipped here and useWithoutItem runs for either hand,
            // while Minecraft first asks the block about the held item and falls back to the
            // empty-hand use only for the main hand.
            InteractionResult r = state.useWithoutItem(level, player, hit);
            if (r.consumesAction()) return r;
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        int count = stack.getCount();
        InteractionResult r = stack.useOn(new UseOnContext(level, player, hand, stack, hit));
        if (isCreative() && stack.getCount() < count) stack.setCount(count);
        if (r instanceof InteractionResult.Success s && s.newHandItem() != null && s.newHandItem() != stack) {
            player.setItemInHand(hand, s.newHandItem());
        }
        return r;
    }

    // --- the uses that make entities: rod, bow, experience bottle, firework ---

    private static void registerItemUses() {
        Item.USE_HOOKS.put(Items.FISHING_ROD, (stack, level, player, hand) -> {
            if (player.fishing != null) {
                int damage = player.fishing.retrieve(stack);
                if (damage > 0 && !player.isCreative()) stack.hurtAndBreak(damage, player, LivingEntity.slotFor(hand));
            } else {
                level.addFreshEntity(new FishingHook(player, level));
            }
            return InteractionResult.SUCCESS;
        });
        Item.USE_HOOKS.put(Items.BOW, (stack, level, player, hand) -> {
            // Only plain arrows count here, while Minecraft's bow takes any arrow its ammo rule
            // allows, spectral and tipped ones too, and looks at the hands before the inventory.
            if (!player.isCreative() && !player.getInventory().contains(new ItemStack(Items.ARROW))) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        });
        Item.RELEASE_HOOKS.put(Items.BOW, (stack, level, user, timeLeft) -> {
            if (!(user instanceof Player player)) return false;
            float t = (stack.getUseDuration(user) - timeLeft) / 20.0f;
            float power = Math.min(1.0f, (t * t + t * 2.0f) / 3.0f);
            if (power < 0.1f) return false;
            Arrow arrow = new Arrow(EntityTypes.ARROW, level);
            arrow.setOwner(player);
            arrow.setPos(player.getX(), player.getEyeY() - 0.1, player.getZ());
            arrow.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, power * 3.0f, 1.0f);
            arrow.setCritArrow(power >= 1.0f);
            level.addFreshEntity(arrow);
            if (!player.isCreative()) {
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    ItemStack a = player.getInventory().getItem(i);
                    if (a.is(Items.ARROW)) { a.shrink(1); break; }
                }
                stack.hurtAndBreak(1, player, LivingEntity.slotFor(player.getUsedItemHand()));
            }
            return true;
        });
        Item.USE_HOOKS.put(Items.EXPERIENCE_BOTTLE, (stack, level, player, hand) -> {
            ThrownExperienceBottle bottle = new ThrownExperienceBottle(EntityTypes.EXPERIENCE_BOTTLE, level);
            bottle.setOwner(player);
            bottle.setPos(player.getX(), player.getEyeY() - 0.1, player.getZ());
            bottle.shootFromRotation(player, player.getXRot(), player.getYRot(), -20.0f, 0.7f, 1.0f);
            level.addFreshEntity(bottle);
            if (!player.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        });
        Item.USE_HOOKS.put(Items.FIREWORK_ROCKET, (stack, level, player, hand) -> {
            if (!player.isFallFlying()) return InteractionResult.PASS;
            level.addFreshEntity(new FireworkRocketEntity(level, stack, player));
            if (!player.isCreative()) stack.shrink(1);
            return InteractionResult.SUCCESS;
        });
    }
}
