// The commands that the mod sends, registered by the stand-in server in just the forms sent:
// vanilla gamemode, tp, clear, item replace, give, effect and execute in, and the Carpet mod's
// /player, which spawns, kills and drives fake players. Each acts on the stand-in's players and
// sends the feedback line a server would.
package net.minecraft.server;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.function.BiFunction;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

public final class StandInCommands {
    private StandInCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Any word is accepted as the mode and is only recorded, while vanilla accepts only its
        // own game modes and actually changes the player's mode.
        dispatcher.register(class_2170.method_9247("gamemode").then(word("mode").then(word("target")
                .executes(on((context, player) -> {
                    player.record.add("gamemode " + arg(context, "mode"));
                    return "Set " + name(player) + "'s game mode to " + arg(context, "mode");
                })))));
        dispatcher.register(class_2170.method_9247("tp").then(word("target").then(word("x").then(word("y")
                .then(word("z").executes(on((context, player) -> {
                    // Coordinates are parsed as plain numbers here, so vanilla's relative ~ and ^
                    // forms are not accepted and fail with a number format error.
                    player.moveTo(context.getSource().method_9225(), number(context, "x"), number(context, "y"),
                            number(context, "z"));
                    return String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f", name(player),
                            player.method_23317(), player.method_23318(), player.method_23321());
                })))))));
        dispatcher.register(class_2170.method_9247("clear").then(word("target").executes(on((context, player) -> {
            int count = player.equipment.size() + player.inventory.values().stream().mapToInt(Integer::intValue).sum();
            player.equipment.clear();
            player.inventory.clear();
            return "Removed " + count + " item(s) from player " + name(player);
        }))));
        dispatcher.register(class_2170.method_9247("item").then(class_2170.method_9247("replace")
                .then(class_2170.method_9247("entity").then(word("target").then(word("slot")
                        .then(class_2170.method_9247("with").then(word("item").executes(on((context, player) -> {
                            player.equipment.put(arg(context, "slot"), arg(context, "item"));
                            return "Replaced a slot on " + name(player) + " with [" + itemId(context) + "]";
                        })))))))));
        dispatcher.register(class_2170.method_9247("give").then(word("target").then(word("item")
                .executes(on((context, player) -> give(context, player, 1)))
                .then(word("count").executes(on((context, player) ->
                        give(context, player, Integer.parseInt(arg(context, "count")))))))));
        // Here every argument through hideParticles must be given and hideParticles is ignored,
        // while vanilla lets the trailing arguments be left off.
        dispatcher.register(class_2170.method_9247("effect")
                .then(class_2170.method_9247("give").then(word("target").then(word("effect").then(word("seconds")
                        .then(word("amplifier").then(word("hideParticles").executes(on((context, player) -> {
                            player.record.add("effect give " + arg(context, "effect") + " " + arg(context, "seconds")
                                    + " " + arg(context, "amplifier"));
                            return "Applied effect " + arg(context, "effect") + " to " + name(player);
                        }))))))))
                .then(class_2170.method_9247("clear").then(word("target").then(word("effect")
                        .executes(on((context, player) -> {
                            player.record.add("effect clear " + arg(context, "effect"));
                            return "Removed effect " + arg(context, "effect") + " from " + name(player);
                        }))))));
        // execute in <dimension> run <command>: the rest of the line, run in that world.
        dispatcher.register(class_2170.method_9247("execute").then(class_2170.method_9247("in").then(word("dimension")
                .then(class_2170.method_9247("run").then(class_2170.method_9244("command", StandInCommands::rest)
                        .executes(context -> {
                            class_1937 world = context.getSource().method_9211().worlds.get(arg(context, "dimension"));
                            if (world == null) {
                                throw new CommandSyntaxException("Unknown dimension: " + arg(context, "dimension"));
                            }
                            return dispatcher.execute(dispatcher.parse(arg(context, "command"),
                                    context.getSource().withWorld(world)));
                        }))))));
        // Carpet's /player: a spawned fake player joins at the world spawn.
        dispatcher.register(class_2170.method_9247("player").then(word("target")
                .then(class_2170.method_9247("spawn").executes(context -> {
                    String name = arg(context, "target");
                    class_3324 players = context.getSource().method_9211().method_3760();
                    if (players.method_14566(name) != null) {
                        throw new CommandSyntaxException("Player " + name + " is already logged on");
                    }
                    players.method_14571().add(new class_3222(name, context.getSource().method_9225(), 0, 64, 0));
                    context.getSource().method_9226(() -> class_2561.method_43470(name + " joined the game"), false);
                    return 1;
                }))
                .then(class_2170.method_9247("kill").executes(on((context, player) -> {
                    player.markRemoved();
                    context.getSource().method_9211().method_3760().method_14571().remove(player);
                    return name(player) + " left the game";
                })))
                .then(class_2170.method_9247("hotbar").then(word("slot").executes(on((context, player) -> {
                    player.record.add("hotbar " + arg(context, "slot"));
                    return null;
                }))))
                .then(class_2170.method_9247("attack").executes(on((context, player) -> {
                    player.record.add("attack");
                    return null;
                })))));
    }

    /** Runs the action on the online player named by the target argument; a non-null result is the feedback. */
    private static Command<class_2168> on(BiFunction<CommandContext<class_2168>, class_3222, String> action) {
        return context -> {
            // Targets are matched only by exact player name, so selectors such as @s or @p find no
            // one here, unlike vanilla.
            class_3222 player = context.getSource().method_9211().method_3760().method_14566(arg(context, "target"));
            if (player == null) {
                throw new CommandSyntaxException("No player was found");
            }
            String feedback = action.apply(context, player);
            if (feedback != null) {
                context.getSource().method_9226(() -> class_2561.method_43470(feedback), true);
            }
            return 1;
        };
    }

    private static String give(CommandContext<class_2168> context, class_3222 player, int count) {
        player.inventory.merge(arg(context, "item"), count, Integer::sum);
        return "Gave " + count + " [" + itemId(context) + "] to " + name(player);
    }

    /** Reads the rest of the line. */
    private static String rest(StringReader reader) {
        StringBuilder rest = new StringBuilder();
        for (; reader.canRead(); reader.setCursor(reader.getCursor() + 1)) {
            rest.append(reader.peek());
        }
        return rest.toString();
    }

    private static RequiredArgumentBuilder<class_2168, String> word(String name) {
        return class_2170.method_9244(name, StringArgumentType.string());
    }

    private static String arg(CommandContext<class_2168> context, String name) {
        return StringArgumentType.getString(context, name);
    }

    private static double number(CommandContext<class_2168> context, String name) {
        return Double.parseDouble(arg(context, name));
    }

    /** The item without its components: netherite_sword[...] is netherite_sword. */
    private static String itemId(CommandContext<class_2168> context) {
        return arg(context, "item").replaceAll("\\[.*", "");
    }

    private static String name(class_3222 player) {
        return player.method_5477().getString();
    }
}
