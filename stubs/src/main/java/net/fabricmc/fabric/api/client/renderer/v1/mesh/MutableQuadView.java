// Stand-in for Fabric Renderer API's MutableQuadView: one quad's four vertices, read and written by index.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.core.Direction;

public interface MutableQuadView {
    float x(int vertex);
    float y(int vertex);
    float z(int vertex);
    MutableQuadView pos(int vertex, float x, float y, float z);
    boolean hasNormal(int vertex);
    float normalX(int vertex);
    float normalY(int vertex);
    float normalZ(int vertex);
    MutableQuadView normal(int vertex, float x, float y, float z);
    float u(int vertex);
    float v(int vertex);
    MutableQuadView uv(int vertex, float u, float v);
    int color(int vertex);
    MutableQuadView color(int vertex, int color);
    int lightmap(int vertex);
    MutableQuadView lightmap(int vertex, int lightmap);
    Direction nominalFace();
    MutableQuadView nominalFace(Direction face);
    Direction cullFace();
    MutableQuadView cullFace(Direction face);
}
