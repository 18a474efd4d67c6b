/*
 * Chooses a combat action for a bot, either by asking the Gemini generateContent API or by fixed
 * distance, health and hunger rules. The constructor loads settings once from
 * config/spartanbot/config.json. If that file is absent, it is created from a bundled resource or
 * a built-in default, and the GEMINI_API_KEY environment variable takes precedence over the file's
 * key. getDecisionAsync is the entry point: with no key it answers at once from
 * getFallbackDecision. Otherwise a pool task builds a prompt from the CombatState, posts it and
 * scans the reply for an action name, and request, status and parse failures also end in the
 * fallback rules.
 */
package com.sparta;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class GeminiAIClient {
    private String apiKey;
    private String model;
    private final HttpClient httpClient;
    private final Gson gson;
    
    // Configuration values
    private double maxCombatRange = 32.0;
    /**
     * These initializers hold until loadConfig overwrites them and equal the built-in default
     * file's values, for example lunge between 3.0 and 6.0 blocks and retreat below 6.0 health or
     * 3 hunger.
     */
    private double chargeAttackMinDistance = 3.0;
    private double chargeAttackMaxDistance = 6.0;
    private double retreatHealthThreshold = 6.0;
    private int retreatHungerThreshold = 3;
    private int lungeMinHunger = 7;
    private boolean enableAdvancedTactics = true;
    private boolean enableLogging = true;

    public GeminiAIClient() {
        this.httpClient = HttpClient.newHttpClient();
        this.gson = new Gson();
        loadConfig();
    }

    /**
     * Every setting is read with json.get and a direct conversion, so a missing key gives null and
     * a NullPointerException that lands in the catch. Settings assigned before that key keep the
     * file's values; the rest keep their initializers. For example, a file lacking
     * lunge_min_hunger still loads the range and retreat values but leaves lunge at 7 and both
     * flags true.
     */
    private void loadConfig() {
        try {
            Path configDir = Paths.get("config", "spartanbot");
            Path configFile = configDir.resolve("config.json");

            // Create directory if it doesn't exist
            Files.createDirectories(configDir);

            // If config file doesn't exist, copy from resources
            if (!Files.exists(configFile)) {
                SpartanBot.LOGGER.info("Config file not found, creating default config...");
                InputStream resourceStream = getClass().getResourceAsStream("/config.json");
                if (resourceStream != null) {
                    Files.copy(resourceStream, configFile, StandardCopyOption.REPLACE_EXISTING);
                    SpartanBot.LOGGER.info("Created config file at: " + configFile.toAbsolutePath());
                    resourceStream.close();
                } else {
                    // Create a basic default config if resource not found
                    createDefaultConfig(configFile);
                }
            }

            // Load and parse the config
            String content = Files.readString(configFile);
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();

            // Check environment variable first, then config file
            String envApiKey = System.getenv("GEMINI_API_KEY");
            // An empty but set GEMINI_API_KEY still wins over the file, because only null falls
            // through. The empty value then triggers the warning below, and every decision uses
            // the fallback rules.
            this.apiKey = (envApiKey != null) ? envApiKey : json.get("gemini_api_key").getAsString();
            
            if (this.apiKey == null || this.apiKey.isEmpty()) {
                SpartanBot.LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                SpartanBot.LOGGER.warn("  NO GEMINI API KEY SET!");
                SpartanBot.LOGGER.warn("  Please edit: " + configFile.toAbsolutePath());
                SpartanBot.LOGGER.warn("  Or set environment variable: GEMINI_API_KEY");
                SpartanBot.LOGGER.warn("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            }
            
            // Load configuration values
            this.model = json.get("model").getAsString();
            this.maxCombatRange = json.get("max_combat_range").getAsDouble();
            this.chargeAttackMinDistance = json.get("charge_attack_min_distance").getAsDouble();
            this.chargeAttackMaxDistance = json.get("charge_attack_max_distance").getAsDouble();
            this.retreatHealthThreshold = json.get("retreat_health_threshold").getAsDouble();
            this.retreatHungerThreshold = json.get("retreat_hunger_threshold").getAsInt();
            this.lungeMinHunger = json.get("lunge_min_hunger").getAsInt();
            this.enableAdvancedTactics = json.get("enable_advanced_tactics").getAsBoolean();
            this.enableLogging = json.get("enable_logging").getAsBoolean();
            
            SpartanBot.LOGGER.info("Config loaded successfully! Using model: " + this.model);

        } catch (Exception e) {
            // The catch also clears the key, even one taken from the environment, so after any
            // load failure this client never calls the API.
            SpartanBot.LOGGER.error("Failed to load config, using defaults", e);
            this.model = "gemini-1.5-flash";
            this.apiKey = "";
        }
    }

    /**
     * Used only when the config file is missing and the bundled resource is absent.
     */
    private void createDefaultConfig(Path configFile) throws IOException {
        String defaultConfig = """
                {
                  "gemini_api_key": "",
                  "model": "gemini-1.5-flash",
                  "decision_interval_ms": 500,
                  "max_combat_range": 32.0,
                  "charge_attack_min_distance": 3.0,
                  "charge_attack_max_distance": 6.0,
                  "retreat_health_threshold": 6.0,
                  "retreat_hunger_threshold": 3,
                  "lunge_min_hunger": 7,
                  "enable_advanced_tactics": true,
                  "enable_logging": true
                }
                """;
        Files.writeString(configFile, defaultConfig);
        SpartanBot.LOGGER.info("Created default config file at: " + configFile.toAbsolutePath());
    }

    /**
     * Where the callback runs depends on the path: without a key it runs synchronously before this
     * method returns, otherwise on a pool thread once the HTTP exchange ends. enableLogging only
     * decides whether request errors are logged.
     */
    public void getDecisionAsync(CombatState state, Consumer<AIDecision> callback) {
        if (apiKey == null || apiKey.isEmpty()) {
            callback.accept(getFallbackDecision(state));
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                AIDecision decision = getDecisionFromGemini(state);
                callback.accept(decision);
            } catch (Exception e) {
                if (enableLogging) {
                    SpartanBot.LOGGER.error("Error getting AI decision", e);
                }
                callback.accept(getFallbackDecision(state));
            }
        });
    }

    /**
     * Blocks on httpClient.send, so it runs only inside the pool task. The prompt sits inside a
     * JSON string literal, so its double quotes and newlines are escaped to keep the body valid
     * JSON, and maxOutputTokens 100 keeps the reply short.
     */
    private AIDecision getDecisionFromGemini(CombatState state) throws Exception {
        String prompt = buildCombatPrompt(state);

        // Gemini API format
        String requestBody = String.format("""
                {
                  "contents": [{
                    "parts": [{
                      "text": "%s"
                    }]
                  }],
                  "generationConfig": {
                    "temperature": 0.7,
                    "maxOutputTokens": 100
                  }
                }
                """, prompt.replace("\"", "\\\"").replace("\n", "\\n"));

        // The base URL can be replaced through the spartanbot.gemini.url system property. The
        // configured model name becomes part of the path, and the key travels in a header.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(System.getProperty("spartanbot.gemini.url", "https://generativelanguage.googleapis.com")
                        + "/v1beta/models/" + model + ":generateContent"))
                .header("Content-Type", "application/json")
                .header("x-goog-api-key", apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200 becomes an IOException carrying the status and body, which
        // getDecisionAsync turns into the fallback.
        if (response.statusCode() == 200) {
            return parseGeminiResponse(response.body(), state);
        } else {
            throw new IOException("API Error: " + response.statusCode() + " - " + response.body());
        }
    }

    /**
     * Fills the template in argument order: health and hunger, enemy health, distance, then the
     * two flags. %.1f keeps one decimal, so a distance of 4.26 reads as 4.3. The listed action
     * names have to match AIDecision.Action constants for parseGeminiResponse to recognize the
     * reply.
     */
    private String buildCombatPrompt(CombatState state) {
        return String.format("""
                You are an AI controlling a Minecraft combat bot with a SPEAR in snapshot 25w43a.
                
                Current State:
                - Bot Health: %.1f/20 | Hunger: %d/20
                - Enemy Health: %.1f/20
                - Distance to Enemy: %.1f blocks
                - Has Spear: %s | Charging: %s
                
                SPEAR COMBAT RULES (25w43a):
                - Charge spear (right-click hold) for LUNGE attack at 3-6 blocks
                - Quick attack at close range (< 3 blocks)
                - Spear has longer reach than sword
                - Lunge costs hunger
                
                Available Actions:
                MOVE_TOWARD, STRAFE_LEFT, STRAFE_RIGHT, RETREAT, CHARGE_SPEAR, QUICK_ATTACK, JUMP, BLOCK
                
                Respond with ONE action and brief reason (max 10 words).
                Example: "CHARGE_SPEAR - optimal lunge distance"
                """,
                state.botHealth, state.botHunger,
                state.targetHealth,
                state.distanceToTarget,
                state.hasSpear, state.isChargingSpear);
    }

    /**
     * Takes the text of the first part of the first candidate and uppercases it, so a reply such
     * as "charge_spear - in range" still matches. The first constant in values() order whose name
     * occurs anywhere in the text wins. A reply naming two actions therefore gets whichever is
     * declared first, not whichever comes first in the text. No match, or a missing field, gives
     * the fallback, and parse errors are logged even with logging disabled.
     */
    private AIDecision parseGeminiResponse(String responseBody, CombatState state) {
        try {
            JsonObject response = JsonParser.parseString(responseBody).getAsJsonObject();
            String text = response.getAsJsonArray("candidates")
                    .get(0).getAsJsonObject()
                    .get("content").getAsJsonObject()
                    .get("parts").getAsJsonArray()
                    .get(0).getAsJsonObject()
                    .get("text").getAsString()
                    .toUpperCase();

            if (enableLogging) {
                SpartanBot.LOGGER.info("Gemini decision: " + text);
            }

            // Parse action from response
            for (AIDecision.Action action : AIDecision.Action.values()) {
                if (text.contains(action.name())) {
                    return new AIDecision(action, text);
                }
            }

            return getFallbackDecision(state);

        } catch (Exception e) {
            SpartanBot.LOGGER.error("Failed to parse Gemini response", e);
            return getFallbackDecision(state);
        }
    }

    /**
     * Checks in this order: retreat, lunge, quick attack, approach. Retreat when health or hunger
     * is below its threshold; lunge when distance is within the charge range and hunger is at
     * least lungeMinHunger; quick attack under 3 blocks. With the defaults, health 15, hunger 10
     * and distance 4.5 give CHARGE_SPEAR, the same with hunger 5 gives MOVE_TOWARD, and distance 2
     * gives QUICK_ATTACK. The 3.0 bound is fixed, not taken from chargeAttackMinDistance.
     */
    private AIDecision getFallbackDecision(CombatState state) {
        // Spear-optimized fallback logic using config values
        if (state.botHealth < retreatHealthThreshold || state.botHunger < retreatHungerThreshold) {
            return new AIDecision(AIDecision.Action.RETREAT, "Low health/hunger fallback");
        }

        double dist = state.distanceToTarget;

        // Configured spear lunge range
        if (dist >= chargeAttackMinDistance && dist <= chargeAttackMaxDistance && state.botHunger >= lungeMinHunger) {
            return new AIDecision(AIDecision.Action.CHARGE_SPEAR, "Optimal lunge range fallback");
        }

        // Close range spear attack
        if (dist < 3.0) {
            return new AIDecision(AIDecision.Action.QUICK_ATTACK, "Close range fallback");
        }

        // Move to optimal range
        return new AIDecision(AIDecision.Action.MOVE_TOWARD, "Approach target fallback");
    }
}
