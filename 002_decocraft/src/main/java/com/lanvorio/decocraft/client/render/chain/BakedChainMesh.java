/*
 * Captures a model renderer's output once into flat float arrays so chain segments can be
 * re-emitted without walking the model tree again. bake runs the renderer at an identity pose into
 * a private VertexConsumer, which collects positions and UVs per vertex and one normal and color
 * per completed group of four vertices. build then copies the collected floats into arrays sized
 * exactly to the number of finished quads.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;

import java.util.ArrayList;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Pre-baked chain model geometry captured at identity transform without shading. Stores four vertices per quad
 * plus one normal and one color per quad.
 */
public final class BakedChainMesh {
    /**
     * Number of complete quads; each array is exactly quadCount times its stride, so quad q starts
     * at q*12 in positions, q*8 in uvs, q*3 in normals and q*4 in colors.
     */
    public final int quadCount;
    /** 12 floats per quad — 4 × (x,y,z), identity transform, unlit. */
    public final float[] positions;
    /** 8 floats per quad — 4 × (u,v) as emitted by the renderer at bake time. */
    public final float[] uvs;
    /** 3 floats per quad — face normal. */
    public final float[] normals;
    /** 4 floats per quad — RGBA from the emitter's {@code setColor}; defaults to white. */
    public final float[] colors;

    private BakedChainMesh(int quadCount, float[] positions, float[] uvs,
                           float[] normals, float[] colors) {
        this.quadCount = quadCount;
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.colors = colors;
    }

    /** Captures {@code renderer} into baked geometry, using {@code sprite} for UVs. */
    public static BakedChainMesh bake(AnimatedModelRenderer renderer,
                                      TextureAtlasSprite sprite) {
        // An identity pose with light and overlay both 0 leaves positions in model space. The
        // capturer only records the emitted vertices, so any pose can place the mesh later.
        Capturer capturer = new Capturer();
        PoseStack identity = new PoseStack();
        renderer.renderUnshaded(identity, capturer, 0, 0, sprite);
        return capturer.build();
    }

    /** {@link VertexConsumer} that accumulates per-vertex data and emits an immutable {@link BakedChainMesh}. */
    private static final class Capturer implements VertexConsumer {
        private final ArrayList<Float> positions = new ArrayList<>();
        private final ArrayList<Float> uvs = new ArrayList<>();
        private final ArrayList<Float> quadNormals = new ArrayList<>();
        private final ArrayList<Float> quadColors = new ArrayList<>();

        /**
         * Normal, color and UV are latched from the latest setter calls and never reset. A quad
         * that sets no color gets white on the first quad, and the previous quad's color after
         * that.
         */
        private float pendingNx, pendingNy, pendingNz;
        private float pendingR = 1f, pendingG = 1f, pendingB = 1f, pendingA = 1f;
        private float pendingU, pendingV;
        /**
         * Position of the open vertex, held until the next addVertex or build commits it, because
         * a vertex's setters arrive after its addVertex call.
         */
        private float lastX, lastY, lastZ;
        private boolean haveVertex;
        private int vertsInCurrentQuad;

        /**
         * Moves the open vertex into the lists together with the UV latched for it. It does
         * nothing when no vertex is open, so a repeated call from build adds nothing.
         */
        private void commitVertex() {
            if (!haveVertex) return;
            positions.add(lastX);
            positions.add(lastY);
            positions.add(lastZ);
            uvs.add(pendingU);
            uvs.add(pendingV);
            haveVertex = false;
            vertsInCurrentQuad++;
            if (vertsInCurrentQuad == 4) {
                // Quad boundary: record one normal & one color entry covering the four vertices we just sampled.
                quadNormals.add(pendingNx);
                quadNormals.add(pendingNy);
                quadNormals.add(pendingNz);
                quadColors.add(pendingR);
                quadColors.add(pendingG);
                quadColors.add(pendingB);
                quadColors.add(pendingA);
                vertsInCurrentQuad = 0;
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Commit the previous vertex before moving to the next position.
            commitVertex();
            lastX = x;
            lastY = y;
            lastZ = z;
            haveVertex = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            this.pendingR = r / 255f;
            this.pendingG = g / 255f;
            this.pendingB = b / 255f;
            this.pendingA = a / 255f;
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            // Unpacks ARGB. For example, 0x80FF0000 gives A=128/255≈0.50, R=1, G=0 and B=0.
            this.pendingA = ((color >> 24) & 0xFF) / 255f;
            this.pendingR = ((color >> 16) & 0xFF) / 255f;
            this.pendingG = ((color >> 8) & 0xFF) / 255f;
            this.pendingB = (color & 0xFF) / 255f;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.pendingU = u;
            this.pendingV = v;
            return this;
        }

        /**
         * Overlay and lightmap coordinates are dropped here; ChainBatchRenderer supplies them
         * again on every emit.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.pendingNx = x;
            this.pendingNy = y;
            this.pendingNz = z;
            // No commit here — commitVertex is driven by addVertex.
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }

        BakedChainMesh build() {
            // Flush the trailing vertex; return floats sized to the final counts (no slack).
            commitVertex();
            // The quad count follows the normal list, which grows only when a fourth vertex is
            // completed. For example, 10 captured vertices give 2 quads, and the last two vertices
            // are not copied.
            int quadCount = quadNormals.size() / 3;
            float[] pos = new float[quadCount * 12];
            float[] uv = new float[quadCount * 8];
            float[] norm = new float[quadCount * 3];
            float[] col = new float[quadCount * 4];
            // These loops unbox each Float into the primitive array, reading only the first
            // quadCount*stride entries of each list.
            for (int i = 0; i < pos.length; i++) pos[i] = positions.get(i);
            for (int i = 0; i < uv.length; i++) uv[i] = uvs.get(i);
            for (int i = 0; i < norm.length; i++) norm[i] = quadNormals.get(i);
            for (int i = 0; i < col.length; i++) col[i] = quadColors.get(i);
            return new BakedChainMesh(quadCount, pos, uv, norm, col);
        }
    }
}
