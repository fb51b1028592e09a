// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion (small working replacement).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/** One completion: the text that replaces the range of the input. */
public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    /**
     * Prints only the text; Brigadier's Suggestion prints its range, text and tooltip.
     */
    @Override
    public String toString() { return text; }
}
