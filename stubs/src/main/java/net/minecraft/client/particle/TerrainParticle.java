// Stand-in for Minecraft's TerrainParticle: a bit of a block shed where it breaks.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TerrainParticle extends Particle {
    public final BlockState state;
    public final BlockPos pos;

    public TerrainParticle(ClientLevel level, double x, double y, double z, BlockState state, BlockPos pos) {
        super(level, x, y, z);
        this.state = state;
        this.pos = pos;
    }
}
