// Stand-in for Minecraft's net.minecraft.network.chat.ChatType (plain; members the mod calls).
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/** A kind of chat message; only its key is used here. */
public final class ChatType {
    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("chat_type")),
            Identifier.withDefaultNamespace("chat"));

    private ChatType() {}

    /** The chat type bound to the sender's name, as handed to chat listeners. */
    public static Bound bind(ResourceKey<ChatType> type, Entity sender) {
        // Uses getName here; Minecraft binds the entity's display name.
        return new Bound(type, sender.getName());
    }

    public record Bound(ResourceKey<ChatType> chatType, Component name) {
        /** The line as others see it: "<name> text". */
        public Component decorate(Component content) {
            // A literal here; Minecraft formats the line through the chat type's translation.
            return Component.literal("<" + name.getString() + "> ").append(content);
        }
    }
}
