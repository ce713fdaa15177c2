// Stand-in for Minecraft's ParticleTypes: the vanilla particles this project shows.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType NOTE = new SimpleParticleType();

    private ParticleTypes() {
    }
}
