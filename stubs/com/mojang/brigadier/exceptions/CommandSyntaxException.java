// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (small working replacement).
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run; the message ends with where it went wrong. */
public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // Suppression and stack traces are always off here; Brigadier turns them on unless its
        // ENABLE_COMMAND_STACK_TRACES flag is cleared.
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    public int getCursor() { return cursor; }

    /** Up to ten characters before the cursor, then a marker, e.g. {@code ...t 1 2 x<--[HERE]}. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        return (at > CONTEXT_AMOUNT ? "..." : "") + input.substring(Math.max(0, at - CONTEXT_AMOUNT), at) + "<--[HERE]";
    }
}
