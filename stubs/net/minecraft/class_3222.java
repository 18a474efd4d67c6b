// Stand-in for Minecraft's server player: besides the entity, what the stand-in's commands change
// (equipment by slot, inventory counts by item) and record (game mode, effects, hotbar, attacks),
// and the chat lines it was sent.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3222 extends class_1657 {
    public final Map<String, String> equipment = new ConcurrentHashMap<>();
    public final Map<String, Integer> inventory = new ConcurrentHashMap<>();
    public final List<String> record = new CopyOnWriteArrayList<>();
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public class_3222(String name, class_1937 world, double x, double y, double z) {
        super(name, world, x, y, z);
    }
}
