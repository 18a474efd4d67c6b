// Stand-in for a Minecraft world: the stand-in server has one, the overworld.
package net.minecraft;

public class class_1937 {
    private final class_5321<class_1937> key = new class_5321<>();

    public class_5321<class_1937> method_27983() {
        return key;
    }
}
