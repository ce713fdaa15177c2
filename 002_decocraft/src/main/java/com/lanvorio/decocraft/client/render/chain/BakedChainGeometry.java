/*
 * One chain's geometry: every segment's baked link mesh placed by its ChainSegmentTransform
 * (translate to the segment, yaw about Y, then pitch about Z, as the chain preview places its
 * links) and joined into flat arrays with BakedChainMesh's layout. Positions are relative to the
 * chain entity, normals are turned with the links, and when a shade is given each quad's colour
 * carries the cardinal shade of its turned normal, so the emit paths apply none. A segment whose
 * mesh is null is left out.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.CardinalLighting;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Baked geometry of a whole chain, in the entity's local space. */
public final class BakedChainGeometry {
    /** The mesh of segment {@code index} out of {@code total}; null skips the segment. */
    @FunctionalInterface
    public interface SegmentMeshes {
        @Nullable BakedChainMesh get(int index, int total);
    }

    /** Same strides as {@link BakedChainMesh}: 12 positions, 8 uvs, 3 normals, 4 colours per quad. */
    public final int quadCount;
    public final float[] positions;
    public final float[] uvs;
    public final float[] normals;
    public final float[] colors;

    private BakedChainGeometry(int quadCount, float[] positions, float[] uvs, float[] normals, float[] colors) {
        this.quadCount = quadCount;
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.colors = colors;
    }

    public static BakedChainGeometry build(List<ChainSegmentTransform> segments, SegmentMeshes meshes,
                                           @Nullable CardinalLighting shade) {
        int total = segments.size();
        List<BakedChainMesh> placed = new ArrayList<>(total);
        int quads = 0;
        for (int i = 0; i < total; i++) {
            BakedChainMesh mesh = meshes.get(i, total);
            placed.add(mesh);
            if (mesh != null) quads += mesh.quadCount;
        }
        float[] pos = new float[quads * 12], uv = new float[quads * 8], norm = new float[quads * 3], col = new float[quads * 4];
        Matrix4f turn = new Matrix4f();
        Vector3f v = new Vector3f();
        int q = 0;
        for (int i = 0; i < total; i++) {
            BakedChainMesh mesh = placed.get(i);
            if (mesh == null) continue;
            ChainSegmentTransform t = segments.get(i);
            turn.translation(t.x(), t.y(), t.z()).rotateY(t.yaw()).rotateZ(t.pitch());
            for (int m = 0; m < mesh.quadCount; m++, q++) {
                for (int k = 0; k < 4; k++) {
                    turn.transformPosition(mesh.positions[m * 12 + k * 3], mesh.positions[m * 12 + k * 3 + 1],
                            mesh.positions[m * 12 + k * 3 + 2], v);
                    pos[q * 12 + k * 3] = v.x;
                    pos[q * 12 + k * 3 + 1] = v.y;
                    pos[q * 12 + k * 3 + 2] = v.z;
                }
                System.arraycopy(mesh.uvs, m * 8, uv, q * 8, 8);
                turn.transformDirection(mesh.normals[m * 3], mesh.normals[m * 3 + 1], mesh.normals[m * 3 + 2], v);
                norm[q * 3] = v.x;
                norm[q * 3 + 1] = v.y;
                norm[q * 3 + 2] = v.z;
                // Only RGB takes the shade; alpha stays as baked.
                float s = shade == null ? 1f : AnimatedModelRenderer.cardinalShade(shade, v.x, v.y, v.z);
                col[q * 4] = mesh.colors[m * 4] * s;
                col[q * 4 + 1] = mesh.colors[m * 4 + 1] * s;
                col[q * 4 + 2] = mesh.colors[m * 4 + 2] * s;
                col[q * 4 + 3] = mesh.colors[m * 4 + 3];
            }
        }
        return new BakedChainGeometry(quads, pos, uv, norm, col);
    }
}
