// Stand-in for Fabric Renderer API's QuadEmitter: takes quads, passing each through the pushed transforms.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

public interface QuadEmitter extends MutableQuadView {
    void pushTransform(QuadTransform transform);

    void popTransform();

    @FunctionalInterface
    interface QuadTransform {
        /** Returns false to drop the quad. */
        boolean transform(MutableQuadView quad);
    }
}
