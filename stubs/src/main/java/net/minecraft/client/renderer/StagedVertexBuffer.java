// Stand-in for Minecraft's StagedVertexBuffer: draws appended in a frame, each with its own vertex builder; upload sends nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;

public class StagedVertexBuffer implements AutoCloseable {
    private final int initialSize;

    public StagedVertexBuffer(Supplier<String> label, int initialSize) { this.initialSize = initialSize; }

    public Draw appendDraw(VertexFormat format, PrimitiveTopology topology, VertexSorting sorting) {
        return new Draw(new BufferBuilder(new ByteBufferBuilder(Math.min(initialSize, 65536)), topology, format));
    }

    public BufferBuilder getVertexBuilder(Draw draw) { return draw.builder; }

    public void upload() {}

    public ExecuteInfo getExecuteInfo(Draw draw) { return new ExecuteInfo(draw.mesh()); }

    public void endDraw() {}

    public void endFrame() {}

    @Override public void close() {}

    public static final class Draw {
        private final BufferBuilder builder;
        private MeshData mesh;
        private boolean built;

        Draw(BufferBuilder builder) { this.builder = builder; }

        private MeshData mesh() {
            if (!built) { mesh = builder.build(); built = true; }
            return mesh;
        }

        public boolean isEmpty() { return mesh() == null; }
    }

    public record ExecuteInfo(MeshData mesh) {
    }
}
