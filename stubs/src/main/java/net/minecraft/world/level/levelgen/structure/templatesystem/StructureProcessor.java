// Stand-in for Minecraft's StructureProcessor: checks or changes each block of a template as it is placed (an interface here, as the callers implement it).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public interface StructureProcessor {
    StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pivot, BlockPos templatePos,
            StructureTemplate.StructureBlockInfo worldInfo, StructurePlaceSettings settings);

    MapCodec<? extends StructureProcessor> codec();
}
