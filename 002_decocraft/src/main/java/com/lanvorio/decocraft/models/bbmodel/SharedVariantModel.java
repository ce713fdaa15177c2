/*
 * Reuses one baked model part for every placed variant of the same model location, moving its
 * quads at render time instead of baking each variant. Root.bake fetches or bakes the shared base
 * and builds a matrix from the variant's rotation, and the constructor folds mirroring into that
 * matrix. From it the constructor derives a normal matrix and a table that maps each base
 * direction to its placed direction. The vanilla path, through collectParts and getQuads, copies
 * each quad into a new placed quad. The Fabric emitter path instead pushes transform around the
 * base's own emission, and both paths use the same place step and direction table.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A placed view on a shared base part: the base is baked once per model, and
 * each variant transforms its quads by its own rotation, lift and mirroring.
 *
 * Positions, normals and face directions of every quad are transformed, so the
 * result behaves like a shape baked in that position.
 */
@Environment(EnvType.CLIENT)
public final class SharedVariantModel implements BlockStateModel {

    /**
     * Baked base part per model location, shared by all placed variants.
     */
    private static final Map<Identifier, BlockStateModelPart> BASES = new ConcurrentHashMap<>();

    /**
     * Forgets the shared base parts.
     */
    public static void clear() {
        // Without this, computeIfAbsent in bake would keep returning parts baked by an earlier
        // baker.
        BASES.clear();
    }

    private final BlockStateModelPart base;
    /**
     * Already includes the x flip when mirrored.
     */
    private final Matrix4f turn;
    /**
     * The inverse transpose of the 3x3 part of turn, used for normals and face directions so they
     * stay perpendicular to surfaces under mirroring.
     */
    private final Matrix3f normalTurn;
    /**
     * In block units, added to y before turning.
     */
    private final float lift;
    private final boolean mirrored;
    /**
     * The placed direction for each direction of the base part.
     */
    private final Direction[] faces = new Direction[6];

    private SharedVariantModel(BlockStateModelPart base, Matrix4f turn, float lift, boolean mirrored) {
        this.base = base;
        // scale multiplies on the right, so the x flip is applied to a point before the rotation.
        this.turn = mirrored ? new Matrix4f(turn).scale(-1, 1, 1) : turn;
        this.mirrored = mirrored;
        this.normalTurn = new Matrix3f(this.turn).invert().transpose();
        this.lift = lift;
        for (Direction d : Direction.values()) {
            // Each base direction's unit vector is transformed and snapped to a direction. For
            // example, an identity turn with mirroring maps EAST to WEST and leaves the other five
            // unchanged.
            Vector3f n = normalTurn.transform(new Vector3f(d.getStepX(), d.getStepY(), d.getStepZ()));
            faces[d.ordinal()] = Direction.getApproximateNearest(n.x, n.y, n.z);
        }
    }

    /**
     * The shared base part, untransformed.
     */
    public BlockStateModelPart base() {
        return base;
    }

    private Direction face(@Nullable Direction d) {
        // Null, meaning a quad with no cull side, stays null.
        return d == null ? null : faces[d.ordinal()];
    }

    private Vector3f place(float x, float y, float z) {
        // Points are moved so the block centre is the origin, which makes the turn pivot on (0.5,
        // 0.5, 0.5). For example, with an identity turn and lift 0.0625, the point (0, 0, 0)
        // becomes (0, 0.0625, 0).
        Vector3f p = new Vector3f(x - 0.5f, y - 0.5f + lift, z - 0.5f);
        turn.transformPosition(p);
        return p.add(0.5f, 0.5f, 0.5f);
    }

    public BakedQuad place(BakedQuad q) {
        Vector3f[] p = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            p[i] = place(q.position(i).x(), q.position(i).y(), q.position(i).z());
        }
        // The order 0, 3, 2, 1 reverses the winding that the flip inverted, and the UVs move with
        // their positions.
        if (this.mirrored) {
            return new BakedQuad(p[0], p[3], p[2], p[1],
                    q.packedUV0(), q.packedUV3(), q.packedUV2(), q.packedUV1(),
                    face(q.direction()), q.materialInfo());
        }
        return new BakedQuad(p[0], p[1], p[2], p[3],
                q.packedUV0(), q.packedUV1(), q.packedUV2(), q.packedUV3(),
                face(q.direction()), q.materialInfo());
    }

    /**
     * Used as an emitter transform; returning true keeps every quad.
     */
    private boolean transform(MutableQuadView q) {
        for (int i = 0; i < 4; i++) {
            Vector3f p = place(q.x(i), q.y(i), q.z(i));
            q.pos(i, p.x, p.y, p.z);
            if (q.hasNormal(i)) {
                Vector3f n = normalTurn.transform(new Vector3f(q.normalX(i), q.normalY(i), q.normalZ(i))).normalize();
                q.normal(i, n.x, n.y, n.z);
            }
        }
        // a mirrored matrix flips the winding; swapping two vertices restores it.
        if (mirrored) {
            swap(q, 1, 3);
        }
        // Both faces are mapped so that culling and shading use the placed directions.
        q.nominalFace(face(q.nominalFace()));
        q.cullFace(face(q.cullFace()));
        return true;
    }

    private static void swap(MutableQuadView q, int a, int b) {
        // The values of vertex a are saved before a is overwritten with b.
        float x = q.x(a), y = q.y(a), z = q.z(a);
        float u = q.u(a), v = q.v(a);
        int c = q.color(a);
        int l = q.lightmap(a);
        boolean hasNormal = q.hasNormal(a), hasNormal2 = q.hasNormal(b);
        float nx = q.normalX(a), ny = q.normalY(a), nz = q.normalZ(a);

        q.pos(a, q.x(b), q.y(b), q.z(b));
        q.uv(a, q.u(b), q.v(b));
        q.color(a, q.color(b));
        q.lightmap(a, q.lightmap(b));
        // A normal is copied only when the source vertex has one.
        if (hasNormal2) q.normal(a, q.normalX(b), q.normalY(b), q.normalZ(b));

        q.pos(b, x, y, z);
        q.uv(b, u, v);
        q.color(b, c);
        q.lightmap(b, l);
        if (hasNormal) q.normal(b, nx, ny, nz);
    }

    public void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, Predicate<@Nullable Direction> cullTest) {
        // The push and pop must pair, so the transform applies only to quads that base emits
        // between them.
        emitter.pushTransform(this::transform);
        // The base asks about its own directions; these are mapped to placed directions before
        // cullTest, which is in placed space.
        base.emitQuads(emitter, d -> cullTest.test(face(d)));
        emitter.popTransform();
    }

    @Override
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        // A fresh view each call; it caches no quads.
        parts.add(new Placed());
    }

    public Material.Baked particleMaterial() {
        return base.particleMaterial();
    }

    public int materialFlags() {
        return base.materialFlags();
    }

    private final class Placed implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            // A null side asks for unculled quads and is passed to the base unchanged.
            Direction from = null;
            if (side != null) {
                // the side of the base part that ends up facing this side.
                for (Direction d : Direction.values()) {
                    if (faces[d.ordinal()] == side) {
                        from = d;
                        break;
                    }
                }
                // No base side ends up facing this side, so there is nothing to draw.
                if (from == null) {
                    return List.of();
                }
            }
            // Each call places the base quads into a new list; an empty list is returned as it is.
            List<BakedQuad> quads = base.getQuads(from);
            if (quads.isEmpty()) {
                return quads;
            }
            List<BakedQuad> out = new ArrayList<>(quads.size());
            for (BakedQuad q : quads) {
                out.add(place(q));
            }
            return out;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return base.useAmbientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return base.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return base.materialFlags();
        }
    }

    /**
     * Unbaked form of a placed variant: the authored variant, its rotation state,
     * whether it is lifted by one pixel, and whether it is mirrored. All roots with
     * the same model location share one baked base part.
     */
    public record Root(Variant authored, Variant.SimpleModelState state, boolean lifted, boolean mirrored) implements BlockStateModel.UnbakedRoot {

        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            this.authored.resolveDependencies(resolver);
        }

        public BlockStateModel bake(BlockState blockState, ModelBaker baker) {
            // Keyed only by model location, so roots that differ in state, lift or mirroring share
            // one part, baked by the first baker to ask.
            BlockStateModelPart base = BASES.computeIfAbsent(authored.modelLocation(), id -> authored.bake(baker));
            // A copy, so the state's own matrix is not shared with the model.
            Matrix4f turn = new Matrix4f(state.asModelState().transformation().getMatrix());
            // One pixel is a sixteenth of a block.
            return new SharedVariantModel(base, turn, lifted ? 0.0625f : 0f, mirrored);
        }

        public Object visualEqualityGroup(BlockState blockState) {
            // As a record, roots fall in the same group when all four components are equal.
            return this;
        }
    }
}
