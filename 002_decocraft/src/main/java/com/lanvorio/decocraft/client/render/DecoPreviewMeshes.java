/*
 * Caches tessellated preview meshes per object and light value and draws them on every call at a
 * caller-given yaw. On a miss it either reuses the most recently used meshes of the same object
 * for up to SETTLE misses of that key, or builds meshes from the emit callback and stores them.
 * Building evicts least recently used entries beyond KEPT and closes their meshes. PENDING counts
 * each unbuilt key's misses.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * Rotating item previews drawn through the GPU pipeline: geometry is tessellated once, cached per
 * (decoration, light) and drawn every frame at the live yaw. When an object's content changes, the
 * previous cache entry for that object keeps being drawn for a few frames before the new content is
 * tessellated and cached.
 */
@Environment(EnvType.CLIENT)
public final class DecoPreviewMeshes {

    /** Maximum number of cached preview meshes. */
    private static final int KEPT = 8;
    /** Frames a changed object keeps drawing its stale cache entry before re-tessellating. */
    private static final int SETTLE = 8;

    private record Key(Object what, int light) {
    }

    /**
     * The true argument selects access order, so get and put move an entry to the tail and the
     * head is always the least recently used entry that trim evicts.
     */
    private static final LinkedHashMap<Key, List<AnimatedGpuRenderer.VehicleMesh>> MESHES =
            new LinkedHashMap<>(16, 0.75f, true);

    /** Misses so far per key that has not been built yet; a build starts every count again. */
    private static final Map<Key, Integer> PENDING = new HashMap<>();

    private DecoPreviewMeshes() {
    }

    /** True when the GPU preview path is in use. */
    public static boolean rotatesOnGpu() {
        return Config.pbrEnabled && DecoBlockRenderTypes.customPipelines();
    }

    /**
     * Draws one rotating preview at (cx, y, cz), rotated about the block centre by rotY, untinted.
     * Returns false when no mesh could be built or drawn this frame.
     */
    public static boolean draw(Object what, float rotY, int light,
                               float cx, float y, float cz, Consumer<DecoBuffers> emit) {
        return draw(what, rotY, light, cx, y, cz, new Vector4f(1, 1, 1, 1), emit);
    }

    /** Same as the untinted draw, with the given tint. */
    public static boolean draw(Object what, float rotY, int light,
                               float cx, float y, float cz, Vector4fc tint, Consumer<DecoBuffers> emit) {
        Key key = new Key(what, light);
        List<AnimatedGpuRenderer.VehicleMesh> meshes = MESHES.get(key);
        if (meshes == null) {
            // Each key counts its own misses until a build, so misses on other keys do not
            // restart it.
            int pendingFrames = PENDING.merge(key, 1, Integer::sum) - 1;
            List<AnimatedGpuRenderer.VehicleMesh> old = latestOf(what);
            // Example: meshes cached at light 15 are now asked for at light 14, so misses 1 to 8
            // (counter 0 to 7) redraw the light-15 meshes and the ninth builds and caches light-14
            // ones. With no earlier entry for the object, the first miss builds at once.
            if (old != null && pendingFrames < SETTLE) {
                meshes = old;
            } else {
                meshes = AnimatedGpuRenderer.buildMeshes(emit);
                if (meshes == null) {
                    return false;
                }
                MESHES.put(key, meshes);
                PENDING.clear();
                trim();
            }
        }
        // Moves to the block centre, rotates by -rotY degrees about the vertical axis, and moves
        // back, so the turn is about x+0.5, z+0.5 rather than the block corner.
        Matrix4f mat = new Matrix4f().translation(cx + 0.5f, y, cz + 0.5f)
                .rotateY((float) Math.toRadians(-rotY)).translate(-0.5f, 0f, -0.5f);
        for (AnimatedGpuRenderer.VehicleMesh mesh : meshes) {
            // The first failed draw returns false, but meshes earlier in the list have already
            // been submitted.
            if (!AnimatedGpuRenderer.drawPreviewNow(mesh, mat, tint)) {
                return false;
            }
        }
        return true;
    }

    private static List<AnimatedGpuRenderer.VehicleMesh> latestOf(Object what) {
        List<AnimatedGpuRenderer.VehicleMesh> found = null;
        for (var e : MESHES.entrySet()) {
            if (e.getKey().what().equals(what)) {
                found = e.getValue(); // access-ordered: the last match is the most recently touched
            }
        }
        return found;
    }

    private static void trim() {
        var it = MESHES.entrySet().iterator();
        // After the ninth entry is inserted this removes only the eldest; the new entry sits at
        // the tail and survives.
        while (MESHES.size() > KEPT && it.hasNext()) {
            it.next().getValue().forEach(AnimatedGpuRenderer::closeMesh);
            it.remove();
        }
    }
}
