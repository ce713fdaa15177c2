/*
 * Builds and draws a tree of nodes made from a Blockbench-style model. Each node has a current
 * (animated) transform, a rest transform, its own ModelBox cubes made from a BBModelParts.Element,
 * and child nodes that inherit its pose. Rendering goes depth first: push the PoseStack, apply the
 * node transform, draw the node's cubes if the name and pass filters allow, recurse into the
 * children, then pop. ModelBox turns element pixel bounds into block units, adjusts them, maps
 * each face's UVs into the atlas sprite, optionally shades it and writes four vertices. The walk
 * methods use the same transform order, so a visitor sees the pose a render would use. Per-thread
 * pooled vectors, quaternions and vertex arrays are overwritten for every face and node, so their
 * contents only last until the next one on that thread.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchBakery;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/**
 * Client-only node. Set masks, face pushes and face textures before addCuboid, because each box
 * takes them at that moment. Base transform fields must be final before the first rest-pose use.
 */
@Environment(EnvType.CLIENT)
public class AnimatedModelRenderer {
    /** Which nodes a render pass covers. */
    public enum Part { ALL, STATIC, ANIMATED }

    /** Visitor called for each node during {@link #walk} and {@link #walkMoving}. */
    public interface NodeVisitor {
        /**
         * Called after this node's transform has been pushed and before its children are visited.
         * The visitor must hand the stack back at the same depth, because the walk pops once after
         * the children.
         */
        void visit(AnimatedModelRenderer node, PoseStack matrices);
    }

    /**
     * Applied last in translateAndRotate, along the node's rotated axes. 1 means no scaling and
     * the step is skipped. Values very close to zero are clamped by unzero.
     */
    public float scaleX = 1.0f, scaleY = 1.0f, scaleZ = 1.0f;
    /** Whether this node's own cubes belong to the {@link Part#ANIMATED} pass. */
    public boolean animated;
    /** True when this node's subtree contains animated nodes — {@code ANIMATED}
     *  passes prune at the first node where this is false. */
    public boolean subtreeAnimated;
    /** When set, {@link #translateAndRotate} applies the base (rest) transform
     *  instead of the current animated one. */
    public boolean atBase;
    /** Per-face hidden mask: bit {@code Direction.ordinal()} set when that face
     *  is not drawn. */
    public int hiddenMask;
    /** Per-face push depth in pixels along each face's outward sign. */
    public float[] facePush;
    /** Per-face texture overrides. Null entry → the shared element sprite;
     *  field null → all faces shared. */
    public net.minecraft.resources.@Nullable Identifier[] faceTextures;
    /** Base (rest) transform, untouched by animation. */
    public float basePivotX, basePivotY, basePivotZ, basePitch, baseYaw, baseRoll;

    /**
     * Euler angles in degrees: pitch about X, yaw about Y, roll about Z. eulerRotation composes
     * them as Rz·Ry·Rx, so a vertex is turned about X first, then Y, then Z.
     */
    public float pitch, yaw, roll;
    /**
     * Divided by 16 before translating; for example pivotY = 8 moves the node half a block up.
     */
    public float pivotX, pivotY, pivotZ; // in pixel coordinates (1/16 of a block)
    public UUID uuid;
    public final String name;
    /**
     * When false, render and walk skip this node and its whole subtree, not only its own cubes.
     */
    public boolean visible = true;

    /**
     * Drawn and walked in list order. Each child starts from this node's pose with its own
     * transform added on top.
     */
    public final List<AnimatedModelRenderer> children = new ArrayList<>();

    /**
     * Empty placeholder part with no cubes or children. It only tracks the pivot through setPivot
     * and is what the short addCuboid returns; the geometry that is actually drawn lives in cubes.
     */
    private final ModelPart modelPart;
    /**
     * Boxes drawn by this node, in the order they were added. Only addCuboid fills it, and only
     * when element is non-null.
     */
    private final List<ModelBox> cubes = new ArrayList<>();
    /**
     * Source element for this node's cubes. Null marks a group node, and excludedGroup and the
     * name filters tell groups from elements by this.
     */
    public final BBModelParts.Element element;
    private final int textureWidth;
    private final int textureHeight;
    private final BlockbenchLoader.BlockbenchSetting settings;
    private boolean mirror;

    public AnimatedModelRenderer(int textureWidth, int textureHeight, BBModelParts.Element element, String name) {
        this(textureWidth, textureHeight, element, name, null);
    }

    /**
     * Angles and pivots start at zero; the base transform fields stay zero until assigned. A null
     * settings argument is replaced by a default, so settings is never null afterwards.
     */
    public AnimatedModelRenderer(int textureWidth, int textureHeight, BBModelParts.Element element, String name, BlockbenchLoader.BlockbenchSetting settings) {
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.element = element;
        this.name = name;
        this.settings = settings != null ? settings : createDefaultSettings();
        this.mirror = false;
        this.pitch = 0;
        this.yaw = 0;
        this.roll = 0;
        this.pivotX = 0;
        this.pivotY = 0;
        this.pivotZ = 0;

        this.modelPart = new ModelPart(Collections.emptyList(), Collections.emptyMap());
    }
    
    private static BlockbenchLoader.BlockbenchSetting createDefaultSettings() {
        return new BlockbenchLoader.BlockbenchSetting(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("default", "default"), 
            1.0f, 
            false, 
            false, 
            "default"
        );
    }

    /**
     * Adds a box with no grow and this node's mirror flag. It then returns the placeholder
     * modelPart, which does not describe the new box.
     */
    public ModelPart addCuboid(float dx, float dy, float dz, float sizeX, float sizeY, float sizeZ) {
        this.addCuboid(dx, dy, dz, sizeX, sizeY, sizeZ, 0.0F, 0.0F, 0.0F, this.mirror);
        return this.modelPart;
    }

    /**
     * The new box copies the current hiddenMask value and takes references to the facePush and
     * faceTextures arrays. Changing hiddenMask later, or assigning a new array to either field,
     * does not reach boxes already added; editing entries inside the shared arrays does. When the
     * node has no element, nothing is added.
     */
    public void addCuboid(float dx, float dy, float dz, float sizeX, float sizeY, float sizeZ, float growX, float growY, float growZ, boolean mirror) {
        if (this.element != null) {
            var modelBox = new ModelBox(dx, dy, dz, sizeX, sizeY, sizeZ, growX, growY, growZ, mirror, this.textureWidth, this.textureHeight, this.element, this.settings);
            modelBox.hiddenMask = this.hiddenMask;
            modelBox.facePush = this.facePush;
            modelBox.faceTextures = this.faceTextures;
            this.cubes.add(modelBox);
        }
    }

    public void addChild(AnimatedModelRenderer child) {
        this.children.add(child);
    }

    /**
     * Sets the pivot (origin) of this part in pixel coordinates.
     * Mirrors {@link ModelPart#setPos(float, float, float)}.
     *
     * @param x X position in pixels
     * @param y Y position in pixels
     * @param z Z position in pixels
     */
    public void setPivot(float x, float y, float z) {
        this.pivotX = x;
        this.pivotY = y;
        this.pivotZ = z;
        // Keeps the placeholder part in step. Rendering reads pivotX/Y/Z directly, so writing
        // those fields without this method still moves the drawn node but leaves modelPart behind.
        this.modelPart.setPos(x, y, z);
    }

    public void render(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        this.render(matrices, vertices, light, overlay);
    }

    public void render(PoseStack matrices, VertexConsumer vertices, int light, int overlay) {
        // The null is cast to pick the sprite overload. With no sprite, boxes map UVs over the
        // whole 0..1 range and DecoModelBoxes records nothing.
        this.render(matrices, vertices, light, overlay, (TextureAtlasSprite) null);
    }

    public void render(PoseStack matrices, VertexConsumer vertices, int light, int overlay, TextureAtlasSprite spriteOverride) {
        this.render(matrices, vertices, light, overlay, spriteOverride, null);
    }

    /**
     * Renders this part (and its children) filtered by element name.
     * If {@code onlyElementName} is non-null, only cubes of the element with that name are rendered.
     */
    public void render(PoseStack matrices, VertexConsumer vertices, int light, int overlay, TextureAtlasSprite spriteOverride, @Nullable String onlyElementName) {
        // All render overloads end in the thirteen-argument renderFiltered. Along the way they
        // fill in a white tint (no change to vertex color), CardinalLighting.DEFAULT and Part.ALL.
        renderFiltered(matrices, vertices, light, overlay, spriteOverride, onlyElementName, null);
    }

    /**
     * Renders this part (and its children) filtered by element name.
     * If {@code onlyElementName} is non-null, only cubes of that element render.
     * If {@code excludeElementName} is non-null, cubes of that element are skipped, and groups
     * whose path ends in {@code "/" + excludeElementName} are skipped with their children.
     */
    public void renderFiltered(PoseStack matrices, VertexConsumer vertices, int light, int overlay, TextureAtlasSprite spriteOverride, @Nullable String onlyElementName, @Nullable String excludeElementName) {
        renderFiltered(matrices, vertices, light, overlay, spriteOverride, onlyElementName, excludeElementName, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    public void renderShaded(PoseStack matrices, VertexConsumer vertices, int light,
                             int overlay, TextureAtlasSprite spriteOverride,
                             net.minecraft.world.level.CardinalLighting lighting) {
        // The lighting is passed down as given. ModelBox.render still decides per element, through
        // element.shade and DecoBlockRenderTypes.shadingIsOurs(), whether it is applied.
        renderFiltered(matrices, vertices, light, overlay, spriteOverride,
                null, null, 1.0f, 1.0f, 1.0f, 1.0f, lighting);
    }

    public void renderShaded(PoseStack matrices, VertexConsumer vertices, int light,
                             int overlay, TextureAtlasSprite spriteOverride,
                             net.minecraft.world.level.CardinalLighting lighting, Part part) {
        // A STATIC pass and an ANIMATED pass over the same tree together draw exactly the cubes
        // that Part.ALL draws, because each node's cubes go to one pass or the other according to
        // its animated flag.
        renderFiltered(matrices, vertices, light, overlay, spriteOverride,
                null, null, 1.0f, 1.0f, 1.0f, 1.0f, lighting, part);
    }

    /** Renders without cardinal shading. */
    public void renderUnshaded(PoseStack matrices, VertexConsumer vertices, int light,
                               int overlay, TextureAtlasSprite spriteOverride) {
        // Null lighting makes every face use a shade factor of 1, so vertex colors stay at the
        // white tint.
        renderFiltered(matrices, vertices, light, overlay, spriteOverride,
                null, null, 1.0f, 1.0f, 1.0f, 1.0f, null);
    }

    /**
     * Renders this part (and its children) filtered by element name with a tint applied.
     * The RGBA tint is multiplied into each vertex color. White (1,1,1,1) means no tint.
     */
    public void renderFiltered(PoseStack matrices, VertexConsumer vertices, int light, int overlay,
                               TextureAtlasSprite spriteOverride, @Nullable String onlyElementName,
                               @Nullable String excludeElementName, float tintRed, float tintGreen,
                               float tintBlue, float tintAlpha) {
        renderFiltered(matrices, vertices, light, overlay, spriteOverride, onlyElementName,
                excludeElementName, tintRed, tintGreen, tintBlue, tintAlpha,
                net.minecraft.world.level.CardinalLighting.DEFAULT);
    }

    public void renderFiltered(PoseStack matrices, VertexConsumer vertices, int light, int overlay,
                               TextureAtlasSprite spriteOverride, @Nullable String onlyElementName,
                               @Nullable String excludeElementName, float tintRed, float tintGreen,
                               float tintBlue, float tintAlpha,
                               net.minecraft.world.level.@Nullable CardinalLighting lighting) {
        renderFiltered(matrices, vertices, light, overlay, spriteOverride, onlyElementName,
                excludeElementName, tintRed, tintGreen, tintBlue, tintAlpha, lighting,
                Part.ALL);
    }

    public void renderFiltered(PoseStack matrices, VertexConsumer vertices, int light, int overlay,
                               TextureAtlasSprite spriteOverride, @Nullable String onlyElementName,
                               @Nullable String excludeElementName, float tintRed, float tintGreen,
                               float tintBlue, float tintAlpha,
                               net.minecraft.world.level.@Nullable CardinalLighting lighting,
                               Part part) {
        // ANIMATED passes prune subtrees that contain no animated nodes.
        if (!visible || (part == Part.ANIMATED && !subtreeAnimated)
                || excludedGroup(excludeElementName)) return;

        // Each node pushes before its transform and pops after its children. Siblings therefore
        // all start from the parent pose, and the caller's stack depth is the same on return. An
        // early return above happens before the push, so the stack stays balanced there too.
        matrices.pushPose();
        this.translateAndRotate(matrices);

        // With onlyElementName set, group nodes (null element) never draw but are still entered
        // and transformed. A matching element deep in the tree is reached with all its ancestor
        // transforms applied.
        boolean matchesIncluded = onlyElementName == null || (this.element != null && onlyElementName.equals(this.element.name));
        // An excluded element only loses its own cubes and still renders its children. An excluded
        // group is cut off whole by excludedGroup before the push.
        boolean isExcluded = excludeElementName != null && this.element != null
            && excludeElementName.equals(this.element.name);

        // Because == groups from the left, the last test reads (part == ANIMATED) == animated.
        // STATIC draws nodes whose animated flag is false, ANIMATED draws those where it is true,
        // and ALL draws both. The transform and the recursion into children happen in every case.
        if (matchesIncluded && !isExcluded
                && (part == Part.ALL || part == Part.ANIMATED == animated)) {
            for (ModelBox cube : cubes) {
                cube.render(matrices, vertices, light, overlay,
                        tintRed, tintGreen, tintBlue, tintAlpha, spriteOverride, lighting);
            }
        }

        // Children get the same filters, tint, lighting and pass unchanged. The filters are by
        // name, so they apply at every depth.
        for (AnimatedModelRenderer child : children) {
            child.renderFiltered(matrices, vertices, light, overlay, spriteOverride, onlyElementName, excludeElementName, tintRed, tintGreen, tintBlue, tintAlpha, lighting, part);
        }

        matrices.popPose();
    }

    /**
     * Only for group nodes (null element): true when the name ends in "/" + exclude. For example,
     * exclude "door" matches "root/door", since the character before the suffix at index 9-4-1 = 4
     * is '/'. It does not match "root/trapdoor" ('p' there) or "door" alone, whose length is not
     * greater than the suffix.
     */
    private boolean excludedGroup(@Nullable String exclude) {
        return exclude != null && this.element == null && this.name != null
                && this.name.endsWith(exclude)
                && this.name.length() > exclude.length()
                && this.name.charAt(this.name.length() - exclude.length() - 1) == '/';
    }

    /** UV inset in texels of the sprite. */
    private static final float UV_INSET_TEXELS = 0.03125f;
    /** Minimum UV inset in block-model space. */
    private static final float UV_INSET_MODEL = 0.032f;

    /**
     * UV inset for the span {@code a..b}: the sprite-texel inset scaled to model space,
     * at least {@link #UV_INSET_MODEL} when the span allows it; zero for spans too narrow
     * to inset at all.
     */
    static float uvInset(float a, float b, int res, int spriteDim) {
        // Returns no inset when either size is zero or negative; this also keeps spriteDim zero
        // out of the division below.
        if (spriteDim <= 0 || res <= 0) return 0.0f;
        float span = Math.abs(b - a);
        // One sprite texel expressed in model texture units, since there are res/spriteDim model
        // units per sprite texel. For example, res 64 with a 16-pixel sprite gives 0.03125·4 =
        // 0.125, and res 16 with a 16-pixel sprite gives 0.03125.
        float refTexels = UV_INSET_TEXELS * res / spriteDim;
        float inset = Math.max(refTexels, UV_INSET_MODEL);
        // When the larger inset does not fit twice into the span, fall back to the pure texel
        // inset. With res 16 and sprite 16, a span of 4 keeps 0.032. A span of 0.063 (≤ 0.064)
        // drops to 0.03125 and still fits because 0.063 > 0.0625. A span of 0.05 fits neither and
        // returns 0.
        if (span <= inset * 2.0f) inset = refTexels;
        return span > inset * 2.0f ? inset : 0.0f;
    }

    /** Simple box renderer without UV insets or per-face filtering. */
    private void renderCube(PoseStack matrices, VertexConsumer vertices, int light, int overlay,
                             float r, float g, float b, float a, TextureAtlasSprite sprite) {
        // Shorter path than ModelBox.render: no inside-out walls, plane nudge, face push, hidden
        // mask, face filter, UV inset or shading.
        if (this.element == null) return;
        
        // Coordinates relative to the origin, scaled to block units
        float x0 = (this.element.from.x - this.element.origin.x) / 16.0f;
        float y0 = (this.element.from.y - this.element.origin.y) / 16.0f;
        float z0 = (this.element.from.z - this.element.origin.z) / 16.0f;
        float x1 = (this.element.to.x - this.element.origin.x) / 16.0f;
        float y1 = (this.element.to.y - this.element.origin.y) / 16.0f;
        float z1 = (this.element.to.z - this.element.origin.z) / 16.0f;
        
        // Apply inflate (element.inflate is in pixels, convert to units)
        float inflate = this.element.inflate / 16.0f;
        x0 -= inflate;
        y0 -= inflate;
        z0 -= inflate;
        x1 += inflate;
        y1 += inflate;
        z1 += inflate;

        // A face is drawn only if both of its in-plane axes have extent. A flat element with zero
        // Y extent keeps only its UP and DOWN faces.
        boolean hasX = Math.abs(x1 - x0) > 0.0001f;
        boolean hasY = Math.abs(y1 - y0) > 0.0001f;
        boolean hasZ = Math.abs(z1 - z0) > 0.0001f;

        BBModelParts.Face uvDown  = this.element.faces.get(Direction.DOWN);
        BBModelParts.Face uvUp    = this.element.faces.get(Direction.UP);
        BBModelParts.Face uvNorth = this.element.faces.get(Direction.NORTH);
        BBModelParts.Face uvSouth = this.element.faces.get(Direction.SOUTH);
        BBModelParts.Face uvEast  = this.element.faces.get(Direction.EAST);
        BBModelParts.Face uvWest  = this.element.faces.get(Direction.WEST);
        
        // Atlas UV range of the sprite (full texture when there is none)
        float u0 = sprite != null ? sprite.getU0() : 0.0f;
        float u1 = sprite != null ? sprite.getU1() : 1.0f;
        float v0 = sprite != null ? sprite.getV0() : 0.0f;
        float v1 = sprite != null ? sprite.getV1() : 1.0f;
        float uSpan = u1 - u0;
        float vSpan = v1 - v0;
        
        // DOWN face
        if (uvDown != null && uvDown.uv != null && hasX && hasZ) {
            // Element UVs are in model texture pixels. Dividing by the texture size gives 0..1,
            // which is then placed inside the sprite rectangle. For example, u 8 of a 16-wide
            // texture, with a sprite spanning 0.25..0.5, lands at 0.25 + 0.5·0.25 = 0.375.
            float u0Atlas = u0 + (uvDown.uv.u0 / textureWidth) * uSpan;
            float v0Atlas = v0 + (uvDown.uv.v0 / textureHeight) * vSpan;
            float u1Atlas = u0 + (uvDown.uv.u1 / textureWidth) * uSpan;
            float v1Atlas = v0 + (uvDown.uv.v1 / textureHeight) * vSpan;
            float[] da = getPooledVertex(0); da[0] = x1; da[1] = y0; da[2] = z1;
            float[] db = getPooledVertex(1); db[0] = x0; db[1] = y0; db[2] = z1;
            float[] dc = getPooledVertex(2); dc[0] = x0; dc[1] = y0; dc[2] = z0;
            float[] dd = getPooledVertex(3); dd[0] = x1; dd[1] = y0; dd[2] = z0;
            renderForgeQuad(matrices, vertices, da, db, dc, dd, u0Atlas, v0Atlas, u1Atlas, v1Atlas, 0, -1, 0, light, overlay, r, g, b, a);
        }
        
        // UP face
        if (uvUp != null && uvUp.uv != null && hasX && hasZ) {
            float u0Atlas = u0 + (uvUp.uv.u0 / textureWidth) * uSpan;
            float v0Atlas = v0 + (uvUp.uv.v0 / textureHeight) * vSpan;
            float u1Atlas = u0 + (uvUp.uv.u1 / textureWidth) * uSpan;
            float v1Atlas = v0 + (uvUp.uv.v1 / textureHeight) * vSpan;
            float[] ua = getPooledVertex(0); ua[0] = x0; ua[1] = y1; ua[2] = z0;
            float[] ub = getPooledVertex(1); ub[0] = x1; ub[1] = y1; ub[2] = z0;
            float[] uc = getPooledVertex(2); uc[0] = x1; uc[1] = y1; uc[2] = z1;
            float[] ud = getPooledVertex(3); ud[0] = x0; ud[1] = y1; ud[2] = z1;
            renderForgeQuad(matrices, vertices, ua, ub, uc, ud, u0Atlas, v0Atlas, u1Atlas, v1Atlas, 0, 1, 0, light, overlay, r, g, b, a);
        }
        
        // WEST face
        if (uvWest != null && uvWest.uv != null && hasY && hasZ) {
            float u0Atlas = u0 + (uvWest.uv.u0 / textureWidth) * uSpan;
            float v0Atlas = v0 + (uvWest.uv.v0 / textureHeight) * vSpan;
            float u1Atlas = u0 + (uvWest.uv.u1 / textureWidth) * uSpan;
            float v1Atlas = v0 + (uvWest.uv.v1 / textureHeight) * vSpan;
            float[] wa = getPooledVertex(0); wa[0] = x0; wa[1] = y1; wa[2] = z1;
            float[] wb = getPooledVertex(1); wb[0] = x0; wb[1] = y1; wb[2] = z0;
            float[] wc = getPooledVertex(2); wc[0] = x0; wc[1] = y0; wc[2] = z0;
            float[] wd = getPooledVertex(3); wd[0] = x0; wd[1] = y0; wd[2] = z1;
            renderForgeQuad(matrices, vertices, wa, wb, wc, wd, u0Atlas, v0Atlas, u1Atlas, v1Atlas, -1, 0, 0, light, overlay, r, g, b, a);
        }
        
        // NORTH face
        if (uvNorth != null && uvNorth.uv != null && hasX && hasY) {
            float u0Atlas = u0 + (uvNorth.uv.u0 / textureWidth) * uSpan;
            float v0Atlas = v0 + (uvNorth.uv.v0 / textureHeight) * vSpan;
            float u1Atlas = u0 + (uvNorth.uv.u1 / textureWidth) * uSpan;
            float v1Atlas = v0 + (uvNorth.uv.v1 / textureHeight) * vSpan;
            float[] na = getPooledVertex(0); na[0] = x0; na[1] = y1; na[2] = z0;
            float[] nb = getPooledVertex(1); nb[0] = x1; nb[1] = y1; nb[2] = z0;
            float[] nc = getPooledVertex(2); nc[0] = x1; nc[1] = y0; nc[2] = z0;
            float[] nd = getPooledVertex(3); nd[0] = x0; nd[1] = y0; nd[2] = z0;
            renderForgeQuad(matrices, vertices, na, nb, nc, nd, u0Atlas, v0Atlas, u1Atlas, v1Atlas, 0, 0, -1, light, overlay, r, g, b, a);
        }
        
        // EAST face
        if (uvEast != null && uvEast.uv != null && hasY && hasZ) {
            float u0Atlas = u0 + (uvEast.uv.u0 / textureWidth) * uSpan;
            float v0Atlas = v0 + (uvEast.uv.v0 / textureHeight) * vSpan;
            float u1Atlas = u0 + (uvEast.uv.u1 / textureWidth) * uSpan;
            float v1Atlas = v0 + (uvEast.uv.v1 / textureHeight) * vSpan;
            float[] ea = getPooledVertex(0); ea[0] = x1; ea[1] = y1; ea[2] = z0;
            float[] eb = getPooledVertex(1); eb[0] = x1; eb[1] = y1; eb[2] = z1;
            float[] ec = getPooledVertex(2); ec[0] = x1; ec[1] = y0; ec[2] = z1;
            float[] ed = getPooledVertex(3); ed[0] = x1; ed[1] = y0; ed[2] = z0;
            renderForgeQuad(matrices, vertices, ea, eb, ec, ed, u0Atlas, v0Atlas, u1Atlas, v1Atlas, 1, 0, 0, light, overlay, r, g, b, a);
        }
        
        // SOUTH face
        if (uvSouth != null && uvSouth.uv != null && hasX && hasY) {
            float u0Atlas = u0 + (uvSouth.uv.u0 / textureWidth) * uSpan;
            float v0Atlas = v0 + (uvSouth.uv.v0 / textureHeight) * vSpan;
            float u1Atlas = u0 + (uvSouth.uv.u1 / textureWidth) * uSpan;
            float v1Atlas = v0 + (uvSouth.uv.v1 / textureHeight) * vSpan;
            float[] sa = getPooledVertex(0); sa[0] = x1; sa[1] = y1; sa[2] = z1;
            float[] sb = getPooledVertex(1); sb[0] = x0; sb[1] = y1; sb[2] = z1;
            float[] sc = getPooledVertex(2); sc[0] = x0; sc[1] = y0; sc[2] = z1;
            float[] sd = getPooledVertex(3); sd[0] = x1; sd[1] = y0; sd[2] = z1;
            renderForgeQuad(matrices, vertices, sa, sb, sc, sd, u0Atlas, v0Atlas, u1Atlas, v1Atlas, 0, 0, 1, light, overlay, r, g, b, a);
        }
    }

    /**
     * Four reusable corner arrays per thread. Every face overwrites all four before drawing, so
     * nothing may keep a reference past the draw that filled it.
     */
    private static final ThreadLocal<float[][]> VERTEX_POOL = ThreadLocal.withInitial(() -> new float[][] {
            new float[3], new float[3], new float[3], new float[3]
    });

    private static float[] getPooledVertex(int index) {
        // The modulo keeps any index inside the four pooled slots.
        return VERTEX_POOL.get()[index % 4];
    }

    /** Cardinal-directional shade brightness: weighted sum over the squared
     *  normal components, exactly the per-face values at cardinal normals. */
    public static float cardinalShade(net.minecraft.world.level.CardinalLighting lighting,
                                      float nx, float ny, float nz) {
        // Each squared component weights the face light on the side its sign points to. For a unit
        // normal the weights add up to 1, so a cardinal normal gets exactly that face's value. For
        // example, (0.6, 0.8, 0) gives 0.64·up + 0.36·east. A zero component counts as the
        // positive side, but with weight 0.
        float ax = nx * nx, ay = ny * ny, az = nz * nz;
        return ay * (ny >= 0 ? lighting.up() : lighting.down())
                + ax * (nx >= 0 ? lighting.east() : lighting.west())
                + az * (nz >= 0 ? lighting.south() : lighting.north());
    }

    /** Pooled normal vector, one per thread. */
    private static final ThreadLocal<org.joml.Vector3f> PARENT_NORMAL_POOL =
            ThreadLocal.withInitial(org.joml.Vector3f::new);

    /**
     * π/180, used to turn degree angles into radians for the JOML rotations.
     */
    private static final float DEG_TO_RAD = 0.017453292f;

    /**
     * Emits the corners in the given order with UVs (u1,v1tex), (u2,v1tex), (u2,v2tex),
     * (u1,v2tex), so the first edge runs along U. The normal goes through the pose's normal matrix
     * and is normalized again, so a scaled pose still gives unit normals.
     */
    private void renderForgeQuad(PoseStack matrices, VertexConsumer vertices, float[] v1, float[] v2, float[] v3, float[] v4, float u1, float v1tex, float u2, float v2tex, float nx, float ny, float nz, int light, int overlay, float r, float g, float b, float a) {
        PoseStack.Pose pose = matrices.last();
        // One vector per thread, overwritten on each call. Its values are read into the vertices
        // before the method returns.
        org.joml.Vector3f normal = PARENT_NORMAL_POOL.get();
        normal.set(nx, ny, nz).mul(pose.normal()).normalize();

        vertices.addVertex(pose.pose(), v1[0], v1[1], v1[2]).setColor(r, g, b, a).setUv(u1, v1tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        vertices.addVertex(pose.pose(), v2[0], v2[1], v2[2]).setColor(r, g, b, a).setUv(u2, v1tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        vertices.addVertex(pose.pose(), v3[0], v3[1], v3[2]).setColor(r, g, b, a).setUv(u2, v2tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        vertices.addVertex(pose.pose(), v4[0], v4[1], v4[2]).setColor(r, g, b, a).setUv(u1, v2tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
    }

    /** Axis-aligned quad between two corners; the normal picks the face and winding. */
    private void renderQuad(PoseStack matrices, VertexConsumer vertices, float x1, float y1, float z1, float x2, float y2, float z2, float u1, float v1, float u2, float v2, float nx, float ny, float nz, int light, int overlay, float r, float g, float b, float a) {
        PoseStack.Pose pose = matrices.last();
        org.joml.Vector3f normal = PARENT_NORMAL_POOL.get();
        normal.set(nx, ny, nz).mul(pose.normal()).normalize();

        // The first non-zero component in the order z, x, y picks the face and the corner order;
        // an all-zero normal emits nothing.
        if (nz < 0) {
            vertices.addVertex(pose.pose(), x2, y1, z1).setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y1, z1).setColor(r, g, b, a).setUv(u1, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y2, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y2, z1).setColor(r, g, b, a).setUv(u2, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        } else if (nz > 0) {
            vertices.addVertex(pose.pose(), x1, y1, z2).setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y1, z2).setColor(r, g, b, a).setUv(u1, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y2, z2).setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y2, z2).setColor(r, g, b, a).setUv(u2, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        } else if (nx < 0) {
            vertices.addVertex(pose.pose(), x1, y1, z1).setColor(r, g, b, a).setUv(u1, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y1, z2).setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y2, z2).setColor(r, g, b, a).setUv(u2, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y2, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        } else if (nx > 0) {
            vertices.addVertex(pose.pose(), x2, y1, z2).setColor(r, g, b, a).setUv(u1, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y1, z1).setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y2, z1).setColor(r, g, b, a).setUv(u2, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y2, z2).setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        } else if (ny < 0) {
            vertices.addVertex(pose.pose(), x1, y1, z2).setColor(r, g, b, a).setUv(u1, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y1, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y1, z1).setColor(r, g, b, a).setUv(u2, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y1, z2).setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        } else if (ny > 0) {
            vertices.addVertex(pose.pose(), x1, y2, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x1, y2, z2).setColor(r, g, b, a).setUv(u1, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y2, z2).setColor(r, g, b, a).setUv(u2, v2).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), x2, y2, z1).setColor(r, g, b, a).setUv(u2, v1).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        }
    }

    /** Visits this node and its visible descendants, each with its rest
     *  ({@code rest}) or current transform applied. */
    public void walk(PoseStack matrices, boolean rest, NodeVisitor visitor) {
        // A hidden node returns before pushing, so its descendants are skipped and the stack stays
        // balanced.
        if (!visible) return;
        matrices.pushPose();
        // When rest is true, every node uses translateAndRotateBase. Otherwise translateAndRotate
        // is used, which still falls back to the rest transform for nodes with atBase set.
        if (rest) translateAndRotateBase(matrices);
        else translateAndRotate(matrices);
        // The visitor runs with this node's full pose on top of the stack and before any child
        // transform. This is the state renderOwnCubes expects.
        visitor.visit(this, matrices);
        for (AnimatedModelRenderer child : children) {
            child.walk(matrices, rest, visitor);
        }
        matrices.popPose();
    }

    /** Like {@link #walk}, but only descends into subtrees that contain animated nodes. */
    public void walkMoving(PoseStack matrices, boolean rest, NodeVisitor visitor) {
        // Nodes are passed to the visitor even when they are not animated themselves, as long as
        // something below them is. Their transforms are needed to place the moving descendants,
        // which is unlike the ANIMATED render pass that skips such nodes' cubes.
        if (!visible || !subtreeAnimated) return;
        matrices.pushPose();
        if (rest) translateAndRotateBase(matrices);
        else translateAndRotate(matrices);
        visitor.visit(this, matrices);
        int n = children.size();
        for (int i = 0; i < n; i++) {
            children.get(i).walkMoving(matrices, rest, visitor);
        }
        matrices.popPose();
    }

    /**
     * True once addCuboid has added a box; that only happens for nodes with an element.
     */
    public boolean hasCubes() {
        return !cubes.isEmpty();
    }

    /** Renders only this node's own cubes, untinted, in the current pose. */
    public void renderOwnCubes(PoseStack matrices, VertexConsumer vertices, int light, int overlay,
                               TextureAtlasSprite sprite, net.minecraft.world.level.@Nullable CardinalLighting lighting) {
        // Does no push, transform or recursion, so the caller must already have this node's pose
        // on the stack, such as the matrices a NodeVisitor receives. Face filtering, hidden faces
        // and face overrides still apply inside ModelBox.
        for (ModelBox cube : cubes) {
            cube.render(matrices, vertices, light, overlay, 1.0f, 1.0f, 1.0f, 1.0f, sprite, lighting);
        }
    }

    /** Pooled rotation quaternion, one per thread. */
    private static final ThreadLocal<org.joml.Quaternionf> ROTATION = ThreadLocal.withInitial(org.joml.Quaternionf::new);
    /**
     * Holds the base pivot translation times the base rotation.
     */
    private org.joml.@Nullable Matrix4f baseLocal;  // null when the base rotation is zero
    /**
     * Rotation-only counterpart of baseLocal, applied to the normal matrix.
     */
    private org.joml.@Nullable Matrix3f baseNormal;
    /**
     * Set by the first rest-pose use. After that, prepareBase never runs again: a base rotation
     * added later is never seen, and for rotated nodes the base pivot is frozen inside baseLocal.
     */
    private boolean baseReady;

    /** Precomposes the base pivot translation and rotation once, only for
     *  nodes with a non-zero base rotation. */
    private void prepareBase() {
        // With all three base angles at zero nothing is cached, and translateAndRotateBase falls
        // back to a plain translation.
        if (this.baseRoll != 0.0f || this.baseYaw != 0.0f || this.basePitch != 0.0f) {
            var rot = eulerRotation(new org.joml.Quaternionf(), this.baseRoll, this.baseYaw, this.basePitch);
            // translation(...).rotate(rot) builds T·R, the same as translating to the pivot and
            // then rotating, so one matrix multiply replaces two pose operations.
            this.baseLocal = new org.joml.Matrix4f()
                    .translation(this.basePivotX / 16.0f, this.basePivotY / 16.0f, this.basePivotZ / 16.0f)
                    .rotate(rot);
            // A pure rotation is its own inverse-transpose, so it can act directly as the normal
            // matrix.
            this.baseNormal = new org.joml.Matrix3f().rotation(rot);
        }
        this.baseReady = true;
    }

    /** Z-then-Y-then-X euler composition: q = Rz * Ry * Rx.
     *  Zero angles are skipped. */
    private static org.joml.Quaternionf eulerRotation(org.joml.Quaternionf q, float r, float y, float p) {
        // Starts from identity because the quaternion may be the reused per-thread ROTATION. Each
        // rotateN post-multiplies, which yields q = Rz·Ry·Rx.
        q.identity();
        if (r != 0) q.rotateZ(r * DEG_TO_RAD);
        if (y != 0) q.rotateY(y * DEG_TO_RAD);
        if (p != 0) q.rotateX(p * DEG_TO_RAD);
        return q;
    }

    /**
     * Applies the base (rest) transform: pivot translation plus base rotation,
     * as one precomposed matrix multiply (built lazily, see {@link #prepareBase}),
     * or a plain translation when there is no base rotation.
     */
    public void translateAndRotateBase(PoseStack matrixIn) {
        // Builds the cached matrices on first use.
        if (!this.baseReady) prepareBase();
        var last = matrixIn.last();
        if (this.baseLocal == null) {
            // Unrotated nodes read the base pivot on every call, so their pivot may still change
            // later.
            last.translate(this.basePivotX / 16.0f, this.basePivotY / 16.0f, this.basePivotZ / 16.0f);
            return;
        }
        // Both matrices must be multiplied. Updating only pose() would leave the normals, and so
        // the shading, in the old orientation.
        last.pose().mul(this.baseLocal);
        last.normal().mul(this.baseNormal);
    }

    /** The current transform: pivot + euler rotation + scale. */
    public void translateAndRotate(PoseStack matrixIn) {
        // atBase nodes use their rest transform
        if (this.atBase) {
            // A node at base ignores its current pivot, angles and scale completely.
            translateAndRotateBase(matrixIn);
            return;
        }
        var last = matrixIn.last();
        // Pixels to blocks; pivot (8, 0, 8) moves to the center of the block floor.
        last.translate(this.pivotX / 16.0F, this.pivotY / 16.0F, this.pivotZ / 16.0F);
        if (this.roll != 0 || this.yaw != 0 || this.pitch != 0) {
            // The pooled quaternion is used immediately by rotate, before any other node on this
            // thread can overwrite it. All-zero angles skip the rotation entirely.
            last.rotate(eulerRotation(ROTATION.get(), this.roll, this.yaw, this.pitch));
        }
        // Scaling comes after the rotation, so it acts along the node's rotated axes with the
        // pivot as the fixed point. For example, scaleY 2 doubles each cube's height measured from
        // the pivot.
        if (this.scaleX != 1.0f || this.scaleY != 1.0f || this.scaleZ != 1.0f)
            matrixIn.scale(unzero(this.scaleX), unzero(this.scaleY), unzero(this.scaleZ));
    }

    /** Zero scale would collapse the pose; clamp it to a sliver instead. */
    private static float unzero(float s) {
        // For example, 0 and -0.00005 both become +0.0001, while 0.0001 and -0.5 pass through
        // unchanged.
        return Math.abs(s) < 0.0001f ? 0.0001f : s;
    }

    /**
     * Drawable box tied to one element. It stores no corners and recomputes them from the element
     * on every render, so changes to the element's from, to or inflate show up on the next draw.
     */
    public static class ModelBox {
        /** Faces whose UV area is below this are skipped. */
        private static final float MIN_UV_AREA = 0.1f;

        /** Which faces a box renders: all, only non-translucent, or only
         *  partially translucent ones. */
        public static final int
                FACES_ALL = 0, FACES_OPAQUE = 1, FACES_GLASS = 2;
        /**
         * Static, so it is shared by every box and every thread. A filtered pass must set it
         * before drawing, and any later draw keeps using it until it is set back to FACES_ALL.
         */
        private static int faceFilter = FACES_ALL;

        public static void faceFilter(int filter) { faceFilter = filter; }

        /** Whether a face belongs in the current filtered pass (see
         *  {@link #FACES_OPAQUE}). Faces with a negative texture index are
         *  never rendered. */
        private boolean wanted(BBModelParts.Face f, TextureAtlasSprite sprite) {
            // A negative texture index drops the face in every pass, including FACES_ALL.
            if (f.texture < 0) return false;
            if (faceFilter == FACES_ALL) return true;
            // Whether a face counts as partly translucent is left to DecoTranslucency for this
            // face's own sprite and UV rectangle. FACES_GLASS keeps the faces it reports as
            // partial, FACES_OPAQUE keeps the rest.
            boolean glass = DecoTranslucency.partial(sprite, f.uv,
                    this.textureWidth, this.textureHeight);
            return faceFilter == FACES_GLASS ? glass : !glass;
        }
        /**
         * Normal vector reused for each quad on this thread.
         */
        private static final ThreadLocal<org.joml.Vector3f> NORMAL_POOL =
                ThreadLocal.withInitial(org.joml.Vector3f::new);
        /**
         * Four corner arrays shared by the six faces of every box on this thread. Each face fills
         * all four just before its quad is drawn.
         */
        private static final ThreadLocal<float[][]> FACE_VERTEX_POOL = ThreadLocal.withInitial(() -> new float[][]{
                new float[3], new float[3], new float[3], new float[3]
        });
        private final BBModelParts.Element element;
        private final BlockbenchLoader.BlockbenchSetting settings;
        /**
         * Bit Direction.ordinal() hides that face. For example, 0b10 hides only UP, since UP has
         * ordinal 1 in the order DOWN, UP, NORTH, SOUTH, WEST, EAST.
         */
        public int hiddenMask;
        /**
         * Indexed by Direction.ordinal(), so when non-null it needs at least six entries. A zero
         * entry leaves that face where it is.
         */
        public float[] facePush;
        public net.minecraft.resources.@Nullable Identifier[] faceTextures;
        private final int textureWidth;
        private final int textureHeight;

        /** A face's own atlas sprite when {@link #faceTextures} overrides it,
         *  otherwise the shared element sprite. */
        private TextureAtlasSprite faceSprite(Direction d, TextureAtlasSprite sprite) {
            // Overrides are only looked up when a shared sprite exists; an untextured draw ignores
            // them. If spriteFor returns null, the face falls back to the shared sprite.
            if (sprite == null || faceTextures == null || faceTextures[d.ordinal()] == null) return sprite;
            TextureAtlasSprite own = AnimatedRenderer.spriteFor(faceTextures[d.ordinal()]);
            return own != null ? own : sprite;
        }

        public ModelBox(float dx, float dy, float dz, float sizeX, float sizeY, float sizeZ, float growX, float growY, float growZ, boolean mirror, int textureWidth, int textureHeight, BBModelParts.Element element, BlockbenchLoader.BlockbenchSetting settings) {
            this.element = element;
            this.settings = settings;
            this.textureWidth = textureWidth;
            this.textureHeight = textureHeight;
        }

        public void render(PoseStack matrices, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a, TextureAtlasSprite sprite) {
            // Shaded with CardinalLighting.DEFAULT; whether shading actually applies is still
            // decided per element in the full overload.
            render(matrices, vertices, light, overlay, r, g, b, a, sprite, net.minecraft.world.level.CardinalLighting.DEFAULT);
        }

        public void render(PoseStack matrices, VertexConsumer vertices, int light, int overlay, float r, float g, float b, float a, TextureAtlasSprite sprite, net.minecraft.world.level.@Nullable CardinalLighting lighting) {
            // A box without an element draws nothing and records nothing.
            if (this.element == null) return;

            // Coordinates relative to the origin, scaled to block units (1 block = 16px)
            float x0 = (this.element.from.x - this.element.origin.x) / 16.0f;
            float y0 = (this.element.from.y - this.element.origin.y) / 16.0f;
            float z0 = (this.element.from.z - this.element.origin.z) / 16.0f;
            float x1 = (this.element.to.x - this.element.origin.x) / 16.0f;
            float y1 = (this.element.to.y - this.element.origin.y) / 16.0f;
            float z1 = (this.element.to.z - this.element.origin.z) / 16.0f;

            // Apply inflate (element.inflate is in pixels, convert to units)
            float inflate = this.element.inflate / 16.0f;
            x0 -= inflate;
            y0 -= inflate;
            z0 -= inflate;
            x1 += inflate;
            y1 += inflate;
            z1 += inflate;

            // Inside-out elements have their walls inset by the element itself
            if (element.insideOut) {
                // The array order x0, y0, z0, x1, y1, z1 is what insetInsideWall edits in place;
                // the six values are read back in that same order.
                float[] ios = {x0, y0, z0, x1, y1, z1};
                this.element.insetInsideWall(ios);
                x0 = ios[0]; y0 = ios[1]; z0 = ios[2];
                x1 = ios[3]; y1 = ios[4]; z1 = ios[5];
            }
            boolean insideOut = element.insideOut;

            // Negative-extent axes flip the normals of the faces on that axis
            // (not for inside-out elements)
            boolean negX = !insideOut && element.to.x < element.from.x;
            boolean negY = !insideOut && element.to.y < element.from.y;
            boolean negZ = !insideOut && element.to.z < element.from.z;
            // Reflected faces reverse the vertex order (see turnedOutward)
            boolean reversed = element.turnedOutward();

            // Epsilon for detecting flat (plane) geometry
            final float EPSILON = 0.001f;
            // Per-plane nudge applied when a dimension degenerates to 0, to avoid coplanar z-fighting
            final float ZFIGHT = 0.0005f;

            // Flat axes are split by 0.001 blocks, so the two opposite faces do not sit in the
            // same plane. For example, x0 = x1 = 0.25 becomes 0.2495 and 0.2505. This runs after
            // inflate and before the face push.
            boolean planeX = Math.abs(x1 - x0) < EPSILON;
            boolean planeY = Math.abs(y1 - y0) < EPSILON;
            boolean planeZ = Math.abs(z1 - z0) < EPSILON;
            if (planeX) { x0 -= ZFIGHT; x1 += ZFIGHT; }
            if (planeY) { y0 -= ZFIGHT; y1 += ZFIGHT; }
            if (planeZ) { z0 -= ZFIGHT; z1 += ZFIGHT; }

            // Per-face push: move each face by facePush pixels along its sign
            if (facePush != null) {
                // Each non-zero push moves only its own face's coordinate, so a box can be
                // stretched or shrunk on one side.
                for (Direction facePD : Direction.values()) {
                    float faceDist = facePush[facePD.ordinal()];
                    if (faceDist == 0.0f) continue;
                    // Pixels times the sign BlockbenchBakery.faceSign gives for this element and
                    // face, then divided by 16. For example, a push of 2 with sign +1 on UP raises
                    // y1 by 0.125.
                    float faceUnits = BlockbenchBakery.faceSign(this.element, facePD) * faceDist / 16.0f;
                    switch (facePD) {
                        case DOWN  -> y0 += faceUnits;
                        case UP    -> y1 += faceUnits;
                        case NORTH -> z0 += faceUnits;
                        case SOUTH -> z1 += faceUnits;
                        case WEST  -> x0 += faceUnits;
                        case EAST  -> x1 += faceUnits;
                    }
                }
            }

            // -- BBModelParts data model --
            BBModelParts.Face uvDown  = this.element.faces.get(Direction.DOWN);
            BBModelParts.Face uvUp    = this.element.faces.get(Direction.UP);
            BBModelParts.Face uvNorth = this.element.faces.get(Direction.NORTH);
            BBModelParts.Face uvSouth = this.element.faces.get(Direction.SOUTH);
            BBModelParts.Face uvEast  = this.element.faces.get(Direction.EAST);
            BBModelParts.Face uvWest  = this.element.faces.get(Direction.WEST);

            // Atlas UV range of the sprite
            float atlasU0 = sprite != null ? sprite.getU0() : 0.0f;
            float atlasU1 = sprite != null ? sprite.getU1() : 1.0f;
            float atlasV0 = sprite != null ? sprite.getV0() : 0.0f;
            float atlasV1 = sprite != null ? sprite.getV1() : 1.0f;
            float uSpan = atlasU1 - atlasU0;
            float vSpan = atlasV1 - atlasV0;

            // Start recording this box's quads
            if (sprite != null) DecoModelBoxes.beginBox();
            // Cardinal shading only for shaded elements and when this renderer owns the shading
            net.minecraft.world.level.CardinalLighting shadeLighting =
                    lighting != null && this.element.shade
                            && DecoBlockRenderTypes.shadingIsOurs() ? lighting : null;

            // The same four arrays are refilled for each face below. A face's corners are only
            // valid until the next face starts.
            float[][] vPool = FACE_VERTEX_POOL.get();
            float[] v1 = vPool[0], v2 = vPool[1], v3 = vPool[2], v4 = vPool[3];

            // DOWN face
            TextureAtlasSprite sDown = faceSprite(Direction.DOWN, sprite);
            // A face is drawn only when it has UV data, its hiddenMask bit is clear, it passes the
            // current face filter and texture check, and its UV area is at least MIN_UV_AREA.
            if (uvDown != null && uvDown.uv != null && (this.hiddenMask & (1 << Direction.DOWN.ordinal())) == 0
                    && wanted(uvDown, sDown)) {
                float areaU = Math.abs(uvDown.uv.u1 - uvDown.uv.u0);
                float areaV = Math.abs(uvDown.uv.v1 - uvDown.uv.v0);
                if (areaU * areaV >= MIN_UV_AREA) {
                    v1[0] = x1; v1[1] = y0; v1[2] = z1;
                    v2[0] = x0; v2[1] = y0; v2[2] = z1;
                    v3[0] = x0; v3[1] = y0; v3[2] = z0;
                    v4[0] = x1; v4[1] = y0; v4[2] = z0;
                    // mirror is false, negY flips the normal for a reversed Y extent, and reversed
                    // from turnedOutward decides whether the winding is reversed.
                    renderForgeTexturedQuad(matrices, vertices, v1, v2, v3, v4, uvDown.uv.u0, uvDown.uv.v0, uvDown.uv.u1, uvDown.uv.v1, textureWidth, textureHeight, sDown, 0, -1, 0, light, overlay, r, g, b, a, false, negY, reversed, shadeLighting);
                }
            }

            // UP face
            TextureAtlasSprite sUp = faceSprite(Direction.UP, sprite);
            if (uvUp != null && uvUp.uv != null && (this.hiddenMask & (1 << Direction.UP.ordinal())) == 0
                    && wanted(uvUp, sUp)) {
                float areaU = Math.abs(uvUp.uv.u1 - uvUp.uv.u0);
                float areaV = Math.abs(uvUp.uv.v1 - uvUp.uv.v0);
                if (areaU * areaV >= MIN_UV_AREA) {
                    // UP passes !reversed as its reversed flag. For an element that is not turned
                    // outward, the UP quad is therefore emitted in reverse, unlike the other five
                    // faces.
                    v1[0] = x0; v1[1] = y1; v1[2] = z0;
                    v2[0] = x1; v2[1] = y1; v2[2] = z0;
                    v3[0] = x1; v3[1] = y1; v3[2] = z1;
                    v4[0] = x0; v4[1] = y1; v4[2] = z1;
                    // UP face uses the opposite vertex order
                    renderForgeTexturedQuad(matrices, vertices, v1, v2, v3, v4, uvUp.uv.u0, uvUp.uv.v0, uvUp.uv.u1, uvUp.uv.v1, textureWidth, textureHeight, sUp, 0, 1, 0, light, overlay, r, g, b, a, false, negY, !reversed, shadeLighting);
                }
            }

            // WEST face (-X direction)
            TextureAtlasSprite sWest = faceSprite(Direction.WEST, sprite);
            if (uvWest != null && uvWest.uv != null && (this.hiddenMask & (1 << Direction.WEST.ordinal())) == 0
                    && wanted(uvWest, sWest)) {
                float areaU = Math.abs(uvWest.uv.u1 - uvWest.uv.u0);
                float areaV = Math.abs(uvWest.uv.v1 - uvWest.uv.v0);
                if (areaU * areaV >= MIN_UV_AREA) {
                    v1[0] = x0; v1[1] = y1; v1[2] = z1;
                    v2[0] = x0; v2[1] = y1; v2[2] = z0;
                    v3[0] = x0; v3[1] = y0; v3[2] = z0;
                    v4[0] = x0; v4[1] = y0; v4[2] = z1;
                    // West and east faces flip their normals on negX, north and south on negZ,
                    // matching the axis each face is perpendicular to.
                    renderForgeTexturedQuad(matrices, vertices, v1, v2, v3, v4, uvWest.uv.u0, uvWest.uv.v0, uvWest.uv.u1, uvWest.uv.v1, textureWidth, textureHeight, sWest, -1, 0, 0, light, overlay, r, g, b, a, false, negX, reversed, shadeLighting);
                }
            }

            // NORTH face (-Z direction)
            TextureAtlasSprite sNorth = faceSprite(Direction.NORTH, sprite);
            if (uvNorth != null && uvNorth.uv != null && (this.hiddenMask & (1 << Direction.NORTH.ordinal())) == 0
                    && wanted(uvNorth, sNorth)) {
                float areaU = Math.abs(uvNorth.uv.u1 - uvNorth.uv.u0);
                float areaV = Math.abs(uvNorth.uv.v1 - uvNorth.uv.v0);
                if (areaU * areaV >= MIN_UV_AREA) {
                    v1[0] = x0; v1[1] = y1; v1[2] = z0;
                    v2[0] = x1; v2[1] = y1; v2[2] = z0;
                    v3[0] = x1; v3[1] = y0; v3[2] = z0;
                    v4[0] = x0; v4[1] = y0; v4[2] = z0;
                    renderForgeTexturedQuad(matrices, vertices, v1, v2, v3, v4, uvNorth.uv.u0, uvNorth.uv.v0, uvNorth.uv.u1, uvNorth.uv.v1, textureWidth, textureHeight, sNorth, 0, 0, -1, light, overlay, r, g, b, a, false, negZ, reversed, shadeLighting);
                }
            }

            // EAST face (+X direction)
            TextureAtlasSprite sEast = faceSprite(Direction.EAST, sprite);
            if (uvEast != null && uvEast.uv != null && (this.hiddenMask & (1 << Direction.EAST.ordinal())) == 0
                    && wanted(uvEast, sEast)) {
                float areaU = Math.abs(uvEast.uv.u1 - uvEast.uv.u0);
                float areaV = Math.abs(uvEast.uv.v1 - uvEast.uv.v0);
                if (areaU * areaV >= MIN_UV_AREA) {
                    v1[0] = x1; v1[1] = y1; v1[2] = z0;
                    v2[0] = x1; v2[1] = y1; v2[2] = z1;
                    v3[0] = x1; v3[1] = y0; v3[2] = z1;
                    v4[0] = x1; v4[1] = y0; v4[2] = z0;
                    renderForgeTexturedQuad(matrices, vertices, v1, v2, v3, v4, uvEast.uv.u0, uvEast.uv.v0, uvEast.uv.u1, uvEast.uv.v1, textureWidth, textureHeight, sEast, 1, 0, 0, light, overlay, r, g, b, a, false, negX, reversed, shadeLighting);
                }
            }

            // SOUTH face (+Z direction)
            TextureAtlasSprite sSouth = faceSprite(Direction.SOUTH, sprite);
            if (uvSouth != null && uvSouth.uv != null && (this.hiddenMask & (1 << Direction.SOUTH.ordinal())) == 0
                    && wanted(uvSouth, sSouth)) {
                float areaU = Math.abs(uvSouth.uv.u1 - uvSouth.uv.u0);
                float areaV = Math.abs(uvSouth.uv.v1 - uvSouth.uv.v0);
                if (areaU * areaV >= MIN_UV_AREA) {
                    v1[0] = x1; v1[1] = y1; v1[2] = z1;
                    v2[0] = x0; v2[1] = y1; v2[2] = z1;
                    v3[0] = x0; v3[1] = y0; v3[2] = z1;
                    v4[0] = x1; v4[1] = y0; v4[2] = z1;
                    renderForgeTexturedQuad(matrices, vertices, v1, v2, v3, v4, uvSouth.uv.u0, uvSouth.uv.v0, uvSouth.uv.u1, uvSouth.uv.v1, textureWidth, textureHeight, sSouth, 0, 0, 1, light, overlay, r, g, b, a, false, negZ, reversed, shadeLighting);
                }
            }

        }

        /**
         * Renders a quad with the given UVs, optionally swapping them.
         *
         * @param flipU true swaps the two U coordinates (mirrors horizontally)
         * @param flipV true swaps the two V coordinates (mirrors vertically)
         */
        private void renderBlockbenchQuad(PoseStack matrices, VertexConsumer vertices,
                                         float[] v1, float[] v2, float[] v3, float[] v4,
                                         float u1, float v1Coord, float u2, float v2Coord,
                                         float nx, float ny, float nz,
                                         int light, int overlay, float r, float g, float b, float a,
                                         boolean flipU, boolean flipV) {
            // The normal is transformed here, before the UV swap; the swap changes only which
            // corners get which texture coordinates.
            PoseStack.Pose pose = matrices.last();
            org.joml.Vector3f normal = NORMAL_POOL.get();
            normal.set(nx, ny, nz).mul(pose.normal()).normalize();

            // Swapping both pairs rotates the texture by half a turn on the quad.
            float finalU1 = flipU ? u2 : u1;
            float finalU2 = flipU ? u1 : u2;
            float finalV1 = flipV ? v2Coord : v1Coord;
            float finalV2 = flipV ? v1Coord : v2Coord;

            vertices.addVertex(pose.pose(), v1[0], v1[1], v1[2]).setColor(r, g, b, a).setUv(finalU1, finalV1)
                    .setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), v2[0], v2[1], v2[2]).setColor(r, g, b, a).setUv(finalU1, finalV2)
                    .setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), v3[0], v3[1], v3[2]).setColor(r, g, b, a).setUv(finalU2, finalV2)
                    .setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            vertices.addVertex(pose.pose(), v4[0], v4[1], v4[2]).setColor(r, g, b, a).setUv(finalU2, finalV1)
                    .setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
        }

        /**
         * Renders a quad, optionally with the vertical UV mapping flipped.
         */
        private void renderForgeQuadWithUV(PoseStack matrices, VertexConsumer vertices, float[] v1, float[] v2, float[] v3, float[] v4, float u1, float v1tex, float u2, float v2tex, float nx, float ny, float nz, int light, int overlay, float r, float g, float b, float a, boolean flipV) {
            PoseStack.Pose pose = matrices.last();
            org.joml.Vector3f normal = NORMAL_POOL.get();
            normal.set(nx, ny, nz).mul(pose.normal()).normalize();

            // The corner-to-UV pairing starts with V changing: (u1,v1tex), (u1,v2tex), (u2,v2tex),
            // (u2,v1tex).
            if (!flipV) {
                vertices.addVertex(pose.pose(), v1[0], v1[1], v1[2]).setColor(r, g, b, a).setUv(u1, v1tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
                vertices.addVertex(pose.pose(), v2[0], v2[1], v2[2]).setColor(r, g, b, a).setUv(u1, v2tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
                vertices.addVertex(pose.pose(), v3[0], v3[1], v3[2]).setColor(r, g, b, a).setUv(u2, v2tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
                vertices.addVertex(pose.pose(), v4[0], v4[1], v4[2]).setColor(r, g, b, a).setUv(u2, v1tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            } else {
                // Start the quad at vertex 3 so the texture maps in reverse
                vertices.addVertex(pose.pose(), v3[0], v3[1], v3[2]).setColor(r, g, b, a).setUv(u2, v1tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
                vertices.addVertex(pose.pose(), v4[0], v4[1], v4[2]).setColor(r, g, b, a).setUv(u2, v2tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
                vertices.addVertex(pose.pose(), v1[0], v1[1], v1[2]).setColor(r, g, b, a).setUv(u1, v2tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
                vertices.addVertex(pose.pose(), v2[0], v2[1], v2[2]).setColor(r, g, b, a).setUv(u1, v1tex).setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
            }
        }

        /**
         * Renders a quad carrying block-model-space UVs: the UVs are inset
         * (see {@link AnimatedModelRenderer#uvInset}), normalized by the texture
         * size and mapped into the sprite's atlas rectangle.
         *
         * @param textureWidth model texture width (normalization divisor)
         * @param textureHeight model texture height
         * @param mirror mirrors the face's UV orientation
         * @param flipNormal negates the normal
         * @param reversed emits the vertices in reverse order
         * @param shadeLighting cardinal shading context; null = no per-vertex shade
         */
        private void renderForgeTexturedQuad(PoseStack matrices, VertexConsumer vertices,
                                             float[] v1, float[] v2, float[] v3, float[] v4,
                                             float u0, float v0, float u1, float v1Coord,
                                             int textureWidth, int textureHeight,
                                             TextureAtlasSprite sprite,
                                             float nx, float ny, float nz,
                                             int light, int overlay, float r, float g, float b, float a,
                                             boolean mirror, boolean flipNormal, boolean reversed,
                                             net.minecraft.world.level.@Nullable CardinalLighting shadeLighting) {
            // Inset the sampling region in block-model space before normalizing
            if (sprite != null) {
                // Insets are computed per axis against the sprite's own pixel size. A face in a
                // larger model texture is shrunk by the same fraction of a sprite texel.
                float iU = uvInset(u0, u1, textureWidth, sprite.contents().width());
                float iV = uvInset(v0, v1Coord, textureHeight, sprite.contents().height());
                // Handles reversed ranges as well: with u0 16 and u1 0, u0 moves down and u1 moves
                // up, so the range always shrinks toward its middle.
                if (u0 <= u1) { u0 += iU; u1 -= iU; } else { u0 -= iU; u1 += iU; }
                if (v0 <= v1Coord) { v0 += iV; v1Coord -= iV; } else { v0 -= iV; v1Coord += iV; }
            }

            PoseStack.Pose pose = matrices.last();
            org.joml.Vector3f normal = NORMAL_POOL.get();

            // Per-face UV orientation: UP flips V when mirrored, DOWN flips U
            // unless mirrored, side faces flip U unless mirrored
            boolean flipU = false, flipV = false;
            // The decision is made from the untransformed normal. In this class mirror is always
            // false, so UP keeps its UVs, DOWN swaps U, and the four side faces swap U.
            if (Math.abs(ny) > 0.5f) {
                if (ny > 0) flipV = mirror;
                else flipU = !mirror;
            } else flipU = Math.abs(nx) > 0.5f || Math.abs(nz) > 0.5f ? !mirror : mirror;
            // Worked example for a side face with u 0..16 in a 16-wide texture and a 16-pixel
            // sprite at U 0.25..0.5. The inset makes 0.032..15.968, the swap gives su0 15.968 and
            // su1 0.032, so uA 0.998 and uB 0.002 map to atlas U 0.4995 and 0.2505.
            float su0 = flipU ? u1 : u0, su1 = flipU ? u0 : u1;
            float sv0 = flipV ? v1Coord : v0, sv1 = flipV ? v0 : v1Coord;
            float uA = su0 / textureWidth, vA = sv0 / textureHeight;
            float uB = su1 / textureWidth, vB = sv1 / textureHeight;
            float atlasU0 = sprite != null ? sprite.getU0() : 0.0f;
            float atlasU1 = sprite != null ? sprite.getU1() : 1.0f;
            // Without a sprite, V runs from 1 down to 0. Texture v 0 then maps to 1, so the image
            // is mirrored vertically compared with the sprite path.
            float atlasV0 = sprite != null ? sprite.getV0() : 1.0f;
            float atlasV1 = sprite != null ? sprite.getV1() : 0.0f;
            float uA0 = atlasU0 + (atlasU1 - atlasU0) * uA, vA0 = atlasV0 + (atlasV1 - atlasV0) * vA;
            float uA1 = atlasU0 + (atlasU1 - atlasU0) * uB, vA1 = atlasV0 + (atlasV1 - atlasV0) * vB;

            // The sign is flipped before the pose's normal matrix is applied, so rotations carry
            // the flipped direction along.
            if (flipNormal) normal.set(-nx, -ny, -nz);
            else normal.set(nx, ny, nz);
            normal.mul(pose.normal()).normalize();

            // Shade comes from the transformed normal, so rotating or animating a part changes its
            // brightness. Without shadeLighting the factor is 1.
            float sc = shadeLighting != null
                    ? cardinalShade(shadeLighting, normal.x, normal.y, normal.z) : 1.0f;
            // Only RGB is shaded; alpha keeps the tint value, so translucency does not change with
            // face direction.
            float cr = r * sc, cg = g * sc, cb = b * sc;

            if (sprite != null) {
                // Gets the same corners, atlas UV rectangle and transformed normal as the emitted
                // vertices. It is tied to the beginBox call made in render only when a sprite
                // exists.
                DecoModelBoxes.quad(pose.pose(), v1, v2, v3, v4, uA0, vA0, uA1, vA1, normal);
            }

            // Every corner keeps its UV; only the emission order is reversed. This reverses the
            // winding and so which side of the quad faces front.
            if (reversed) {
                emitVertex(vertices, pose, v4, cr, cg, cb, a, uA0, vA1, overlay, light, normal);
                emitVertex(vertices, pose, v3, cr, cg, cb, a, uA1, vA1, overlay, light, normal);
                emitVertex(vertices, pose, v2, cr, cg, cb, a, uA1, vA0, overlay, light, normal);
                emitVertex(vertices, pose, v1, cr, cg, cb, a, uA0, vA0, overlay, light, normal);
            } else {
                emitVertex(vertices, pose, v1, cr, cg, cb, a, uA0, vA0, overlay, light, normal);
                emitVertex(vertices, pose, v2, cr, cg, cb, a, uA1, vA0, overlay, light, normal);
                emitVertex(vertices, pose, v3, cr, cg, cb, a, uA1, vA1, overlay, light, normal);
                emitVertex(vertices, pose, v4, cr, cg, cb, a, uA0, vA1, overlay, light, normal);
            }
        }

        /** One vertex with color, UV, overlay, light and normal. */
        private static void emitVertex(VertexConsumer vertices, PoseStack.Pose pose, float[] v,
                                       float r, float g, float b, float a, float u, float v2,
                                       int overlay, int light, org.joml.Vector3f normal) {
            // The builder chain sets position through the pose matrix, then color, UV, overlay,
            // light and normal, in that order.
            vertices.addVertex(pose.pose(), v[0], v[1], v[2])
                    .setColor(r, g, b, a).setUv(u, v2)
                    .setOverlay(overlay).setLight(light)
                    .setNormal(normal.x, normal.y, normal.z);
        }

        /**
         * Renders a quad without V flipping.
         */
        private void renderForgeQuad(PoseStack matrices, VertexConsumer vertices, float[] v1, float[] v2, float[] v3, float[] v4, float u1, float v1tex, float u2, float v2tex, float nx, float ny, float nz, int light, int overlay, float r, float g, float b, float a) {
            // Always takes the unflipped branch of renderForgeQuadWithUV, with raw UVs and no
            // inset, shading or recording.
            renderForgeQuadWithUV(matrices, vertices, v1, v2, v3, v4, u1, v1tex, u2, v2tex, nx, ny, nz, light, overlay, r, g, b, a, false);
        }

    }

}
