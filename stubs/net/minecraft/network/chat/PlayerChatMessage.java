// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage (plain; members the mod calls).
package net.minecraft.network.chat;

import java.util.UUID;

/** A chat line typed by a player (no signing here). */
public record PlayerChatMessage(UUID sender, String signedContent) {
    public static PlayerChatMessage unsigned(UUID sender, String content) {
        return new PlayerChatMessage(sender, content);
    }

    public Component decoratedContent() {
        return Component.literal(signedContent);
    }
}
