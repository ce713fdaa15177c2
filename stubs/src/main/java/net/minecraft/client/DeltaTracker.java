// Stand-in for Minecraft's DeltaTracker: the fraction of the current tick the frame is at.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) { return partialTick; }
    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
}
