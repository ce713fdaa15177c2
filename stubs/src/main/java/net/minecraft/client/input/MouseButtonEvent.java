// Stand-in for Minecraft's MouseButtonEvent: a click at a screen position, with the modifiers held.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}
