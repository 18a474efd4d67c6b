// Stand-in for Brigadier's CommandDispatcher (Brigadier is not served here): a command tree that
// parses a line word by word and runs the executes of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** A literal registered again merges its children into the one already there. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = root;
        while (node != null && reader.canRead()) {
            node = node.next(reader, arguments);
            if (reader.canRead() && reader.peek() != ' ') {
                node = null;
            }
            reader.cursor++;
        }
        return new ParseResults<>(command, new CommandContext<>(source, arguments),
                node == null ? null : node.getCommand());
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.input);
        }
        return parse.command.run(parse.context);
    }
}
