/*
 * Bakes one Blockbench element face into a Minecraft BakedQuad, and also gives bare face and
 * corner geometry to other callers. bakeQuad builds a six-slot shape array from the element's
 * from/to box plus inflate, spread and push. It takes the face's four corners from the corner
 * table, turns each through the element's cached rotation, scales it, offsets it by the locator
 * and applies the model matrix about the block centre. Each corner gets an inset atlas UV, and the
 * quad is trimmed to the visible texture share. Materials and corner positions are pooled in
 * static concurrent maps until clearMaterials. The quaternion, matrix and vector fields are
 * per-instance scratch state rewritten on every call.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.client.render.DecoGuiItems;
import com.lanvorio.decocraft.models.libgdx.Matrix4;
import com.lanvorio.decocraft.models.libgdx.Quaternion;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

public class BlockbenchBakery {
    /**
     * Scratch objects overwritten by turnStepwise and the transform steps on each call, so their
     * contents never carry meaning between calls.
     */
    private final Quaternion reusableQuaternion = new Quaternion();
    private final Matrix4 reusableMatrix = new Matrix4();
    private final Vector3 reusableVector = new Vector3();
    /**
     * Pivot for the model matrix in block units: the centre of the block, so a whole-model
     * rotation turns the model about the block's middle.
     */
    private static final Vector3 MODEL_ROTATION_CENTER = new Vector3(0.5f, 0.5f, 0.5f);

    // Slots of the element's from-planes (min) and to-planes (max) in the shape array.
    // Order: minX minY minZ maxX maxY maxZ.
    private static final int MIN_X = 0, MIN_Y = 1, MIN_Z = 2, MAX_X = 3, MAX_Y = 4, MAX_Z = 5;

    // One face corner, given as three slots into the shape array.
    private static class VI { final int x, y, z; VI(int x, int y, int z) { this.x = x; this.y = y; this.z = z; } }
    /**
     * Six rows of four corners each, indexed by Direction ordinal. The row order is both the order
     * the quad's vertices are emitted and what cornerUV uses to decide which UV corner each vertex
     * takes.
     */
    private static final VI[][] FACE_VERTS_CACHE;
    
    // UV inset: a fraction of a texel, floored by a bound in UV units, and dropped when the
    // region is too small to hold it.
    private static final float UV_INSET_TEXELS = 0.03125f;
    /**
     * Lower bound on the inset, in the same resolution UV units as the face's u/v values.
     */
    private static final float UV_INSET_MODEL = 0.032f;

    static {
        // Each VI names, per axis, whether the corner lies on the min or max plane; DOWN, for
        // example, uses MIN_Y on all four corners.
        FACE_VERTS_CACHE = new VI[6][];
        // Four corners per face, indexed by direction ordinal.
        FACE_VERTS_CACHE[Direction.DOWN.ordinal()]  = new VI[] { new VI(MIN_X, MIN_Y, MAX_Z), new VI(MIN_X, MIN_Y, MIN_Z), new VI(MAX_X, MIN_Y, MIN_Z), new VI(MAX_X, MIN_Y, MAX_Z) };
        FACE_VERTS_CACHE[Direction.UP.ordinal()]    = new VI[] { new VI(MIN_X, MAX_Y, MAX_Z), new VI(MAX_X, MAX_Y, MAX_Z), new VI(MAX_X, MAX_Y, MIN_Z), new VI(MIN_X, MAX_Y, MIN_Z) };
        FACE_VERTS_CACHE[Direction.NORTH.ordinal()] = new VI[] { new VI(MAX_X, MIN_Y, MIN_Z), new VI(MIN_X, MIN_Y, MIN_Z), new VI(MIN_X, MAX_Y, MIN_Z), new VI(MAX_X, MAX_Y, MIN_Z) };
        FACE_VERTS_CACHE[Direction.SOUTH.ordinal()] = new VI[] { new VI(MIN_X, MIN_Y, MAX_Z), new VI(MAX_X, MIN_Y, MAX_Z), new VI(MAX_X, MAX_Y, MAX_Z), new VI(MIN_X, MAX_Y, MAX_Z) };
        FACE_VERTS_CACHE[Direction.WEST.ordinal()]  = new VI[] { new VI(MIN_X, MIN_Y, MIN_Z), new VI(MIN_X, MIN_Y, MAX_Z), new VI(MIN_X, MAX_Y, MAX_Z), new VI(MIN_X, MAX_Y, MIN_Z) };
        FACE_VERTS_CACHE[Direction.EAST.ordinal()]  = new VI[] { new VI(MAX_X, MIN_Y, MAX_Z), new VI(MAX_X, MIN_Y, MIN_Z), new VI(MAX_X, MAX_Y, MIN_Z), new VI(MAX_X, MAX_Y, MAX_Z) };
    }

    /**
     * Returns the shared cached array, so callers only read it.
     */
    private static VI[] faceVerts(Direction dir) {
        return FACE_VERTS_CACHE[dir.ordinal()];
    }

    // The UV inset for one axis, in resolution units. 0 when the sprite size is unknown or the
    // region is too small to inset.
    private static float uvInset(float min, float max, int regionPixelSize, int texturePixelSize) {
        // A zero or negative sprite size would make the texel-based inset undefined, so no inset
        // is applied.
        if (texturePixelSize <= 0) return 0f;
        // Example with resolution 16 and a 16-pixel sprite: 0.03125*16/16 = 0.03125, raised to the
        // floor 0.032. With resolution 64 the texel term is 0.125 and wins.
        float inset = Math.max(UV_INSET_TEXELS * regionPixelSize / texturePixelSize, UV_INSET_MODEL);
        // If the floored inset would swallow the whole span (span <= 0.064 in the example), fall
        // back to the pure fractional-texel inset; a span of 0.05 still fails 0.05 > 0.0625, so
        // the next line returns 0.
        if (max - min <= inset * 2f) inset = UV_INSET_TEXELS * regionPixelSize / texturePixelSize;
        return max - min > inset * 2f ? inset : 0f;
    }

    private static final ThreadLocal<Vector3> VEC3I_POOL = ThreadLocal.withInitial(Vector3::new);
    
    private static final ThreadLocal<float[]> UV_RESULT_POOL = ThreadLocal.withInitial(() -> new float[2]);

    private static Vector3 vec3iToVec3(Vec3i vec3i) {
        return VEC3I_POOL.get().set(vec3i.getX(), vec3i.getY(), vec3i.getZ());
    }

    /**
     * Convenience form: no light emission, no spread, tint -1 and no push.
     */
    public BakedQuad bakeQuad(
        BBModelParts.Element element,
        BlockbenchLoader.BlockbenchSetting modelSetting,
        BBModelParts.Locator node,
        BBModelParts.UVCoordinate uv,
        BBModelParts.Resolution fixedResolution,
        TextureAtlasSprite sprite,
        Direction culledFace,
        Matrix4f transformationMatrix) {
        return bakeQuad(element, modelSetting, node, uv, fixedResolution, sprite, culledFace, transformationMatrix, 0, 0f, -1);
    }
    
    /**
     * Bake a quad with light emission, extra inflate, and no tint.
     */
    public BakedQuad bakeQuad(
        BBModelParts.Element element,
        BlockbenchLoader.BlockbenchSetting modelSetting,
        BBModelParts.Locator node,
        BBModelParts.UVCoordinate uv,
        BBModelParts.Resolution fixedResolution,
        TextureAtlasSprite sprite,
        Direction culledFace,
        Matrix4f transformationMatrix,
        int lightEmission,
        float spread) {
        // Same as the full form with tint -1 and no push.
        return bakeQuad(element, modelSetting, node, uv, fixedResolution, sprite, culledFace, transformationMatrix, lightEmission, spread, -1);
    }

    /**
     * Bake a quad with light emission, extra inflate, and a tint color.
     */
    public BakedQuad bakeQuad(
        BBModelParts.Element element,
        BlockbenchLoader.BlockbenchSetting modelSetting,
        BBModelParts.Locator node,
        BBModelParts.UVCoordinate uv,
        BBModelParts.Resolution fixedResolution,
        TextureAtlasSprite sprite,
        Direction culledFace,
        Matrix4f transformationMatrix,
        int lightEmission,
        float spread,
        int tintArgb) {
        // Passes null push, so only inflate plus spread moves the faces.
        return bakeQuad(element, modelSetting, node, uv, fixedResolution, sprite, culledFace, transformationMatrix, lightEmission, spread, tintArgb, null);
    }

    /**
     * Bake a quad with per-face push. {@code push} (length 6, indexed by direction ordinal) moves
     * each face's plane outward by that many pixels; null applies no push.
     */
    public BakedQuad bakeQuad(
        BBModelParts.Element element,
        BlockbenchLoader.BlockbenchSetting modelSetting,
        BBModelParts.Locator node,
        BBModelParts.UVCoordinate uv,
        BBModelParts.Resolution fixedResolution,
        TextureAtlasSprite sprite,
        Direction culledFace,
        Matrix4f transformationMatrix,
        int lightEmission,
        float spread,
        int tintArgb,
        float @Nullable [] push) {
        // Early exit for degenerate UV mappings of (near) zero width/height
        float uWidth = Math.abs(uv.u1 - uv.u0);
        float vHeight = Math.abs(uv.v1 - uv.v0);
        // Both spans are in the face's resolution units; a face under 0.001 wide or tall returns
        // null, so every caller must accept a null quad.
        if (uWidth < 0.001f || vHeight < 0.001f) {
            return null; // degenerate UV: skip quad
        }

        // Copies so the element's own from/to are never changed here.
        var from = new Vector3(element.from.x, element.from.y, element.from.z);
        var to = new Vector3(element.to.x, element.to.y, element.to.z);

        // inflate and spread are both in pixels and widen each side; from 0 and to 16 with 0.5
        // total gives -0.03125 and 1.03125 in block units.
        var shape = setupShape(from, to, element.inflate + spread);
        // Runs after inflation and before push, so any push is added on top of what it leaves in
        // the shape.
        element.insetInsideWall(shape);
        if (push != null) {
            for (Direction d : Direction.values()) {
                if (push[d.ordinal()] != 0f) {
                    // Push is in pixels, hence /16. faceSign makes it outward: push[UP]=1 adds
                    // 0.0625 to slot 4, while push[DOWN]=1 subtracts 0.0625 from slot 1 because
                    // DOWN's sign is -1.
                    shape[faceSlot(d)] += faceSign(element, d) * push[d.ordinal()] / 16f;
                }
            }
        }

        // Corners are fully transformed with UVs before trimming, since trimming interpolates
        // between finished corners.
        var vertexData = makeVertexData(element, modelSetting, node, uv, fixedResolution, sprite, culledFace, shape, transformationMatrix);

        // Trim the quad to the visible share of its texture region; nothing visible drops the quad.
        float[] trim = DecoTranslucency.visibleShare(sprite, uv, fixedResolution);
        // visibleShare gives null when nothing is visible; trimToVisible passes that on as null
        // and the quad is dropped.
        vertexData = trimToVisible(vertexData, trim);
        if (vertexData == null) return null;

        // UVs are packed after trimming so they match the trimmed positions.
        long packedUvs0 = packUV(vertexData[0].u, vertexData[0].v);
        long packedUvs1 = packUV(vertexData[1].u, vertexData[1].v);
        long packedUvs2 = packUV(vertexData[2].u, vertexData[2].v);
        long packedUvs3 = packUV(vertexData[3].u, vertexData[3].v);
        
        // Blending is chosen when the setting asks for transparency and the region is not purely
        // solid or clear, when the face emits light, or when the region is partially transparent;
        // otherwise cutout is used.
        boolean needsBlending = (modelSetting.transparency && !DecoTranslucency.solidOrClear(sprite, uv, fixedResolution)) || lightEmission > 0 || DecoTranslucency.partial(sprite, uv, fixedResolution);
        RenderType itemRenderType = needsBlending
            ? Sheets.translucentBlockItemSheet()
            : Sheets.cutoutBlockItemSheet();

        // Shared so identical materials map to one instance; new ones are registered with DecoGuiItems.
        var quadMaterial = shared(new BakedQuad.MaterialInfo(sprite, needsBlending ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.CUTOUT, itemRenderType, tintArgb, element.shade, lightEmission));

        // Reversing both positions and UVs together keeps each corner's UV. Facing is computed
        // from the reversed order, so it flips with the winding.
        if (element.turnedOutward()) {
            // Reverse the vertex order for elements turned outward
            return new BakedQuad(
                vertexData[3].position, vertexData[2].position, 
                vertexData[1].position, vertexData[0].position,
                packedUvs3, packedUvs2, packedUvs1, packedUvs0,
                computeFacing(vertexData[3].position, vertexData[2].position, vertexData[1].position, vertexData[0].position, culledFace), 
                quadMaterial
            );
        } else {
            // Normal order: vertices as faceVerts lists them, facing from the same order.
            return new BakedQuad(
                vertexData[0].position, vertexData[1].position, 
                vertexData[2].position, vertexData[3].position,
                packedUvs0, packedUvs1, packedUvs2, packedUvs3,
                computeFacing(vertexData[0].position, vertexData[1].position, vertexData[2].position, vertexData[3].position, culledFace), 
                quadMaterial
            );
        }
    }

    // Returns the stored instance for an equal material; a first sighting is handed to DecoGuiItems.
    private static BakedQuad.MaterialInfo shared(BakedQuad.MaterialInfo m) {
        // putIfAbsent is atomic, so for each material equal under MaterialInfo's equality exactly
        // one caller sees null. DecoGuiItems.add therefore runs once per distinct material until
        // clearMaterials.
        BakedQuad.MaterialInfo prev = MATERIALS.putIfAbsent(m, m);
        if (prev == null) DecoGuiItems.add(m); // first sighting
        return prev != null ? prev : m;
    }

    // Drops the shared materials, positions and GUI items.
    public static void clearMaterials() { MATERIALS.clear(); POSITIONS.clear(); DecoGuiItems.clear(); }

    // Shared material instances; concurrent so baking may run on several threads.
    private static final Map<BakedQuad.MaterialInfo, BakedQuad.MaterialInfo> MATERIALS = new ConcurrentHashMap<>();

    /** Shared corner positions keyed by the exact float bits, so equal corners reuse one instance.
     *  Stored as {@link Vector3fc} so a shared instance is never mutated by a caller. */
    private record Corner(int x, int y, int z) {}
    /**
     * Grows with every distinct corner baked and is emptied only by clearMaterials.
     */
    private static final Map<Corner, Vector3fc> POSITIONS = new ConcurrentHashMap<>();

    /**
     * Adding 0f turns -0f into +0f, whose bit patterns differ, so a corner at -0 and at 0 map to
     * one key. Other values keep their exact bits, so corners that differ by rounding stay
     * separate.
     */
    private static Vector3fc position(float x, float y, float z) {
        // +0f collapses -0f, so equal positions (0.0 == -0.0) share one key
        return POSITIONS.computeIfAbsent(new Corner(Float.floatToIntBits(x + 0f), Float.floatToIntBits(y + 0f), Float.floatToIntBits(z + 0f)),
            k -> new Vector3f(Float.intBitsToFloat(k.x()), Float.intBitsToFloat(k.y()), Float.intBitsToFloat(k.z())));
    }

    /** Facing from the emitted corners: the cross product of the diagonals, snapped to the nearest
     *  direction; the fallback is used for a zero-area quad. */
    private static Direction computeFacing(org.joml.Vector3fc p0, org.joml.Vector3fc p1, org.joml.Vector3fc p2, org.joml.Vector3fc p3, Direction fallback) {
        // The diagonals p0->p2 and p1->p3 of a planar quad cross at a normal along the face; its
        // sign follows the vertex order, which is why reversed quads flip.
        var ac = new Vector3f(p2).sub(p0);
        var bd = new Vector3f(p3).sub(p1);
        var normal = ac.cross(bd);
        // Collinear or coincident corners give a near-zero cross product, whose direction is
        // meaningless.
        if (normal.lengthSquared() < 1e-12f) return fallback; // degenerate (zero-area quad)
        // Picks the Direction whose unit vector best matches the normal; length does not matter.
        return Direction.getApproximateNearest(normal.x, normal.y, normal.z);
    }

    /**
     * Adds the element's eight box corners through the same rotation, scale, root offset and
     * locator steps as baked quads. It uses only inflate: no spread, push or insetInsideWall. The
     * model matrix here is applied as-is rather than about the block centre, and a null matrix is
     * allowed.
     */
    public void addElementCorners(BBModelParts.Element element, BlockbenchLoader.BlockbenchSetting modelSetting, BBModelParts.Locator node, Matrix4f transformationMatrix, List<Vector3f> out) {
        float[] shape = setupShape(new Vector3(element.from.x, element.from.y, element.from.z), new Vector3(element.to.x, element.to.y, element.to.z), element.inflate);
        for (int c = 0; c < 8; c++) {
            // Bits of c pick min or max per axis: bit 0 for x, bit 1 for y, bit 2 for z. c=5
            // (binary 101) gives maxX, minY, maxZ.
            Vector3 position = new Vector3(shape[(c & 1) == 0 ? MIN_X : MAX_X], shape[(c & 2) == 0 ? MIN_Y : MAX_Y], shape[(c & 4) == 0 ? MIN_Z : MAX_Z]);
            applyElementRotation(position, element);
            applyTransform(position, reusableMatrix.setToScaling(modelSetting.scale, modelSetting.scale, modelSetting.scale));
            applyTransform(position, reusableMatrix.setToTranslation(0.5f, 0.0f, 0.5f));
            if (node != null && node.position != null) {
                applyTransform(position, reusableMatrix.setToTranslation(-node.position.x / 16.0f, -node.position.y / 16.0f, -node.position.z / 16.0f));
            }

            Vector3f world = new Vector3f(position.x, position.y, position.z);
            // JOML transformPosition writes into world and returns it, so the transformed vector
            // is what is added.
            out.add(transformationMatrix != null ? transformationMatrix.transformPosition(world) : world);
        }
    }

    /**
     * A face's four corners in block units after the element's rotation, in the order
     * {@link #faceVerts} gives, plus the face's outward direction as a fifth entry. Model scale,
     * root offset and UVs are not applied.
     */
    public float[][] faceGeometry(BBModelParts.Element element, Direction bakeDirection) {
        // Uses only inflate, so these corners match the element's box without spread, push or
        // insetInsideWall.
        float[] shape = setupShape(new Vector3(element.from.x, element.from.y, element.from.z), new Vector3(element.to.x, element.to.y, element.to.z), element.inflate);
        float[][] out = new float[5][];
        // Centroid of the face before rotation
        float cx = 0f, cy = 0f, cz = 0f;
        // Each corner is added to the centroid before applyElementRotation turns p in place, so
        // the centroid is the unrotated face centre.
        for (int i = 0; i < 4; i++) {
            VI vi = faceVerts(bakeDirection)[i];
            Vector3 p = new Vector3(shape[vi.x], shape[vi.y], shape[vi.z]);
            cx += p.x / 4f;
            cy += p.y / 4f;
            cz += p.z / 4f;
            applyElementRotation(p, element);
            out[i] = new float[] { p.x, p.y, p.z };
        }

        // Rotate the centroid and a point one unit outward from it; their difference is the
        // rotated outward direction.
        float sign = faceSign(element, bakeDirection) * bakeDirection.getAxisDirection().getStep();
        Vector3 a = new Vector3(cx, cy, cz);
        Vector3 b = new Vector3(cx + bakeDirection.getStepX() * sign, cy + bakeDirection.getStepY() * sign, cz + bakeDirection.getStepZ() * sign);
        applyElementRotation(a, element);
        applyElementRotation(b, element);
        // Element rotation is affine, so the offset part cancels in the difference. That leaves
        // the rotated outward vector of unit length.
        out[4] = new float[] { b.x - a.x, b.y - a.y, b.z - a.z };
        return out;
    }

    /**
     * The sign of a face's outward direction along its axis. Inside-out elements use the face's
     * own axis sign; otherwise the sign flips when the element's to lies below its from on that axis.
     */
    public static float faceSign(BBModelParts.Element element, Direction direction) {
        // Inside-out elements ignore the box's from/to order.
        if (element.insideOut)
            return direction.getAxisDirection().getStep();
        // A reversed box on the face's axis means its min and max planes swap, so the outward sign
        // must flip.
        boolean negative = switch (direction.getAxis()) {
            case X -> element.to.x < element.from.x;
            case Y -> element.to.y < element.from.y;
            case Z -> element.to.z < element.from.z;
        };
        return direction.getAxisDirection().getStep() * (negative ? -1f : 1f);
    }

    // Shape slot a face's plane occupies: 0 minX, 1 minY, 2 minZ, 3 maxX, 4 maxY, 5 maxZ
    private static int faceSlot(Direction d) {
        // Matches the MIN_/MAX_ slot constants: negative-pointing faces sit on min planes and
        // positive ones on max planes.
        return switch (d) {
            case DOWN -> MIN_Y;
            case UP -> MAX_Y;
            case NORTH -> MIN_Z;
            case SOUTH -> MAX_Z;
            case WEST -> MIN_X;
            case EAST -> MAX_X;
        };
    }
    
    /**
     * Pack the raw bits of both UV floats into a single long, u in the high half.
     */
    private static long packUV(float u, float v) {
        // Raw bits keep every float bit pattern, NaNs included, so unpacking yields the same
        // floats.
        int uBits = Float.floatToRawIntBits(u); 
        int vBits = Float.floatToRawIntBits(v);
        // The mask stops a negative v's sign extension from overwriting u in the high half.
        return ((long) uBits << 32) | (vBits & 0xFFFFFFFFL);
    }

    /** Cut a face's four corners down to the visible share of its UV rectangle. {@code s} holds the
     *  visible fractions as [uFrom, uTo, vFrom, vTo]. Each corner is assigned to the rectangle corner
     *  its UV is nearer, and positions and UVs are interpolated along the face's edges.
     *  Null = nothing visible: the quad is dropped. */
    private static VertexData[] trimToVisible(VertexData[] v, float[] s) {
        // No visible share at all: the quad is dropped.
        if (s == null) return null;
        // Fully visible on both axes: the untouched corners are returned.
        if (s[0] <= 0f && s[1] >= 1f && s[2] <= 0f && s[3] >= 1f) return v;
        // Bounds of the corners' atlas UVs; vMin/vMax are the v minimum and maximum.
        float u0 = Math.min(Math.min(v[0].u, v[1].u), Math.min(v[2].u, v[3].u)), u1 = Math.max(Math.max(v[0].u, v[1].u), Math.max(v[2].u, v[3].u));
        float vMin = Math.min(Math.min(v[0].v, v[1].v), Math.min(v[2].v, v[3].v)), vMax = Math.max(Math.max(v[0].v, v[1].v), Math.max(v[2].v, v[3].v));
        // A degenerate rectangle (a zero-UV edge) cannot be trimmed: keep the corners as-is
        if (u1 - u0 < 1e-9f || vMax - vMin < 1e-9f) return v;
        VertexData[][] rect = new VertexData[2][2];
        boolean[] cu = new boolean[4], cv = new boolean[4];
        for (int i = 0; i < 4; i++) {
            // Each corner is classed as near the high or low edge per axis. A tie goes to the low
            // side.
            cu[i] = (v[i].u - u0) > (u1 - v[i].u);
            cv[i] = (v[i].v - vMin) > (vMax - v[i].v);
            rect[cu[i] ? 1 : 0][cv[i] ? 1 : 0] = v[i];
        }
        // If two corners fall in one cell, as with a UV mapping whose corners are not at the
        // rectangle's corners, there is no consistent grid to cut, so the quad is kept whole.
        if (rect[0][0] == null || rect[1][0] == null || rect[0][1] == null || rect[1][1] == null) return v;
        // Origin and the two edge vectors span the face from the low-u/low-v corner. Every trimmed
        // corner is expressed in these two edge directions, so the face is treated as a
        // parallelogram.
        Vector3f origin = new Vector3f(rect[0][0].position);
        Vector3f axU = new Vector3f(rect[1][0].position).sub(origin);
        Vector3f axV = new Vector3f(rect[0][1].position).sub(origin);
        VertexData[] out = new VertexData[4];
        for (int i = 0; i < 4; i++) {
            // With s = [0, 0.5, 0.25, 1], the high-u, low-v corner gets fu=0.5 and fv=0.25: it
            // moves to origin + 0.5*axU + 0.25*axV with u = u0 + 0.5*(u1-u0).
            float fu = cu[i] ? s[1] : s[0], fv = cv[i] ? s[3] : s[2];
            Vector3f p = new Vector3f(origin).add(new Vector3f(axU).mul(fu)).add(new Vector3f(axV).mul(fv));
            // Trimmed positions also go through the shared position pool.
            out[i] = new VertexData(position(p.x, p.y, p.z), u0 + (u1 - u0) * fu, vMin + (vMax - vMin) * fv);
        }
        return out;
    }

    /** Holds the position and UV for a single vertex of a baked quad. */
    private static class VertexData {
        /**
         * The position may be a pooled instance shared by many quads, so it is held read-only.
         */
        final Vector3fc position; final float u, v;
        VertexData(Vector3fc position, float u, float v) {
            this.position = position;
            this.u = u;
            this.v = v;
        }
    }
  
    /**
     * Builds the four corners in faceVerts order; bakeQuad emits that order or its reverse.
     */
    private VertexData[] makeVertexData(
        BBModelParts.Element element,
        BlockbenchLoader.BlockbenchSetting modelSetting,
        BBModelParts.Locator node,
        BBModelParts.UVCoordinate uv,
        BBModelParts.Resolution fixedResolution,
        TextureAtlasSprite sprite,
        Direction bakeDirection,
        float[] shape,
        Matrix4f transformationMatrix) {
        
        VertexData[] vertexDataArray = new VertexData[4];
        for (int vertexToCreate = 0; vertexToCreate < 4; vertexToCreate++) {
            vertexDataArray[vertexToCreate] = createVertexData(vertexToCreate, node, bakeDirection, modelSetting, uv, fixedResolution, shape, sprite, transformationMatrix, element);
        }
        return vertexDataArray;
    }

    private VertexData createVertexData(
        int vertexIndex,
        BBModelParts.Locator node,
        Direction bakeDirection,
        BlockbenchLoader.BlockbenchSetting modelSetting,
        BBModelParts.UVCoordinate uv,
        BBModelParts.Resolution fixedResolution,
        float[] shape,
        TextureAtlasSprite sprite,
        Matrix4f transformationMatrix,
        BBModelParts.Element element) {
        // Calculate position
        VI vi = faceVerts(bakeDirection)[vertexIndex];
        // The shape is already in block units, so the corner is built directly from its slots.
        Vector3 position = new Vector3(shape[vi.x], shape[vi.y], shape[vi.z]);
        // Element and group rotations come first, about their pivots, before any scaling, so
        // pivots stay where Blockbench placed them.
        applyElementRotation(position, element);
        // Scales about the origin, after rotation and before re-centring, so the shift below is
        // not scaled.
        applyTransform(position, reusableMatrix.setToScaling(modelSetting.scale, modelSetting.scale, modelSetting.scale));
        // Shifts x and z by half a block but not y, so a model centred on the origin in x/z sits
        // centred in the block and keeps its y base.
        applyTransform(position, reusableMatrix.setToTranslation(0.5f, 0.0f, 0.5f));
        if (node != null && node.position != null) {
            // Locator positions are in pixels; subtracting them moves that node to the model's
            // origin.
            applyTransform(position, reusableMatrix.setToTranslation(-node.position.x / 16.0f, -node.position.y / 16.0f, -node.position.z / 16.0f));
        }
        // Last step, turning about the block centre; an identity matrix skips it.
        applyModelRotation(position, MODEL_ROTATION_CENTER, transformationMatrix);

        // The UV depends only on the face and corner slot, not on the transformed position.
        float[] uvPosition = cornerUV(bakeDirection, vi, modelSetting, uv, fixedResolution, sprite);

        // Shared position instance per distinct corner
        Vector3fc positionVec = position(position.x, position.y, position.z);
        return new VertexData(positionVec, uvPosition[0], uvPosition[1]);
    }

    /** Atlas UV for one face corner: the corner's value from the UV rectangle via BlockbenchUV,
     *  moved inward by the inset from the rectangle's edges, normalized by the resolution,
     *  clamped to [0, 1] and mapped into the sprite. */
    private static float[] cornerUV(Direction bakeDirection, VI vi, BlockbenchLoader.BlockbenchSetting modelSetting, BBModelParts.UVCoordinate uv, BBModelParts.Resolution fixedResolution, TextureAtlasSprite sprite) {
        // Local copies so flipV swaps only here and never changes the UVCoordinate.
        float u0 = uv.u0, u1 = uv.u1, v0 = uv.v0, v1 = uv.v1;
        if (modelSetting.flipV) { float t = v0; v0 = v1; v1 = t; } // Blockbench `flipV`: this axis only

        // Which corner of the UV rectangle this face corner takes, from its max-plane flags
        int c = BlockbenchUV.corner(bakeDirection, vi.x >= MAX_X, vi.y >= MAX_Y, vi.z >= MAX_Z);

        // BlockbenchUV picks min or max of each pair for that corner; c comes from which planes
        // the corner sits on.
        float u = BlockbenchUV.u(c, u0, u1), v = BlockbenchUV.v(c, v0, v1);
        // Bounds in resolution units whatever way round u0/u1 and v0/v1 are given.
        float minU = Math.min(u0, u1), maxU = Math.max(u0, u1), minV = Math.min(v0, v1), maxV = Math.max(v0, v1);
        // The inset is scaled by the sprite's real pixel size, so a fraction of one texel stays
        // the same fraction at any texture size.
        float insetU = uvInset(minU, maxU, fixedResolution.width, sprite.contents().width());
        float insetV = uvInset(minV, maxV, fixedResolution.height, sprite.contents().height());
        // A corner on the min edge moves up and one on the max edge moves down, so both edges
        // shrink toward the middle by the inset.
        u += (u == minU) ? insetU : -insetU;
        v += (v == minV) ? insetV : -insetV;
        // Example: resolution width 16 and u = 8.032 give 0.502. The clamp keeps out-of-range UVs
        // from sampling outside the sprite.
        u = Math.max(0f, Math.min(1f, u / fixedResolution.width));
        v = Math.max(0f, Math.min(1f, v / fixedResolution.height));
        // Maps the 0..1 fraction into this sprite's area in the atlas.
        return new float[] { sprite.getU(u), sprite.getV(v) };
    }

    // Applies the affine part of a column-major matrix to a point
    private void applyTransform(Vector3 t, Matrix4 m) {
        // Column-major layout: val[12..14] hold translation, and w is taken as 1 so translation
        // applies.
        t.set(
            m.val[0] * t.x + m.val[4] * t.y + m.val[8] *  t.z + m.val[12] * 1,
            m.val[1] * t.x + m.val[5] * t.y + m.val[9] *  t.z + m.val[13] * 1,
            m.val[2] * t.x + m.val[6] * t.y + m.val[10] * t.z + m.val[14] * 1
        );
    }
    
    private static final ThreadLocal<Vector3> DELTA_POOL = ThreadLocal.withInitial(Vector3::new);

    /**
     * Moves the point so the pivot is at the origin, applies the matrix, and moves it back, so the
     * matrix turns about the pivot.
     */
    private void rotateVertexBy(Vector3 pos, Vector3 pivot, Matrix4 mat4) {
        Vector3 delta = DELTA_POOL.get();
        delta.set(pos.x - pivot.x, pos.y - pivot.y, pos.z - pivot.z);
        applyTransform(delta, mat4);
        pos.set(delta.x + pivot.x, delta.y + pivot.y, delta.z + pivot.z);
    }

    private static final ThreadLocal<Vector4f> DELTA4F_POOL = ThreadLocal.withInitial(Vector4f::new);
    
    /**
    * Apply a vec4-based transform about the given origin.
    */
    private void rotateVertexBy(Vector3 pos, Vector3 pivot, Matrix4f mat4) {
        // Thread-local scratch; w is set to 1 so the matrix's translation part also applies.
        Vector4f delta = DELTA4F_POOL.get();
        delta.set(pos.x - pivot.x, pos.y - pivot.y, pos.z - pivot.z, 1.0f);
        delta.mul(mat4);
        pos.set(delta.x + pivot.x, delta.y + pivot.y, delta.z + pivot.z);
    }

    /** Identity matrix used to skip the model transform when there is none. */
    private static final Matrix4f IDENTITY_MATRIX = new Matrix4f();

    private void applyModelRotation(Vector3 t, Vector3 rotationOrigin, Matrix4f m) {
        // Matrix equality with identity skips the multiply for the common untransformed case.
        if (m.equals(IDENTITY_MATRIX)) return;
        rotateVertexBy(t, rotationOrigin, m);
    }

    /**
     * Baked rotation: the origin and each axis basis (1,0,0) / (0,1,0) / (0,0,1) run once through
     * turnStepwise and are cached on the element flat as [oX,oY,oZ, xX,xY,xZ, yX,yY,yZ, zX,zY,zZ],
     * so each position is then turned with a few multiply-adds.
     */
    private void applyElementRotation(Vector3 pos, BBModelParts.Element element) {
        // The element's turn is computed once and cached on the element in bakedTurn; later calls
        // for any face or corner reuse it.
        float[] m = element.bakedTurn;
        if (m == null) {
            m = new float[12];
            Vector3 v = new Vector3();
            // i=0 turns the origin (0,0,0); i=1..3 turn the unit x, y and z vectors.
            for (int i = 0; i < 4; i++) {
                v.set(i == 1 ? 1f : 0f, i == 2 ? 1f : 0f, i == 3 ? 1f : 0f);
                turnStepwise(v, element);
                m[i * 3] = v.x; m[i * 3 + 1] = v.y; m[i * 3 + 2] = v.z;
            }
            // Starting at 3 leaves m[0..2] (the turned origin) intact while each basis image has
            // it subtracted, e.g. m[3] -= m[0]. That leaves pure linear columns.
            for (int i = 3; i < 12; i++) m[i] -= m[i % 3]; // basis images relative to the turned origin
            element.bakedTurn = m;
        }
        // Copies first because set overwrites x, y, z while they are still needed.
        float x = pos.x, y = pos.y, z = pos.z;
        pos.set(m[0] + x * m[3] + y * m[6] + z * m[9],
            m[1] + x * m[4] + y * m[7] + z * m[10],
            m[2] + x * m[5] + y * m[8] + z * m[11]);
    }

    private static final ThreadLocal<Vector3> ORIGIN_POOL = ThreadLocal.withInitial(Vector3::new);

    /**
     * Applies the rotation of the element and of each of its parent groups to a vertex position.
     */
    private void turnStepwise(Vector3 pos, BBModelParts.Element element) {
        // Starts from the element's pivot in a thread-local vector; later loop passes point origin
        // at the group's own vector, which is only read.
        Vector3 origin = ORIGIN_POOL.get();
        origin.set(element.origin.x, element.origin.y, element.origin.z);
        Vector3 rotation = element.rotation;
        BBModelParts.OutlinerGroup group = element.parent;
        
        while (true) {
            // Pivots are stored in pixels, so /16 brings them to block units to match the shape.
            reusableVector.set(origin.x / 16.0f, origin.y / 16.0f, origin.z / 16.0f);
            // Axes are applied in order x, y, z about the same pivot; a zero angle is skipped.
            if (rotation.x != 0.0f) {
                reusableQuaternion.set(Vector3.X, rotation.x);
                reusableMatrix.set(reusableQuaternion);
                rotateVertexBy(pos, reusableVector, reusableMatrix);
            }
            if (rotation.y != 0.0f) {
                reusableQuaternion.set(Vector3.Y, rotation.y);
                reusableMatrix.set(reusableQuaternion);
                rotateVertexBy(pos, reusableVector, reusableMatrix);
            }
            if (rotation.z != 0.0f) {
                reusableQuaternion.set(Vector3.Z, rotation.z);
                reusableMatrix.set(reusableQuaternion);
                rotateVertexBy(pos, reusableVector, reusableMatrix);
            }
            
            // Walks from the element up through each parent group to the root. The element's own
            // turn comes first, then each enclosing group's.
            if (group == null) {
                break;
            } else {
                origin = group.origin;
                rotation = group.rotation;
                group = group.parent;
            }
        }
    }
    
    /**
     * Six slots, one per direction, holding the box's min planes in 0..2 and max planes in 3..5 in
     * block units. from (0,0,0) to (16,8,16) with no inflate gives [0,0,0,1,0.5,1].
     */
    private float[] setupShape(Vector3 from, Vector3 to, float inflate) {
        float[] shape = new float[Direction.values().length];
        shape[MIN_X] = (from.x - inflate) / 16.0f;
        shape[MIN_Y] = (from.y - inflate) / 16.0f;
        shape[MIN_Z] = (from.z - inflate) / 16.0f;
        shape[MAX_X] = (to.x + inflate) / 16.0f;
        shape[MAX_Y] = (to.y + inflate) / 16.0f;
        shape[MAX_Z] = (to.z + inflate) / 16.0f;
        return shape;
    }

    private Direction calculateFacing(int[] vIntData) {
        Vector3 v1 = new Vector3(Float.intBitsToFloat(vIntData[0]), Float.intBitsToFloat(vIntData[1]), Float.intBitsToFloat(vIntData[2]));
        Vector3 v2 = new Vector3(Float.intBitsToFloat(vIntData[8]), Float.intBitsToFloat(vIntData[9]), Float.intBitsToFloat(vIntData[10]));
        Vector3 v3 = new Vector3(Float.intBitsToFloat(vIntData[16]), Float.intBitsToFloat(vIntData[17]), Float.intBitsToFloat(vIntData[18]));
        Vector3 e1 = v1.cpy();
        e1.sub(v2);  // v1 - v2
        Vector3 e2 = v3.cpy();
        e2.sub(v2);  // v3 - v2
        Vector3 normal = e2.cpy();
        normal.crs(e1);
        normal.nor();  // Normalize
        Direction nearestDirection = null;
        float maxDot = 0;
        for (Direction direction : Direction.values()) {
            Vector3 directionVector = vec3iToVec3(direction.getUnitVec3i());
            float dot = normal.dot(directionVector);
            if (dot >= 0 && dot > maxDot) {
                maxDot = dot;
                nearestDirection = direction;
            }
        }
        return nearestDirection == null ? Direction.UP : nearestDirection;
    }

    private int packNormal(float x, float y, float z) {
        int xi = (int)(x * 127) & 0xFF;
        int yi = (int)(y * 127) & 0xFF;
        int zi = (int)(z * 127) & 0xFF;
        return xi | (yi << 8) | (zi << 16);
    }

    private void fillNormals(int[] vIntData, Direction culledFace) {
        Vec3i directionVector = culledFace.getUnitVec3i();
        int calculatedNormal = packNormal(directionVector.getX(), directionVector.getY(), directionVector.getZ());
        for (int i = 0; i < 4; i++) {
            int k = i * 8;
            vIntData[k + 6] = 0;
            vIntData[k + 7] = calculatedNormal;
        }
    }

    private int packLightmapCoords(int blockLight, int skyLight) {
        return (skyLight << 16) | blockLight;
    }
}
