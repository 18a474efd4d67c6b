// Stand-in for the Minecraft server, a host program that is not rebuilt here: its three worlds, the
// players online, the command manager, and a server thread that runs queued tasks in order.
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3324;

public class MinecraftServer {
    /** The worlds by dimension id; the overworld is the server's own. */
    public final Map<String, class_1937> worlds = Stream.of("minecraft:overworld", "minecraft:the_nether",
            "minecraft:the_end").collect(Collectors.toMap(Function.identity(), class_1937::new));
    public final class_1937 world = worlds.get("minecraft:overworld");
    private final class_3324 playerManager = new class_3324();
    private final class_2170 commandManager = new class_2170();
    private final ThreadPoolExecutor serverThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), task -> new Thread(task, "Server thread"));

    public void execute(Runnable task) {
        serverThread.execute(task);
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_2168 method_3739() {
        return new class_2168(this, null, false);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /** Runs the tasks queued, and those they queue in turn, then takes no more. */
    public void stop() throws Exception {
        do {
            serverThread.submit(() -> { }).get();
        } while (!serverThread.getQueue().isEmpty());
        serverThread.shutdown();
    }
}
