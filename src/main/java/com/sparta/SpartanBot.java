/*
 * Sets up a mod that, on initialization, creates a single shared BotManager and registers chat
 * commands through the command registration callback. The "bot" command tree spawns a bot at the
 * calling player's position with a chosen difficulty, removes all bots, reports the active count,
 * or prints help; a separate "kit" command hands the caller a kit. Every command handler delegates
 * to the static botManager, so onInitialize must run before any command executes. Each handler's
 * int return is the Brigadier command result: 0 signals failure or a non-player caller, otherwise
 * 1 or a count.
 */
package com.sparta;

import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpartanBot implements ModInitializer {
    public static final String MOD_ID = "spartanbot";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    /**
     * Assigned once in onInitialize and read by every command lambda and by getBotManager; it
     * stays null until initialization.
     */
    private static BotManager botManager;
    
    @Override
    public void onInitialize() {
        LOGGER.info("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        LOGGER.info("║  SpartanBot AI - 25w43a Edition          ║");
        LOGGER.info("║  Realistic Combat AI with Difficulties   ║");
        LOGGER.info("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        
        // Created before the callbacks are registered, so the lambdas always see a non-null
        // manager when they run.
        botManager = new BotManager();
        
        // The lambda runs whenever the callback fires, so it can register the same tree more than
        // once across reloads while still pointing at the one botManager.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Main /bot command
            dispatcher.register(class_2170.method_9247("bot")
                // Spawn bot with difficulty
                .then(class_2170.method_9247("spawn")
                    .executes(context -> spawnBot(context, BotManager.BotDifficulty.NORMAL))
                    .then(class_2170.method_9247("easy")
                        .executes(context -> spawnBot(context, BotManager.BotDifficulty.EASY)))
                    .then(class_2170.method_9247("normal")
                        .executes(context -> spawnBot(context, BotManager.BotDifficulty.NORMAL)))
                    .then(class_2170.method_9247("hard")
                        .executes(context -> spawnBot(context, BotManager.BotDifficulty.HARD)))
                    .then(class_2170.method_9247("insane")
                        .executes(context -> spawnBot(context, BotManager.BotDifficulty.INSANE))))
                // Remove all
                .then(class_2170.method_9247("remove")
                    .executes(context -> {
                        // The number removed doubles as the command result, so a run that removes
                        // nothing returns 0.
                        int removed = botManager.removeAllBots(context.getSource().method_9211());
                        context.getSource().method_9226(() -> class_2561.method_43470("§c✖ Removed " + removed + " bots"), false);
                        return removed;
                    }))
                // Status
                .then(class_2170.method_9247("status")
                    .executes(context -> {
                        // The returned count becomes the command result, letting callers read the
                        // number of active bots directly.
                        int count = botManager.getActiveBotCount();
                        context.getSource().method_9226(() -> class_2561.method_43470("§b⚔ Active bots: " + count), false);
                        return count;
                    }))
                // Help
                .then(class_2170.method_9247("help")
                    .executes(context -> {
                        var src = context.getSource();
                        src.method_9226(() -> class_2561.method_43470("\u00a76\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557"), false);
                        src.method_9226(() -> class_2561.method_43470("§6║    §eSpartanBot Commands§6           ║"), false);
                        src.method_9226(() -> class_2561.method_43470("\u00a76\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d"), false);
                        src.method_9226(() -> class_2561.method_43470("§a/bot spawn §7[difficulty] §f- Spawn AI bot"), false);
                        src.method_9226(() -> class_2561.method_43470("  §7Difficulties: §eeasy §7| §anormal §7| §chard §7| §4insane"), false);
                        src.method_9226(() -> class_2561.method_43470(""), false);
                        src.method_9226(() -> class_2561.method_43470("§7EASY: §f50% accuracy, slow reactions"), false);
                        src.method_9226(() -> class_2561.method_43470("§7NORMAL: §f75% accuracy, basic tactics"), false);
                        src.method_9226(() -> class_2561.method_43470("§7HARD: §f90% accuracy, uses potions"), false);
                        src.method_9226(() -> class_2561.method_43470("§7INSANE: §f98% accuracy, pro tactics"), false);
                        src.method_9226(() -> class_2561.method_43470(""), false);
                        src.method_9226(() -> class_2561.method_43470("§c/bot remove §f- Remove all bots"), false);
                        src.method_9226(() -> class_2561.method_43470("§b/bot status §f- Check active bots"), false);
                        src.method_9226(() -> class_2561.method_43470("§e/kit §f- Get PvP kit"), false);
                        // Help always reports success with 1; it has no failure path.
                        return 1;
                    }))
            );
            
            // /kit command
            dispatcher.register(class_2170.method_9247("kit")
                .executes(context -> {
                    var source = context.getSource();
                    var player = source.method_44023();
                    // A null from method_44023 is treated as a non-player caller; the handler
                    // returns 0 without calling botManager.
                    if (player == null) {
                        source.method_9213(class_2561.method_43470("Must be executed by a player"));
                        return 0;
                    }
                    // The kit goes to the caller, identified by the string from its method_5477(),
                    // rather than by passing the player object.
                    botManager.giveOfficialSpearKit(source.method_9211(), player.method_5477().getString());
                    source.method_9226(() -> class_2561.method_43470("§a✓ Full PvP kit given!"), false);
                    return 1;
                })
            );
        });
        // A second, independent registration adds BotCommand's commands alongside the tree above.
        CommandRegistrationCallback.EVENT.register(BotCommand::register);
        
        LOGGER.info("✓ Commands registered! Use /bot help");
    }
    
    /**
     * Shared by all five spawn routes, so any difficulty-specific behavior belongs in BotManager
     * or the enum rather than here.
     */
    private int spawnBot(CommandContext<class_2168> context, BotManager.BotDifficulty difficulty) {
        var source = context.getSource();
        var player = source.method_44023();
        
        if (player == null) {
            source.method_9213(class_2561.method_43470("Must be executed by a player"));
            return 0;
        }
        
        // The name depends only on the clock, not on existing bots.
        long timestamp = System.currentTimeMillis();
        // Dropping the first seven digits of a 13-digit millisecond value leaves the last six,
        // e.g. 1700000123456 gives "123456" and the name "Bot_123456"; that suffix repeats every
        // 1,000,000 ms.
        String shortTimestamp = String.valueOf(timestamp).substring(7);
        String botName = "Bot_" + shortTimestamp;
        
        // Spawns at the caller's three coordinates, taken from method_23317, method_23318 and
        // method_23321, and passes the value from the player's method_51469().method_27983() along
        // with the difficulty.
        boolean success = botManager.spawnBot(
            source.method_9211(),
            botName,
            player.method_23317(), player.method_23318(), player.method_23321(),
            player.method_51469().method_27983(),
            difficulty
        );
        
        if (success) {
            String diffColor = getDifficultyColor(difficulty);
            source.method_9226(() -> class_2561.method_43470("§a✓ Spawned " + diffColor + difficulty.name() + " §abot: §f" + botName), false);
            // The int cast truncates instead of rounding, so an accuracy of 0.755 would show as
            // 75%.
            source.method_9226(() -> class_2561.method_43470("  §7Accuracy: " + diffColor + (int)(difficulty.accuracy * 100.0) + "%"), false);
            source.method_9226(() -> class_2561.method_43470("  §7Reaction: " + diffColor + difficulty.reactionTimeMs + "ms"), false);
            source.method_9226(() -> class_2561.method_43470("  §7Combat IQ: " + diffColor + difficulty.combatIQ + "/100"), false);
            return 1;
        } else {
            // On failure the only signal is this message and a 0 result; nothing else is undone
            // here.
            source.method_9213(class_2561.method_43470("§cFailed! Make sure Carpet mod is installed!"));
            return 0;
        }
    }
    
    private String getDifficultyColor(BotManager.BotDifficulty difficulty) {
        // This switch expression has no default, so it compiles only while every BotDifficulty
        // constant has a case; adding a difficulty requires a new color here.
        return switch (difficulty) {
            case EASY -> "§a";
            case NORMAL -> "§e";
            case HARD -> "§c";
            case INSANE -> "§4";
        };
    }
    
    /**
     * Returns null if called before onInitialize has run.
     */
    public static BotManager getBotManager() {
        return botManager;
    }
}
