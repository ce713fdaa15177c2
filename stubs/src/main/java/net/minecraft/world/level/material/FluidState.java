// Stand-in for Minecraft's FluidState: the fluid in a block: its type and whether it is a source.
package net.minecraft.world.level.material;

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

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
