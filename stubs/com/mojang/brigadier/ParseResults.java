// Stand-in for Brigadier's com.mojang.brigadier.ParseResults (small working replacement).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Map;

/**
 * How far a command line parsed: the last node reached, the argument values up to it, where the
 * parse stopped and, if it did not reach the end, why.
 */
public class ParseResults<S> {
    final String input;
    final S source;
    final CommandNode<S> node;
    final Map<String, Object> arguments;
    final int cursor;
    final CommandSyntaxException error;

    ParseResults(String input, S source, CommandNode<S> node, Map<String, Object> arguments, int cursor,
                 CommandSyntaxException error) {
        this.input = input;
        this.source = source;
        this.node = node;
        this.arguments = arguments;
        this.cursor = cursor;
        this.error = error;
    }

    /** The context of the parsed part: its source and argument values. */
    public CommandContext<S> getContext() {
        return new CommandContext<>(source, input, arguments);
    }

    boolean isComplete() {
        return error == null && cursor >= input.length();
    }

    /** How far into the input this result got, counting a failure at its position. */
    int reach() {
        return error != null && error.getCursor() > cursor ? error.getCursor() : cursor;
    }
}
