// Stand-in for a Minecraft world: one dimension of the stand-in server, known by its id.
package net.minecraft;

public class class_1937 {
    private final class_5321<class_1937> key;

    public class_1937(String id) {
        key = new class_5321<>(new class_2960(id));
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }
}
