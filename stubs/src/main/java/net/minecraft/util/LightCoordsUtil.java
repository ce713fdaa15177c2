// Stand-in for Minecraft's LightCoordsUtil: packed block and sky light.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    public static int block(int packed) { return packed >> 4 & 0xF; }

    public static int sky(int packed) { return packed >> 20 & 0xF; }

    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        // Non-Level getters give sky 15, block 0; the game reads their light.
        if (!(level instanceof Level l)) return pack(0, 15);
        return pack(l.getBrightness(LightLayer.BLOCK, pos), l.getBrightness(LightLayer.SKY, pos));
    }
}
