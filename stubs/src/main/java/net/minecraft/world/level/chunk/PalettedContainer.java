// Stand-in for Minecraft's PalettedContainer: the block states of one chunk section (read from the level here).
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public class PalettedContainer {
    private final LevelChunkSection section;

    PalettedContainer(LevelChunkSection section) {
        this.section = section;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    if (predicate.test(section.getBlockState(x, y, z))) return true;
        return false;
    }
}
