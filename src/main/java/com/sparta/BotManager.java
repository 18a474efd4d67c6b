/*
 * Spawns, equips, tracks and removes combat bots by running commands as the server's own command
 * source. spawnBot works in a background task: it queues commands onto the server thread and polls
 * until the named player appears. It then moves the player, hands it the kit from
 * giveOfficialSpearKit, and only after that registers a BotController under the name in
 * activeBots. rekitBot, rekitAllBots, getBot and removeAllBots act only on that map, so a bot is
 * invisible to them until its spawn task finishes. BotDifficulty bundles the per-level settings
 * handed to each controller.
 */
package com.sparta;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public class BotManager {
    /**
     * Maps bot name to controller. Spawn tasks write it from pool threads while the other methods
     * read and remove from their callers' threads, hence the concurrent map.
     */
    private final Map<String, BotController> activeBots = new ConcurrentHashMap<>();
    /**
     * One client, created with the manager, is handed to every controller. Its constructor reads
     * the config file once, so config edits only reach a newly created manager.
     */
    private final GeminiAIClient aiClient;

    public BotManager() {
        this.aiClient = new GeminiAIClient();
    }

    /**
     * Parses the command against the server's own command source and runs the parse result through
     * the server's command handler. Any exception is logged at debug level with the command text
     * and otherwise dropped, so callers cannot tell a failed command from one that ran.
     */
    private void executeCommand(MinecraftServer server, String command) {
        try {
            class_2170 commandManager = server.method_3734();
            CommandDispatcher<class_2168> dispatcher = commandManager.method_9235();
            class_2168 source = server.method_3739();

            ParseResults<class_2168> parseResults = dispatcher.parse(command, source);
            commandManager.method_9249(parseResults, command);

        } catch (Exception e) {
            SpartanBot.LOGGER.debug("CMD failed: " + command);
        }
    }

    /**
     * Returns true at once, before any command has run: the whole sequence runs in a pool task,
     * and its timeout, interruption or errors only reach the log. Each command is queued onto the
     * server thread rather than run here, which is why the steps are spaced by sleeps.
     */
    public boolean spawnBot(MinecraftServer server, String name, double x, double y, double z,
            class_5321<class_1937> dimension, BotDifficulty difficulty) {
        CompletableFuture.runAsync(() -> {
            try {
                SpartanBot.LOGGER.info("Spawning " + difficulty.name() + " bot: " + name);

                server.execute(() -> executeCommand(server, String.format("player %s spawn", name)));

                class_3222 botPlayer = null;
                // Polls the player list by name up to 50 times with 100 ms pauses. A bot that has
                // not appeared after about 5 seconds is given up on, with only an error logged and
                // nothing registered.
                for (int i = 0; i < 50; i++) {
                    Thread.sleep(100);
                    botPlayer = server.method_3760().method_14566(name);
                    if (botPlayer != null)
                        break;
                }

                if (botPlayer == null) {
                    SpartanBot.LOGGER.error("Bot spawn timeout: " + name);
                    return;
                }

                server.execute(() -> executeCommand(server, String.format("gamemode survival %s", name)));
                // The command is only queued; this fixed pause leaves the server thread time to
                // run it before the teleport, and nothing checks that it did.
                Thread.sleep(200);

                // Locale.ROOT keeps a dot as the decimal separator, since a comma locale would
                // break the tp arguments. Two decimals, so 10.456 becomes 10.46. execute in puts
                // the bot in the given dimension, not the server source's own.
                server.execute(() -> executeCommand(server, String.format(Locale.ROOT,
                        "execute in %s run tp %s %.2f %.2f %.2f", dimension.method_29177(), name, x, y, z)));
                Thread.sleep(300);

                giveOfficialSpearKit(server, name);

                // giveOfficialSpearKit also only queues its commands, so this pause is what lets
                // the kit land before the controller starts acting.
                Thread.sleep(500);

                // The controller wraps the player instance found by the poll, together with the
                // shared AI client and the chosen difficulty.
                BotController controller = new BotController(botPlayer, aiClient, server, difficulty);
                // Only from here is the bot reachable by rekit, getBot and removal. A reused name
                // replaces the earlier entry, whose controller is stopped.
                BotController previous = activeBots.put(name, controller);
                if (previous != null) {
                    previous.stop();
                }
                controller.start();

                SpartanBot.LOGGER.info("✓ Bot ready: " + name + " (" + difficulty.name() + ")");

            } catch (InterruptedException e) {
                // Restores the interrupt flag that Thread.sleep cleared, so the pool thread still
                // sees the interruption.
                Thread.currentThread().interrupt();
                SpartanBot.LOGGER.error("Bot spawn interrupted: " + name);
            } catch (Exception e) {
                SpartanBot.LOGGER.error("Bot spawn error: " + name, e);
            }
        });
        return true;
    }

    /**
     * Every command runs in one task on the server thread, in order: armor and offhand go in
     * through item replace, everything else through give. A single failing command is swallowed by
     * executeCommand, so the rest still run.
     */
    public void giveOfficialSpearKit(MinecraftServer server, String playerName) {
        server.execute(() -> {
            try {
                SpartanBot.LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                SpartanBot.LOGGER.info("  Giving OFFICIAL Spear PvP Kit");
                SpartanBot.LOGGER.info("  Player: " + playerName);
                SpartanBot.LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

                // Clearing first means the gives below fill an empty inventory instead of stacking
                // onto whatever the player already carried.
                executeCommand(server, "clear " + playerName);

                // Armor (Protection IV, Unbreaking III; Swift Sneak III on legs, Feather
                // Falling IV on boots)
                executeCommand(server, "item replace entity " + playerName + " armor.head " +
                        "with netherite_helmet[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3}]");
                executeCommand(server, "item replace entity " + playerName + " armor.chest " +
                        "with netherite_chestplate[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3}]");
                executeCommand(server, "item replace entity " + playerName + " armor.legs " +
                        "with netherite_leggings[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:swift_sneak\":3}]");
                executeCommand(server, "item replace entity " + playerName + " armor.feet " +
                        "with netherite_boots[enchantments={\"minecraft:protection\":4,\"minecraft:unbreaking\":3,\"minecraft:feather_falling\":4}]");

                // Totem in offhand
                executeCommand(server,
                        "item replace entity " + playerName + " weapon.offhand with totem_of_undying");

                // Sword (Sharpness V, Unbreaking III, Knockback I)
                executeCommand(server,
                        "give " + playerName
                                + " netherite_sword[enchantments={\"minecraft:sharpness\":5,\"minecraft:unbreaking\":3,\"minecraft:knockback\":1}]");

                // Axe (Sharpness V, Unbreaking III, Efficiency V)
                executeCommand(server, "give " + playerName
                        + " netherite_axe[enchantments={\"minecraft:sharpness\":5,\"minecraft:unbreaking\":3,\"minecraft:efficiency\":5}]");

                // 2x Netherite Spears (one with Lunge III, both Sharpness V and Unbreaking III)
                executeCommand(server,
                        "give " + playerName
                                + " netherite_spear[enchantments={\"minecraft:lunge\":3,\"minecraft:unbreaking\":3,\"minecraft:sharpness\":5}]");
                executeCommand(server,
                        "give " + playerName
                                + " netherite_spear[enchantments={\"minecraft:sharpness\":5,\"minecraft:unbreaking\":3}]");

                // Shield with Unbreaking III
                executeCommand(server, "give " + playerName + " shield[enchantments={\"minecraft:unbreaking\":3}]");

                // Elytra
                executeCommand(server, "give " + playerName + " elytra[enchantments={\"minecraft:unbreaking\":1}]");

                // Utilities
                executeCommand(server, "give " + playerName + " wind_charge 64");
                executeCommand(server, "give " + playerName + " firework_rocket[fireworks={flight_duration:1}] 32");
                executeCommand(server, "give " + playerName + " golden_apple 64");

                // Totems (3 total: 1 offhand + 2 inventory)
                executeCommand(server, "give " + playerName + " totem_of_undying 2");
                executeCommand(server, "give " + playerName + " ender_pearl 32");
                // A second stack of 64, which together with the earlier one makes the 128 golden
                // apples the summary lists.
                executeCommand(server, "give " + playerName + " golden_apple 64");

                // Potions (Strong variants, 11 each)
                executeCommand(server, "give " + playerName
                        + " splash_potion[potion_contents={potion:\"strong_strength\"}] 11");
                executeCommand(server, "give " + playerName
                        + " splash_potion[potion_contents={potion:\"strong_swiftness\"}] 11");

                SpartanBot.LOGGER.info("✓ Kit given!");
                SpartanBot.LOGGER.info("  - All armor + enchantments");
                SpartanBot.LOGGER.info("  - Netherite Sword (Sharpness 5)");
                SpartanBot.LOGGER.info("  - 2x Netherite Spears");
                SpartanBot.LOGGER.info("  - Elytra");
                SpartanBot.LOGGER.info("  - 64x Wind Charges");
                SpartanBot.LOGGER.info("  - 32x Firework Rockets");
                SpartanBot.LOGGER.info("  - 128x Golden Apples");
                SpartanBot.LOGGER.info("  - 3x Totems (1 offhand + 2 inventory)");
                SpartanBot.LOGGER.info("  - 11x Strength Potions");
                SpartanBot.LOGGER.info("  - 11x Speed Potions");
                SpartanBot.LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

            } catch (Exception e) {
                // Only exceptions that escape the task itself end up here.
                SpartanBot.LOGGER.error("Kit error", e);
            }
        });
    }

    /**
     * Returns false only when no controller is registered under the name, for example while its
     * spawn task is still polling. Otherwise it calls the controller's rekit, queues the kit
     * commands on the server thread and returns true.
     */
    public boolean rekitBot(MinecraftServer server, String botName) {
        BotController bot = activeBots.get(botName);
        if (bot == null) {
            SpartanBot.LOGGER.error("Bot not found: " + botName);
            return false;
        }

        SpartanBot.LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        SpartanBot.LOGGER.info("\ud83d\udd04 REKITTING BOT: " + botName);
        SpartanBot.LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        bot.rekit();

        giveOfficialSpearKit(server, botName);

        SpartanBot.LOGGER.info("✅ Bot rekitted successfully!");
        SpartanBot.LOGGER.info("   Resources: " + bot.getResourceStatus());
        return true;
    }

    /**
     * Iterates the map's weakly consistent view and calls rekitBot per name, which looks the name
     * up again. An entry removed in the meantime makes that call return false and is not counted;
     * each kit is queued separately.
     */
    public int rekitAllBots(MinecraftServer server) {
        int count = 0;
        for (Map.Entry<String, BotController> entry : activeBots.entrySet()) {
            if (rekitBot(server, entry.getKey())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each controller is taken out of the map and stopped before its kill is queued, so one that a
     * spawn task adds meanwhile is either removed and stopped here or kept. The kill commands run
     * later on the server thread.
     */
    public int removeAllBots(MinecraftServer server) {
        // The size is read once before any removal, so the result is what the map held on entry,
        // not how many controllers the loop went on to stop.
        int count = activeBots.size();
        activeBots.forEach((name, controller) -> {
            activeBots.remove(name, controller);
            controller.stop();
            server.execute(() -> executeCommand(server, "player " + name + " kill"));
        });
        return count;
    }

    public int getActiveBotCount() {
        return activeBots.size();
    }

    /**
     * Returns null for an unknown name, and for a bot whose spawn task has not yet registered its
     * controller.
     */
    public BotController getBot(String name) {
        return activeBots.get(name);
    }

    /**
     * Per-level settings passed to each BotController. Constructor arguments are, in order,
     * accuracy, reaction time in milliseconds, combat IQ, potion use and advanced movement. From
     * EASY to INSANE accuracy rises from 0.5 to 0.98, reaction time falls from 1000 to 100 ms and
     * combat IQ climbs from 60 to 99. HARD and INSANE enable both flags, NORMAL only potions, EASY
     * neither.
     */
    public enum BotDifficulty {
        EASY(0.5, 1000, 60, false, false),
        NORMAL(0.75, 500, 80, true, false),
        HARD(0.9, 250, 95, true, true),
        INSANE(0.98, 100, 99, true, true);

        public final double accuracy;
        public final int reactionTimeMs;
        public final int combatIQ;
        public final boolean usePotions;
        public final boolean useAdvancedMovement;

        BotDifficulty(double accuracy, int reactionTimeMs, int combatIQ, boolean usePotions,
                boolean useAdvancedMovement) {
            this.accuracy = accuracy;
            this.reactionTimeMs = reactionTimeMs;
            this.combatIQ = combatIQ;
            this.usePotions = usePotions;
            this.useAdvancedMovement = useAdvancedMovement;
        }
    }
}
