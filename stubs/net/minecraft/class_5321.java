// Stand-in for Minecraft's registry key; the stand-in server's one world has one.
package net.minecraft;

public class class_5321<T> {
}
