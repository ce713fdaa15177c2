// Stand-in for Minecraft's BlockStateModelPart: baked quads of one part, with Fabric's quad emitting.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction side);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();

    /** Fabric's hook; the stand-in has no quad buffer to emit into. */
    default void emitQuads(QuadEmitter emitter, Predicate<Direction> cullTest) {}
}
