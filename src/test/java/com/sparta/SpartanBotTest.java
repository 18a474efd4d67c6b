package com.sparta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/** The mod as the start loads it, with commands typed by the player Steve. */
class SpartanBotTest {
    private static class_2168 steve;
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        // Main.start returns Steve's command source; its server is kept for lookups and for
        // queuing tasks.
        steve = Main.start("Steve");
        server = steve.method_9211();
    }

    @AfterEach
    void removeBots() {
        // Without this, a bot from an earlier test would change the counts that status, rekit and
        // remove report.
        SpartanBot.getBotManager().removeAllBots(server);
    }

    /** Types the line at the source and returns the replies once the server thread has run it. */
    private static List<String> type(class_2168 source, String line) throws Exception {
        // A source without a player, such as the console, has no message list, so its replies go
        // only to standard output and this returns an empty list.
        List<String> messages = source.method_44023() == null ? List.of() : source.method_44023().messages;
        int before = messages.size();
        Main.type(source, line);
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Completes only when a task queued after the typed line has run on the server thread, so
        // replies sent while running the command are already in the list.
        server.execute(() -> done.complete(null));
        done.get(30, TimeUnit.SECONDS);
        // A copy, because the sublist is a view that would change as later messages arrive.
        return List.copyOf(messages.subList(before, messages.size()));
    }

    private static List<String> type(String line) throws Exception {
        return type(steve, line);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms until the condition holds, failing with "timed out" once 30 seconds
        // have passed.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(10);
        }
    }

    /** Waits until the named bot is ready and returns its player. */
    private static class_3222 ready(String name) throws InterruptedException {
        // A bot counts as ready once the manager returns its controller; only then is its player
        // looked up by name.
        await(() -> SpartanBot.getBotManager().getBot(name) != null);
        return server.method_3760().method_14566(name);
    }

    private static boolean kitted(class_3222 player) {
        // Integer.valueOf(128).equals is false, not an exception, when the inventory has no golden
        // apples entry.
        return Integer.valueOf(128).equals(player.inventory.get("golden_apple"))
                && player.equipment.getOrDefault("armor.feet", "").startsWith("netherite_boots");
    }

    @Test
    void loadWritesConfigAndRegistersCommands() throws Exception {
        assertTrue(Files.exists(Path.of("config", "spartanbot", "config.json")));
        // The load registered the command, and with no bots the rekit count is 0.
        assertEquals(List.of("✓ Rekitted 0 bot(s)"), type("/bot rekit"));
    }

    @Test
    void help() throws Exception {
        List<String> replies = type("bot help");
        // Help is 14 lines, with spawn on the fourth and kit on the last.
        assertEquals(14, replies.size());
        assertEquals("/bot spawn [difficulty] - Spawn AI bot", replies.get(3));
        assertEquals("/kit - Get PvP kit", replies.get(13));
    }

    @Test
    void spawnByDifficulty() throws Exception {
        List<String> replies = type("/bot spawn insane");
        // The generated name is Bot_ followed by digits; the reply itself is the failure message.
        assertTrue(replies.get(0).matches("✓ Spawned INSANE bot: Bot_\\d+"), replies.get(0));
        assertEquals(List.of("  Accuracy: 98%", "  Reaction: 100ms", "  Combat IQ: 99/100"), replies.subList(1, 4));

        // The bot's name is cut from the reply, from Bot_ to the end.
        class_3222 bot = ready(replies.get(0).substring(replies.get(0).indexOf("Bot_")));
        assertTrue(bot.record.contains("gamemode survival"));
        assertTrue(kitted(bot));
        assertTrue(SpartanBot.getBotManager().getBot(bot.method_5477().getString()).isRunning());
    }

    @Test
    void spawnByName() throws Exception {
        // An unknown difficulty is rejected with only the usage line.
        assertEquals(List.of("Invalid difficulty! Use: EASY, NORMAL, HARD, or INSANE"), type("/bot spawn Alice ultra"));
        assertEquals(List.of("✓ Spawning EASY bot: Alice"), type("/bot spawn Alice easy"));
        assertTrue(kitted(ready("Alice")));

        BotController first = SpartanBot.getBotManager().getBot("Alice");
        // Spawning an existing name again must put a new controller in place of the old one and
        // stop the old one.
        type("/bot spawn Alice easy");
        await(() -> SpartanBot.getBotManager().getBot("Alice") != first);
        assertFalse(first.isRunning());
    }

    @Test
    void spawnInThePlayersDimension() throws Exception {
        // Steve moves into the nether; the finally block moves him back so later tests start in
        // the overworld at 0 64 0.
        type("/execute in minecraft:the_nether run tp Steve 0 64 0");
        try {
            type("/bot spawn Nia easy");
            class_3222 nia = ready("Nia");
            await(() -> nia.method_23318() > 64);
            // The new bot must share Steve's world object, not merely a world with the same id.
            assertSame(steve.method_44023().method_51469(), nia.method_51469());
        } finally {
            type("/execute in minecraft:overworld run tp Steve 0 64 0");
        }
    }

    @Test
    void fightClosesInAndAttacks() throws Exception {
        type("/bot spawn Fighter hard");
        class_3222 bot = ready("Fighter");
        // Steve moves 30 blocks off along x, so the bot must cross the gap before it gets within
        // 4.
        type("/tp Steve 30 64 0");
        await(() -> bot.method_5739(steve.method_44023()) < 4.0);
        // The count taken now lets the next wait demand a new attack after the approach, not one
        // already recorded.
        long attacks = bot.record.stream().filter("attack"::equals).count();
        await(() -> bot.record.stream().filter("attack"::equals).count() > attacks);
        assertTrue(bot.record.contains("effect give minecraft:strength 15 13"));
    }

    @Test
    void status() throws Exception {
        assertEquals(List.of("No active bots"), type("/bot status"));
        type("/bot spawn Bob normal");
        ready("Bob");
        assertEquals(List.of("Active bots: 1"), type("/bot status"));
    }

    @Test
    void rekit() throws Exception {
        type("/bot spawn Alice easy");
        class_3222 alice = ready("Alice");
        type("/clear Alice");
        // Checked at once, without await, so /clear must empty the inventory while the command
        // runs.
        assertTrue(alice.inventory.isEmpty());
        assertEquals(List.of("✓ Rekitted bot: Alice\n   Ready"), type("/bot rekit Alice"));
        await(() -> kitted(alice));
        assertEquals(List.of("Bot not found: Nobody"), type("/bot rekit Nobody"));
        // With no name every bot is rekitted; only Alice exists here, so the count is 1.
        assertEquals(List.of("✓ Rekitted 1 bot(s)"), type("/bot rekit"));
    }

    @Test
    void remove() throws Exception {
        type("/bot spawn Carl normal");
        class_3222 carl = ready("Carl");
        BotController controller = SpartanBot.getBotManager().getBot("Carl");
        assertEquals(List.of("✓ Removed 1 bot(s)"), type("/bot remove"));
        assertEquals(0, SpartanBot.getBotManager().getActiveBotCount());
        assertFalse(controller.isRunning());
        // The player must first be marked removed and then be gone from the server's player list.
        await(carl::method_31481);
        assertEquals(null, server.method_3760().method_14566("Carl"));
    }

    @Test
    void kit() throws Exception {
        // Emptying Steve's inventory first means the kitted check can pass only if /kit gave the
        // items.
        steve.method_44023().inventory.clear();
        assertEquals(List.of("✓ Full PvP kit given!"), type("/kit"));
        await(() -> kitted(steve.method_44023()));

        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // The console source has no message list, so its reply is caught by redirecting standard
        // output, restored in the finally block.
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            type(server.method_3739(), "/kit");
        } finally {
            System.setOut(out);
        }
        assertTrue(console.toString("UTF-8").contains("[Server] Must be executed by a player"));
    }
}
