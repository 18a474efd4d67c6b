// Stand-in for a Minecraft player entity: a name, a world, a position in it and a facing.
package net.minecraft;

public class class_1657 {
    private final String name;
    private volatile class_1937 world;
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private volatile float yaw;
    private volatile float pitch;
    private volatile boolean removed;
    public float field_6241;
    public float field_6283;

    public class_1657(String name, class_1937 world, double x, double y, double z) {
        this.name = name;
        moveTo(world, x, y, z);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    /** Moves the player into the world; called by the stand-in's tp command. */
    public void moveTo(class_1937 world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public class_1937 method_51469() {
        return world;
    }

    public boolean method_31481() {
        return removed;
    }

    /** Marks the player removed; called when the stand-in's Carpet command kills it. */
    public void markRemoved() {
        removed = true;
    }

    public boolean method_5805() {
        return !removed;
    }

    public float method_5739(class_1657 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }
}
