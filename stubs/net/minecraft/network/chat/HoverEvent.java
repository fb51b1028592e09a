// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent (plain; members the mod calls).
package net.minecraft.network.chat;

/** What hovering over a chat text shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {}
}
