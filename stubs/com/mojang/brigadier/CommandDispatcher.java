// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (small working replacement).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The command tree. Parsing reads the input one node per space-separated part; of several
 * children that could match, a literal that the part names is tried before arguments, and the
 * first branch that parses to the end of the input wins (a branch that fails further on is
 * backtracked).
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Adds a literal command; one registered again keeps its node and gains the new children. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Brigadier returns the freshly built node even when an existing node of that name took
        // its children; this stub returns the node that stays in the tree.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), source, new LinkedHashMap<>());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Redirects, forks and multiple results are not handled here, unlike Brigadier; only the
     * parsed node's own command runs.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (!parse.isComplete()) {
            if (parse.error != null) throw parse.error;
            throw new CommandSyntaxException("Incorrect argument for command", parse.input, parse.cursor);
        }
        if (parse.node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", parse.input, parse.input.length());
        }
        return parse.node.getCommand().run(parse.getContext());
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        String input = reader.getString();
        int start = reader.getCursor();
        if (!reader.canRead()) return new ParseResults<>(input, source, node, args, start, null);

        ParseResults<S> best = null;
        CommandSyntaxException argumentError = null;
        int tried = 0;
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);
        for (CommandNode<S> child : node.getOrderedChildren()) {
            // A literal is tried only when the next word is that literal.
            if (!child.canUse(source) || child instanceof LiteralCommandNode && !child.getName().equals(word)) continue;
            tried++;
            StringReader r = new StringReader(reader);
            ParseResults<S> sub;
            try {
                Object value = child.parse(r);
                if (r.canRead() && r.peek() != ' ') {
                    throw r.error("Expected whitespace to end one argument, but found trailing data");
                }
                Map<String, Object> childArgs = args;
                if (child instanceof ArgumentCommandNode) {
                    childArgs = new LinkedHashMap<>(args);
                    childArgs.put(child.getName(), value);
                }
                if (r.canRead()) r.skip();
                sub = parseNodes(child, r, source, childArgs);
            } catch (CommandSyntaxException e) {
                if (child instanceof ArgumentCommandNode) argumentError = e;
                sub = new ParseResults<>(input, source, node, args, start, e);
            }
            if (sub.isComplete() && sub.node.getCommand() != null) return sub;
            if (best == null || better(sub, best)) best = sub;
        }
        if (best != null && (best.isComplete() || best.reach() > start)) return best;
        // Nothing got past this point: a lone argument's own error says most, otherwise a general one
        CommandSyntaxException error = tried == 1 && argumentError != null ? argumentError
                : new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command",
                        input, start);
        return new ParseResults<>(input, source, node, args, start, error);
    }

    /** A complete parse beats an incomplete one; otherwise the one that got further. */
    private static boolean better(ParseResults<?> a, ParseResults<?> b) {
        if (a.isComplete() != b.isComplete()) return a.isComplete();
        return a.reach() > b.reach();
    }

    /**
     * The completions for the end of the parsed input: every child whose part is the one being
     * typed (the last part) is asked, with the argument values read before it.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<Suggestions> all = new ArrayList<>();
        collectSuggestions(root, parse.input, 0, parse.source, new LinkedHashMap<>(), all);
        return CompletableFuture.completedFuture(Suggestions.merge(parse.input, all));
    }

    private void collectSuggestions(CommandNode<S> node, String input, int start, S source,
                                    Map<String, Object> args, List<Suggestions> out) {
        for (CommandNode<S> child : node.getOrderedChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(input);
            r.setCursor(start);
            boolean descended = false;
            try {
                Object value = child.parse(r);
                if (r.canRead() && r.peek() == ' ') {
                    Map<String, Object> childArgs = args;
                    if (child instanceof ArgumentCommandNode) {
                        childArgs = new LinkedHashMap<>(args);
                        childArgs.put(child.getName(), value);
                    }
                    collectSuggestions(child, input, r.getCursor() + 1, source, childArgs, out);
                    descended = true;
                }
            } catch (CommandSyntaxException ignored) {
                // this part does not parse (yet): the child is asked below
            }
            if (descended) continue;
            try {
                // Each provider's future is joined, so all suggestions are computed before
                // returning, where Brigadier combines the futures without waiting; a
                // RuntimeException from a provider is dropped here, while Brigadier only catches
                // CommandSyntaxException.
                out.add(child.listSuggestions(new CommandContext<>(source, input, args),
                        new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException | RuntimeException ignored) {
                // a provider that fails offers nothing
            }
        }
    }
}
