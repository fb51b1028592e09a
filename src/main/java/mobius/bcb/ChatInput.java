package mobius.bcb;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Take a one-off "type it in chat" answer from a player, and give them
 * clickable hints before they type.
 *
 * <h2>Who hears it</h2>
 * Every message passes through {@code ServerMessageEvents.ALLOW_CHAT_MESSAGE}.
 * While a player is waiting here, their next chat line is claimed and handed
 * only to this — it is not broadcast, so nobody else sees it.
 */
public final class ChatInput {

    private ChatInput() {
    }

    /** Swallow a waiting player's next message for this long, then forget. */
    private static final int TIMEOUT_TICKS = 20 * 60;

    /** Players waiting for a chat answer, by UUID. */
    private static final Map<UUID, Pending> WAITING = new ConcurrentHashMap<>();

    private record Pending(Consumer<String> onText, Runnable onCancel, int expiresAtTick) {
    }

    /** Hook chat. Call once. */
    public static void register() {
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // remove, not get, so only the player's next message is claimed and anything after it
            // broadcasts normally.
            Pending p = WAITING.remove(sender.getUUID());
            if (p == null) return true; // not waiting on us — let it broadcast

            // Handle it on the server thread.
            String text = message.signedContent().trim();
            sender.level().getServer().execute(() -> {
                // "cancel" matches in any letter case. Typing it runs onCancel, if one was given,
                // instead of onText.
                if (text.equalsIgnoreCase("cancel")) {
                    sender.sendSystemMessage(Component.literal(
                            "\u00a7c[M\u00f6bius Automata] \u00a77Cancelled."));
                    if (p.onCancel() != null) p.onCancel().run();
                } else {
                    p.onText().accept(text);
                }
            });
            // Returned at once, before the deferred handler runs, so the line is withheld from
            // everyone else either way.
            return false; // consumed: the answer is not broadcast
        });
    }

    /** Drop waiters whose time ran out. Call once a tick. */
    public static void tick(MinecraftServer server) {
        if (WAITING.isEmpty()) return;
        int now = server.getTickCount();
        // The wait ends once the tick count passes expiresAtTick. An expired waiter gets no
        // callback, and their next message broadcasts as usual.
        WAITING.entrySet().removeIf(e -> now > e.getValue().expiresAtTick());
    }

    /**
     * Close {@code viewer}'s menu and wait for their next chat message instead.
     *
     * @param example what to type, offered as a clickable prefill (blank to skip)
     * @param onText  receives their line, trimmed
     * @param onCancel run if they type "cancel", or null
     */
    public static void ask(ServerPlayer viewer, String prompt, String example,
            Consumer<String> onText, Runnable onCancel) {
        // Closing the menu gives the player their chat box back to type the answer.
        viewer.closeContainer();
        // Replaces any earlier pending question for this player, whose callbacks then never run.
        WAITING.put(viewer.getUUID(), new Pending(onText, onCancel,
                viewer.level().getServer().getTickCount() + TIMEOUT_TICKS));

        viewer.sendSystemMessage(Component.literal(""));
        viewer.sendSystemMessage(Component.literal(
                "\u00a7c[M\u00f6bius Automata] \u00a7f" + prompt));
        if (example != null && !example.isEmpty()) {
            viewer.sendSystemMessage(suggestion(
                    "  \u00a77example: \u00a7f" + example, example,
                    "Click to put this in your chat box"));
        }
        viewer.sendSystemMessage(Component.literal(
                "  \u00a78type it in chat \u2014 nobody else sees it, or say \u00a77cancel"));
    }

    /** Clickable suggestions for the thing you are about to ask — prefilled
     *  into the chat box on click. A no-op when the list is empty. */
    public static void suggest(ServerPlayer viewer, String heading, List<String> options) {
        if (options.isEmpty()) return;
        viewer.sendSystemMessage(Component.literal("  \u00a78" + heading));
        // At most 12 options are listed. With 15 options, 12 are shown followed by "…and 3 more".
        for (String o : options.subList(0, Math.min(options.size(), 12))) {
            viewer.sendSystemMessage(suggestion(
                    "   \u00a78\u2022 \u00a77" + o, o, "Click to use this one"));
        }
        if (options.size() > 12) {
            viewer.sendSystemMessage(Component.literal(
                    "   \u00a78\u2026and " + (options.size() - 12) + " more"));
        }
    }

    private static MutableComponent suggestion(String label, String insert, String hover) {
        return Component.literal(label).withStyle(st -> st
                .withClickEvent(new ClickEvent.SuggestCommand(insert))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover)))
                .withColor(ChatFormatting.GRAY));
    }

    public static boolean isWaiting(ServerPlayer viewer) {
        return WAITING.containsKey(viewer.getUUID());
    }
}
