// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent (plain; members the mod calls).
package net.minecraft.network.chat;

/** What clicking a chat text does. */
public interface ClickEvent {
    /** Sends the command as the clicking player. */
    record RunCommand(String command) implements ClickEvent {}

    /** Puts the text into the clicking player's chat box. */
    record SuggestCommand(String command) implements ClickEvent {}
}
