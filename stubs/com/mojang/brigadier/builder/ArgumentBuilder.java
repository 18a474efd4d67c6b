// Stand-in for Brigadier's ArgumentBuilder: here the built node itself, with its children and its
// executes.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Command<S> command;

    protected abstract T getThis();

    abstract String name();

    /** A child of the same name merges into it: its executes, if it has one, and its children. */
    public T then(ArgumentBuilder<S, ?> child) {
        ArgumentBuilder<S, ?> existing = children.putIfAbsent(child.name(), child);
        if (existing != null) {
            if (child.command != null) {
                existing.command = child.command;
            }
            child.children.values().forEach(existing::then);
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The child that reads the next word, its value put in arguments, or null. A literal that
     * matches the word wins over an argument.
     */
    public ArgumentBuilder<S, ?> next(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        ArgumentBuilder<S, ?> literal = children.get(reader.readUnquotedString());
        if (literal instanceof LiteralArgumentBuilder) {
            return literal;
        }
        for (ArgumentBuilder<S, ?> child : children.values()) {
            reader.setCursor(start);
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                try {
                    arguments.put(argument.name, argument.type.parse(reader));
                    return child;
                } catch (CommandSyntaxException e) {
                    // not this argument: try the next one
                }
            }
        }
        return null;
    }
}
