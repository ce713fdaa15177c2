// Stand-in for Minecraft's SectionMesh: a compiled section's layers and block entities.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.IndexType;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SectionMesh implements AutoCloseable {
    private final Map<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);
    private final List<BlockEntity> blockEntities;

    public SectionMesh(List<BlockEntity> blockEntities) { this.blockEntities = blockEntities; }

    public boolean hasRenderableLayers() { return !draws.isEmpty(); }
    public List<BlockEntity> getRenderableBlockEntities() { return blockEntities; }
    public SectionDraw getSectionDraw(ChunkSectionLayer layer) { return draws.get(layer); }
    public void setSectionDraw(ChunkSectionLayer layer, SectionDraw draw) { draws.put(layer, draw); }
    @Override public void close() {}

    public record SectionDraw(int indexCount, IndexType indexType, boolean hasCustomIndexBuffer) {
    }
}
