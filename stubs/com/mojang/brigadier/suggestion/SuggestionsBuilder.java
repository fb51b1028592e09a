// Stand-in for Brigadier's com.mojang.brigadier.suggestion.SuggestionsBuilder (small working replacement).
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Collects completions for the input from {@code start} to its end. */
public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }

    public SuggestionsBuilder suggest(String text) {
        return suggest(text, null);
    }

    public SuggestionsBuilder suggest(String text, Message tooltip) {
        // Brigadier skips a completion that is exactly what is already typed
        if (!text.equals(getRemaining())) result.add(new Suggestion(new StringRange(start, input.length()), text, tooltip));
        return this;
    }

    public SuggestionsBuilder createOffset(int start) {
        return new SuggestionsBuilder(input, start);
    }

    /**
     * Keeps order and duplicates as suggested; Brigadier's build goes through Suggestions.create,
     * which drops duplicates and sorts ignoring case.
     */
    public Suggestions build() {
        return result.isEmpty() ? Suggestions.empty()
                : new Suggestions(new StringRange(start, input.length()), new ArrayList<>(result));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
