// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions (small working replacement).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The completions for one range of the input. */
public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(new StringRange(0, 0), List.of());
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }

    public static Suggestions empty() { return EMPTY; }

    /**
     * Joins completions that start at different places: each is widened to the earliest start by
     * putting the input between in front of its text. Equal texts are kept once.
     */
    public static Suggestions merge(String input, Collection<Suggestions> all) {
        int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
        for (Suggestions s : all) {
            for (Suggestion one : s.getList()) {
                start = Math.min(start, one.getRange().getStart());
                end = Math.max(end, one.getRange().getEnd());
            }
        }
        if (start == Integer.MAX_VALUE) return EMPTY;
        StringRange range = new StringRange(start, end);
        Map<String, Suggestion> texts = new LinkedHashMap<>();
        for (Suggestions s : all) {
            for (Suggestion one : s.getList()) {
                // Only the input before the completion is put in front. Brigadier also appends the
                // input after the completion's range up to the merged end. It sorts the merged
                // list ignoring case, where this stub keeps the order in which texts were first
                // seen.
                String text = input.substring(start, one.getRange().getStart()) + one.getText();
                texts.putIfAbsent(text, new Suggestion(range, text, one.getTooltip()));
            }
        }
        return new Suggestions(range, new ArrayList<>(texts.values()));
    }

    @Override
    public String toString() { return "Suggestions{range=" + range + ", suggestions=" + suggestions + "}"; }
}
