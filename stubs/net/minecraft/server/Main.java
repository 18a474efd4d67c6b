// The start, standing in for the host: it does the Minecraft server's and the Fabric loader's part
// and no more. It starts the stand-in server, reads the main entrypoint from fabric.mod.json and
// calls its onInitialize, fires CommandRegistrationCallback.EVENT with the server's dispatcher and
// puts one player in the world at 0 64 0; then each line of standard input is a command typed by
// that player (a leading / optional). End of input stops the server and the program.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7157;

public class Main {
    public static void main(String[] args) throws Exception {
        class_2168 player = start(args.length > 0 ? args[0] : "Steve");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                type(player, line.strip());
            }
        }
        player.method_9211().stop();
        System.exit(0);
    }

    /** Starts the server with the mods loaded and the player in it; returns the player's command source. */
    public static class_2168 start(String playerName) throws Exception {
        MinecraftServer server = new MinecraftServer();
        JsonObject mod;
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), new class_7157(),
                new class_2170.class_5364());
        class_3222 player = new class_3222(playerName, server.world, 0, 64, 0);
        server.method_3760().method_14571().add(player);
        return new class_2168(server, player, false);
    }

    /** Queues a command typed at the source on the server thread; one that fails answers with its error. */
    public static void type(class_2168 source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        MinecraftServer server = source.method_9211();
        server.execute(() -> {
            try {
                server.method_3734().method_9249(server.method_3734().method_9235().parse(command, source), command);
            } catch (Exception e) {
                source.method_9213(class_2561.method_43470(String.valueOf(e.getMessage())));
            }
        });
    }
}
