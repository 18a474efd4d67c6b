// Stand-in for Minecraft's command manager: one dispatcher, holding the stand-in server's own
// commands and those the mods register.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.server.StandInCommands;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170() {
        StandInCommands.register(dispatcher);
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** Runs a parsed command; one that did not parse or fails throws to the caller. */
    public int method_9249(ParseResults<class_2168> parseResults, String command) throws CommandSyntaxException {
        return dispatcher.execute(parseResults);
    }

    /** The registration environment handed to command callbacks; nothing here reads it. */
    public static final class class_5364 {
    }
}
