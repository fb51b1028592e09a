// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType (small working replacement).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    /** One word of letters, digits and {@code _ - . +}. */
    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }

    /** One word, or a phrase in quotes. */
    public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }

    /** All the rest of the input. */
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String value;
        switch (type) {
            case GREEDY_PHRASE -> {
                value = reader.getRemaining();
                reader.setCursor(reader.getString().length());
            }
            case QUOTABLE_PHRASE -> value = reader.readString();
            default -> value = reader.readUnquotedString();
        }
        // Brigadier returns an empty string here instead; this stub refuses input where nothing
        // was read, though a quoted "" passes because its quotes move the cursor.
        if (reader.getCursor() == start) throw reader.error("Expected string");
        return value;
    }
}
