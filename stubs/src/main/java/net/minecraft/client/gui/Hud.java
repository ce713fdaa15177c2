// Stand-in for Minecraft's Hud: the in-game overlay (a mixin target here).
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class Hud {
    public void extractSleepOverlay(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {}
}
