package com.sparta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gemini.GenerateContentServer;

/** The decision client with its config file in the test working directory. */
class GeminiAIClientTest {
    /**
     * A relative path, so it resolves against the test's working directory, the same place the
     * client reads its config from.
     */
    private static final Path CONFIG = Path.of("config", "spartanbot", "config.json");
    /**
     * Must match the default resource's text exactly, spacing included, or String.replace changes
     * nothing and the key stays empty.
     */
    private static final String NO_KEY = "\"gemini_api_key\": \"\"";
    private static HttpServer gemini;

    @BeforeAll
    static void startGemini() throws Exception {
        // Port 0 lets the system choose a free port; useGemini reads the chosen one back from the
        // server's address.
        gemini = GenerateContentServer.start(0);
    }

    @AfterAll
    static void stopGemini() {
        gemini.stop(0);
    }

    @AfterEach
    void reset() throws Exception {
        Files.deleteIfExists(CONFIG);
        System.clearProperty("spartanbot.gemini.url");
    }

    /** A client whose config is the default one with one piece of text replaced. */
    private static GeminiAIClient client(String from, String to) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // The defaults come from the classpath resource beside GeminiAIClient, so the file written
        // matches what a fresh install would get.
        String defaults = new String(GeminiAIClient.class.getResourceAsStream("/config.json").readAllBytes(),
                StandardCharsets.UTF_8);
        Files.writeString(CONFIG, defaults.replace(from, to));
        return new GeminiAIClient();
    }

    private static void useGemini(String path) {
        System.setProperty("spartanbot.gemini.url", "http://127.0.0.1:" + gemini.getAddress().getPort() + path);
    }

    /**
     * The target has 20 health and the bot a spear; only health, hunger and distance vary between
     * calls.
     */
    private static AIDecision.Action decide(GeminiAIClient client, float health, int hunger, double distance)
            throws Exception {
        CombatState state = new CombatState();
        state.botHealth = health;
        state.botHunger = hunger;
        state.targetHealth = 20;
        state.distanceToTarget = distance;
        state.hasSpear = true;
        CompletableFuture<AIDecision> decision = new CompletableFuture<>();
        client.getDecisionAsync(state, decision::complete);
        // Waits at most 30 seconds, so a callback that never fires fails with a TimeoutException
        // instead of hanging.
        return decision.get(30, TimeUnit.SECONDS).action;
    }

    @Test
    void localRules() throws Exception {
        GeminiAIClient client = client(NO_KEY, NO_KEY);
        // With the default config: health 5 retreats; hunger 2 retreats; hunger 7 or 8 at
        // distances 3 and 6 charges, so 6.0 is inside the band; hunger 6 only moves toward; 2.9
        // attacks quickly and 6.1 moves toward.
        assertEquals(AIDecision.Action.RETREAT, decide(client, 5, 20, 4));
        assertEquals(AIDecision.Action.RETREAT, decide(client, 20, 2, 4));
        assertEquals(AIDecision.Action.CHARGE_SPEAR, decide(client, 20, 7, 3));
        assertEquals(AIDecision.Action.CHARGE_SPEAR, decide(client, 20, 8, 6));
        assertEquals(AIDecision.Action.MOVE_TOWARD, decide(client, 20, 6, 4));
        assertEquals(AIDecision.Action.QUICK_ATTACK, decide(client, 20, 20, 2.9));
        assertEquals(AIDecision.Action.MOVE_TOWARD, decide(client, 20, 20, 6.1));

        // Raising the band's upper end to 8.0 turns distance 7.5, otherwise outside it, into a
        // charge.
        GeminiAIClient longBand = client("\"charge_attack_max_distance\": 6.0", "\"charge_attack_max_distance\": 8.0");
        assertEquals(AIDecision.Action.CHARGE_SPEAR, decide(longBand, 20, 20, 7.5));
    }

    @Test
    void missingConfigIsCreatedAndEmptyKeyDecidesOnCallersThread() throws Exception {
        GeminiAIClient client = new GeminiAIClient();
        JsonObject config = JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject();
        assertEquals("", config.get("gemini_api_key").getAsString());
        assertEquals("gemini-1.5-flash", config.get("model").getAsString());
        assertEquals(7, config.get("lunge_min_hunger").getAsInt());

        Thread[] caller = new Thread[1];
        // The one-slot array lets the lambda record the thread; with an empty key the callback
        // must already have run on this thread when the call returns.
        client.getDecisionAsync(new CombatState(), decision -> caller[0] = Thread.currentThread());
        assertSame(Thread.currentThread(), caller[0]);
    }

    @Test
    void withKeyTheEndpointDecides() throws Exception {
        useGemini("");
        GeminiAIClient client = client(NO_KEY, "\"gemini_api_key\": \"test-key\"");
        assertEquals(AIDecision.Action.CHARGE_SPEAR, decide(client, 20, 5, 4));
        assertEquals(AIDecision.Action.QUICK_ATTACK, decide(client, 5, 20, 2));
    }

    @Test
    void endpointErrorFallsBackToLocalRules() throws Exception {
        useGemini("/nowhere");
        GeminiAIClient client = client(NO_KEY, "\"gemini_api_key\": \"test-key\"");
        assertEquals(AIDecision.Action.MOVE_TOWARD, decide(client, 20, 5, 4));
    }
}
