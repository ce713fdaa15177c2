// Stand-in for Minecraft's Fluid: a fluid type.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final FluidState defaultState = new FluidState(this, false);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public int getTickDelay(LevelReader level) {
        // Fixed for all fluids, unlike Minecraft.
        return 5;
    }
}
