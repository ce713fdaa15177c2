// Stand-in for Minecraft's SectionRenderDispatcher: compiled sections and their GPU buffer slices.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.buffers.GpuBuffer;
import java.util.concurrent.locks.ReentrantLock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class SectionRenderDispatcher {
    private final ReentrantLock lock = new ReentrantLock();

    public void lock() { lock.lock(); }
    public void unlock() { lock.unlock(); }
    public void uploadTerrainBuffersToGpu() {}

    /** No section has GPU buffers in the stand-in. */
    public RenderSectionBufferSlice getRenderSectionSlice(SectionMesh mesh, ChunkSectionLayer layer) { return null; }

    public static class RenderSection {
        private final long sectionNode;
        private final BlockPos origin;
        private SectionMesh mesh;

        public RenderSection(long sectionNode, BlockPos origin) {
            this.sectionNode = sectionNode;
            this.origin = origin;
        }

        public long getSectionNode() { return sectionNode; }
        public BlockPos getRenderOrigin() { return origin; }
        public AABB getBoundingBox() { return new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 16, origin.getY() + 16, origin.getZ() + 16); }
        public SectionMesh getSectionMesh() { return mesh; }
        public void setSectionMesh(SectionMesh mesh) { this.mesh = mesh; }
        public float getVisibility(long nowMillis) { return 1.0F; }
    }

    public record RenderSectionBufferSlice(GpuBuffer vertexBuffer, long vertexBufferOffset, GpuBuffer indexBuffer, long indexBufferOffset) {
    }
}
