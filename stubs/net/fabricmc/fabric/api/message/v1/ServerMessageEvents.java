// Stand-in for Fabric API's net.fabricmc.fabric.api.message.v1.ServerMessageEvents (plain; members the mod calls).
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;

public final class ServerMessageEvents {
    /** Asked before a player's chat line is broadcast; false from any listener withholds it. */
    public static final Event<AllowChatMessage> ALLOW_CHAT_MESSAGE = new Event<>(listeners -> (message, sender, params) -> {
        for (AllowChatMessage l : listeners) if (!l.allowChatMessage(message, sender, params)) return false;
        return true;
    });

    private ServerMessageEvents() {}

    @FunctionalInterface
    public interface AllowChatMessage {
        boolean allowChatMessage(PlayerChatMessage message, ServerPlayer sender, ChatType.Bound params);
    }
}
