// Stand-in for Minecraft's net.minecraft.network.chat.Component (plain; members the mod calls).
package net.minecraft.network.chat;

import java.util.List;

/** A chat text: its own literal text, a style and appended siblings. */
public interface Component {
    /** The component's own text, without siblings. */
    String text();

    List<Component> getSiblings();

    /** Plain text of this component and its siblings, in order; "§" codes inside the text stay. */
    default String getString() {
        StringBuilder sb = new StringBuilder(text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
