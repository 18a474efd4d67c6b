// Stand-in for Minecraft's text formattings; the plain console of the stand-in shows no colours.
package net.minecraft;

public enum class_124 {
    field_1060, // green
    field_1054, // yellow
    field_1080, // gray
    field_1075  // aqua
}
