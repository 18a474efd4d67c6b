/*
 * Registers a /bot command tree with Brigadier and sends each subcommand to a handler that calls
 * the shared bot manager from SpartanBot.getBotManager(). Spawn turns its difficulty text into a
 * BotManager.BotDifficulty value and needs a player as the command source, so it can read that
 * player's coordinates and world. Remove, rekit and status pass their work to manager methods and
 * report the count or success they return. Each handler catches any exception, shows it to the
 * source as an error and returns 0, and it returns 1 after a normal report, following Brigadier's
 * int result convention.
 */
package com.sparta;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * /bot command for spawning and managing bot opponents.
 * 
 * Commands:
 *   /bot spawn <name> <difficulty> - Spawn a bot at the player's position
 *   /bot remove - Remove all bots
 *   /bot rekit [name] - Rekit one bot, or all bots if no name is given
 *   /bot status - Show active bot count
 */
public class BotCommand {
    
    public static void register(
        CommandDispatcher<class_2168> dispatcher,
        class_7157 registryAccess,
        class_2170.class_5364 environment
    ) {
        // Builds the tree. Spawn needs two string arguments in order, name then difficulty, so
        // /bot spawn alpha hard reaches executeSpawn with name "alpha" and difficulty "hard".
        // Rekit also has an executes on the literal itself, so a bare /bot rekit runs
        // executeRekitAll, while /bot rekit alpha runs executeRekit.
        dispatcher.register(
            class_2170.method_9247("bot")
                .then(class_2170.method_9247("spawn")
                    .then(class_2170.method_9244("name", StringArgumentType.string())
                        .then(class_2170.method_9244("difficulty", StringArgumentType.string())
                            .executes(BotCommand::executeSpawn)
                        )
                    )
                )
                .then(class_2170.method_9247("remove")
                    .executes(BotCommand::executeRemove)
                )
                .then(class_2170.method_9247("rekit")
                    .then(class_2170.method_9244("name", StringArgumentType.string())
                        .executes(BotCommand::executeRekit)
                    )
                    .executes(BotCommand::executeRekitAll)
                )
                .then(class_2170.method_9247("status")
                    .executes(BotCommand::executeStatus)
                )
        );
    }
    
    private static int executeSpawn(CommandContext<class_2168> context) {
        try {
            // string() accepts one unquoted word or a quoted phrase, so a name with spaces must be
            // quoted, as in /bot spawn "red team" easy.
            String name = StringArgumentType.getString(context, "name");
            String difficultyStr = StringArgumentType.getString(context, "difficulty");
            
            // Parse difficulty
            BotManager.BotDifficulty difficulty;
            try {
                // Uppercasing makes the match case-insensitive, so "hard" and "Hard" both become
                // HARD. Any text that is not an enum constant name makes valueOf throw, which is
                // reported here and returns 0.
                difficulty = BotManager.BotDifficulty.valueOf(difficultyStr.toUpperCase());
            } catch (IllegalArgumentException e) {
                context.getSource().method_9213(class_2561.method_43470(
                    "Invalid difficulty! Use: EASY, NORMAL, HARD, or INSANE"));
                return 0;
            }
            
            // Get server and spawn location
            MinecraftServer server = context.getSource().method_9211();
            class_3222 player = context.getSource().method_44023();
            
            // A null player means a player did not send the command. The spawn needs that player's
            // coordinates, so the command stops here with 0.
            if (player == null) {
                context.getSource().method_9213(class_2561.method_43470(
                    "Must be executed by a player"));
                return 0;
            }
            
            // Spawn bot at the player's position
            class_5321<class_1937> dimension = context.getSource().method_9225().method_27983();
            boolean success = SpartanBot.getBotManager().spawnBot(
                server, name,
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                dimension,
                difficulty
            );
            
            if (success) {
                // The text is passed as a lambda, so it is built only when the source sends it,
                // and the captured difficulty and name must be effectively final. The trailing
                // flag is true here and in the other subcommands that change bots, and false in
                // status.
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "✓ Spawning " + difficulty.name() + " bot: " + name
                ).method_27692(class_124.field_1060), true);
            } else {
                context.getSource().method_9213(class_2561.method_43470(
                    "Could not spawn bot: " + name));
                return 0;
            }
            
            return 1;
            
        } catch (Exception e) {
            // Any exception from argument lookup or from the manager is shown as an error instead
            // of escaping to the dispatcher. A null exception message prints as "Error: null".
            context.getSource().method_9213(class_2561.method_43470(
                "Error: " + e.getMessage()));
            return 0;
        }
    }
    
    private static int executeRemove(CommandContext<class_2168> context) {
        try {
            MinecraftServer server = context.getSource().method_9211();
            // removeAllBots returns how many bots it removed, and that number goes straight into
            // the feedback, so no bots gives "Removed 0 bot(s)" and still returns 1.
            int count = SpartanBot.getBotManager().removeAllBots(server);
            
            context.getSource().method_9226(() -> class_2561.method_43470(
                "✓ Removed " + count + " bot(s)"
            ).method_27692(class_124.field_1054), true);
            
            return 1;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470(
                "Error: " + e.getMessage()));
            return 0;
        }
    }
    
    private static int executeRekit(CommandContext<class_2168> context) {
        try {
            String name = StringArgumentType.getString(context, "name");
            MinecraftServer server = context.getSource().method_9211();
            boolean success = SpartanBot.getBotManager().rekitBot(server, name);
            
            if (success) {
                // The bot is looked up again after rekitting so its resource summary can be read.
                // If the lookup yields null, the second line says "Unknown".
                BotController bot = SpartanBot.getBotManager().getBot(name);
                String status = bot != null ? bot.getResourceStatus() : "Unknown";
                
                // The status text starts with a newline and indentation, so it appears on its own
                // line under the green confirmation, in a separate colour.
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "✓ Rekitted bot: " + name
                ).method_27692(class_124.field_1060).method_10852(class_2561.method_43470(
                    "\n   " + status
                ).method_27692(class_124.field_1080)), true);
            } else {
                context.getSource().method_9213(class_2561.method_43470(
                    "Bot not found: " + name));
            }
            
            return 1;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470(
                "Error: " + e.getMessage()));
            return 0;
        }
    }
    
    private static int executeRekitAll(CommandContext<class_2168> context) {
        try {
            MinecraftServer server = context.getSource().method_9211();
            // rekitAllBots returns the number of bots it rekitted. With no bots the count is 0,
            // and the command still reports success and returns 1.
            int count = SpartanBot.getBotManager().rekitAllBots(server);
            
            context.getSource().method_9226(() -> class_2561.method_43470(
                "✓ Rekitted " + count + " bot(s)"
            ).method_27692(class_124.field_1060), true);
            
            return 1;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470(
                "Error: " + e.getMessage()));
            return 0;
        }
    }
    
    private static int executeStatus(CommandContext<class_2168> context) {
        try {
            int count = SpartanBot.getBotManager().getActiveBotCount();
            
            // The zero case gets its own wording and colour instead of showing "Active bots: 0".
            if (count == 0) {
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "No active bots"
                ).method_27692(class_124.field_1080), false);
            } else {
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "Active bots: " + count
                ).method_27692(class_124.field_1075), false);
            }
            
            return 1;
        } catch (Exception e) {
            context.getSource().method_9213(class_2561.method_43470(
                "Error: " + e.getMessage()));
            return 0;
        }
    }
}
