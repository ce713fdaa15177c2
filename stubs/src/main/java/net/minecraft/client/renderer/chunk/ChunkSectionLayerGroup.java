// Stand-in for Minecraft's ChunkSectionLayerGroup: terrain layers drawn together in one step of the frame.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup {
    OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT),
    TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

    private final ChunkSectionLayer[] layers;

    ChunkSectionLayerGroup(ChunkSectionLayer... layers) {
        this.layers = layers;
    }

    public ChunkSectionLayer[] layers() { return layers; }
}
