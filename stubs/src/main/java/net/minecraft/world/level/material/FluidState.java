// Stand-in for Minecraft's FluidState: the fluid in a block: its type and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(net.minecraft.tags.TagKey<Fluid> tag) {
        return net.minecraft.tags.FluidTags.contents(tag).contains(type);
    }

    public boolean isSource() {
        return source;
    }

    /** Height of the fluid's surface in its block: full under the same fluid, else a source's 8/9. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return 0.0F;
        return level.getFluidState(pos.above()).getType() == type ? 1.0F : 8.0F / 9.0F;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
