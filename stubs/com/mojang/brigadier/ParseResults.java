// Stand-in for Brigadier's ParseResults: the parsed context and the command it reached, null when
// the line did not parse or its last node has no executes.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

public class ParseResults<S> {
    final String input;
    final CommandContext<S> context;
    final Command<S> command;

    ParseResults(String input, CommandContext<S> context, Command<S> command) {
        this.input = input;
        this.context = context;
        this.command = command;
    }
}
