// Stand-in for Minecraft's command source: a player's, whose feedback and errors reach that player
// (and are printed with its name), or the server's own, printed on the console. A silenced copy
// drops both; a copy in a given world acts there.
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final boolean silent;
    private final class_1937 world;

    public class_2168(MinecraftServer server, class_3222 player, boolean silent) {
        this(server, player, silent, null);
    }

    /** A null world is the player's, or the server's own for the console. */
    private class_2168(MinecraftServer server, class_3222 player, boolean silent, class_1937 world) {
        this.server = server;
        this.player = player;
        this.silent = silent;
        this.world = world;
    }

    public void method_9213(class_2561 message) {
        send(message);
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (!silent) {
            send(feedback.get());
        }
    }

    /** Colour codes (§ and one character) are left out on the plain console. */
    private void send(class_2561 message) {
        if (silent) {
            return;
        }
        String line = message.getString().replaceAll("§.", "");
        if (player == null) {
            System.out.println("[Server] " + line);
        } else {
            player.messages.add(line);
            System.out.println("[" + player.method_5477().getString() + "] " + line);
        }
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3222 method_44023() {
        return player;
    }

    public class_1937 method_9225() {
        return world != null ? world : player == null ? server.world : player.method_51469();
    }

    public class_2168 method_9217() {
        return new class_2168(server, player, true, world);
    }

    /** The same source in the given world, as execute in runs its command. */
    public class_2168 withWorld(class_1937 world) {
        return new class_2168(server, player, silent, world);
    }
}
