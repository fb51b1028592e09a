/*
 * Listens for players right-clicking entities and, for a registered bot with easy controls
 * enabled, either stops it (when sneaking) or opens its panel menu for the clicking player. Each
 * check that fails returns PASS, so the click falls through to other handlers and normal
 * interaction.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;

/**
 * Right-click / shift-right-click a controllable bot to open its panel or stop it,
 * with no command.
 */
public final class EasyControls {
    /** Registers the right-click handler. */
    public static void register() {
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Only main-hand, server-side clicks act, so one click yields at most one stop or
            // panel.
            if (hand != InteractionHand.MAIN_HAND || world.isClientSide()) return InteractionResult.PASS;
            if (!(entity instanceof EntityPlayerMPFake)) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer viewer)) return InteractionResult.PASS;

            var entry = BotRegistry.entryFor(entity);
            // Fake players not known to the registry are left alone.
            if (entry == null) return InteractionResult.PASS;
            String name = entry.getKey();
            BotController bot = entry.getValue();
            if (!bot.getSettings().easyControls) return InteractionResult.PASS;
            // Runs after the settings check, so a bot with easy controls off never reaches the
            // permission test.
            if (!BotCommand.mayCommand(viewer, bot)) return InteractionResult.PASS;

            if (player.isShiftKeyDown()) {
                bot.cancel();
                viewer.sendSystemMessage(Component.literal(
                        "\u00a7c[M\u00f6bius Automata] \u00a77" + name + " stopped."));
            } else {
                BotMenu.open(viewer, name, BotMenu.Page.PANEL);
            }
            // SUCCESS consumes the click, so it is not also handled as an ordinary interaction.
            return InteractionResult.SUCCESS;
        });
    }

    private EasyControls() {}
}
