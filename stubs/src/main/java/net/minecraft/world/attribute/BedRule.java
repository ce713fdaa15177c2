// Stand-in for Minecraft's BedRule: when beds work in a dimension and whether they explode.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

public record BedRule(boolean onlyAtNight, boolean explodes) {

    /** At night when the rule asks for it; otherwise always. */
    public boolean canSleep(Level level) {
        long time = level.getDefaultClockTime() % 24000L;
        return !onlyAtNight || time >= 12542L && time <= 23459L;
    }
}
