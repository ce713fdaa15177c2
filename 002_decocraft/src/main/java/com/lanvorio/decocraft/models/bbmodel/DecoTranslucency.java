/*
 * Sorts faces by the alpha of the texels they show: whether a face needs the blended pass, how
 * much of its rectangle is visible at all, and whether a model drawn with an entry's textures has
 * any face for the glass pass. Texels are read from the sprite's original image. A sprite made
 * outside the atlas (a texture page) is primed first, because its image is closed right after.
 *
 * Choices the tree did not show, taken plainly:
 * - alpha 0 is clear, 255 is solid, anything between is semi-transparent;
 * - a face's UV rectangle (model resolution units, either way round) is scaled by sprite size over
 *   resolution and covers every sprite pixel it touches, at least one; only the first frame is read;
 * - solidOrClear means the rectangle is all solid or all clear ("purely solid or clear", as the
 *   bakery puts it), partial that it holds a semi-transparent texel;
 * - glass is true when any drawn face is partial under the entry's textures, the same faces the
 *   renderer's glass pass keeps; the entry's transparency is not read there. Textures resolve as
 *   the renderers resolve them (MaterialParts): the entry's material, or a face's material slot through
 *   entry.materials or the slot's own name (a bare name is decocraft:block/<name>), each found
 *   among the primed page sprites first and then in the block atlas; a slot texture that is not
 *   found falls back to the material's. Verdicts are kept once the block atlas exists, until
 *   clear() or unpin().
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.common.JsonContainer;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public final class DecoTranslucency {

    private DecoTranslucency() {
    }

    /** Primed sprites by name, with the alpha read while their image was open. */
    private static final Map<Identifier, Pinned> PINNED = new ConcurrentHashMap<>();
    /** glass verdicts by model, material and material list. */
    private static final Map<List<Object>, Boolean> GLASS = new ConcurrentHashMap<>();

    private record Pinned(SpriteContents contents, byte[] alpha) {
    }

    /** Clear, semi-transparent and solid texel counts of a rectangle, and the bounds of the visible ones. */
    private record Scan(int clear, int semi, int solid, int minX, int minY, int maxX, int maxY) {
    }

    /** Whether the model, textured as the entry, has a face that needs the translucent pass. */
    public static boolean glass(JsonContainer.Entry meta, BBModel model) {
        List<Object> key = Arrays.asList(model, meta.material, meta.materials);
        Boolean known = GLASS.get(key);
        if (known != null) return known;
        TextureAtlas atlas = Minecraft.getInstance().getTextureManager()
                .getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas a ? a : null;
        boolean glass = anyPartial(meta, model, atlas);
        if (atlas != null) GLASS.put(key, glass);
        return glass;
    }

    /** Whether the face's rectangle holds a semi-transparent texel. */
    public static boolean partial(TextureAtlasSprite s, BBModelParts.UVCoordinate uv, BBModelParts.Resolution res) {
        return partial(s, uv, res.width, res.height);
    }

    /** The same with the resolution as ints; false without a sprite (an untextured draw). */
    public static boolean partial(TextureAtlasSprite s, BBModelParts.UVCoordinate uv, int texW, int texH) {
        return s != null && scan(s.contents(), pixels(s.contents(), uv, texW, texH)).semi() > 0;
    }

    /** Whether the face's rectangle is all solid or all clear, so cutout is enough. */
    public static boolean solidOrClear(TextureAtlasSprite s, BBModelParts.UVCoordinate uv, BBModelParts.Resolution res) {
        Scan scan = scan(s.contents(), pixels(s.contents(), uv, res.width, res.height));
        return scan.semi() == 0 && (scan.clear() == 0 || scan.solid() == 0);
    }

    /**
     * {uFrom, uTo, vFrom, vTo}: the share (0..1, from the low to the high edge) of the face's
     * rectangle that holds visible texels; {0, 1, 0, 1} for all of it, null when nothing is visible.
     */
    public static float[] visibleShare(TextureAtlasSprite s, BBModelParts.UVCoordinate uv, BBModelParts.Resolution res) {
        float[] r = pixels(s.contents(), uv, res.width, res.height);
        Scan scan = scan(s.contents(), r);
        if (scan.semi() + scan.solid() == 0) return null;
        // For example, a rectangle of pixels 0 to 8 whose texels 4 to 7 are visible gives 0.5 to 1.
        return new float[] {share(scan.minX(), r[0], r[1]), share(scan.maxX() + 1, r[0], r[1]),
                share(scan.minY(), r[2], r[3]), share(scan.maxY() + 1, r[2], r[3])};
    }

    /** Whether every pixel of the inclusive rectangle is solid. */
    public static boolean solid(SpriteContents c, int x0, int y0, int x1, int y1) {
        Scan scan = scan(c, x0, y0, x1, y1);
        return scan.clear() == 0 && scan.semi() == 0;
    }

    /** Keeps the alpha of a sprite built outside the atlas, so it is read after its image is closed. */
    public static void prime(SpriteContents c) {
        NativeImage image = c.getOriginalImage();
        byte[] alpha = new byte[c.width() * c.height()];
        for (int y = 0; y < c.height(); y++)
            for (int x = 0; x < c.width(); x++) alpha[y * c.width() + x] = (byte) (image.getPixel(x, y) >>> 24);
        PINNED.put(c.name(), new Pinned(c, alpha));
    }

    /** Drops the primed sprites (the pages are laid out again) and the verdicts that read them. */
    public static void unpin() {
        PINNED.clear();
        GLASS.clear();
    }

    /** Drops the verdicts: the atlas was rebuilt. */
    public static void clear() {
        GLASS.clear();
    }

    /** Whether any drawn face of the model shows a semi-transparent texel under the entry's textures. */
    private static boolean anyPartial(JsonContainer.Entry meta, BBModel model, TextureAtlas atlas) {
        SpriteContents base = meta.material == null ? null : contents(MaterialParts.textureId(meta.material), atlas);
        for (BBModelParts.ElementBase element : model.elements) {
            if (!(element instanceof BBModelParts.Element e) || e.faces == null) continue;
            for (BBModelParts.Face f : e.faces.values()) {
                if (f.uv == null || f.texture < 0) continue;
                Identifier slotted = MaterialParts.faceTexture(model, e, f, meta);
                SpriteContents own = slotted != null ? contents(slotted, atlas) : null;
                SpriteContents c = own != null ? own : base;
                if (c != null && scan(c, pixels(c, f.uv, model.resolution.width, model.resolution.height)).semi() > 0) return true;
            }
        }
        return false;
    }

    /** A texture's sprite contents: a primed page sprite first, then the block atlas; null when neither has it. */
    private static SpriteContents contents(Identifier id, TextureAtlas atlas) {
        Pinned page = PINNED.get(id);
        if (page != null) return page.contents();
        TextureAtlasSprite s = atlas != null ? atlas.getSprite(id) : null;
        return s != null ? s.contents() : null;
    }

    /** A face's UV rectangle in sprite pixels, {u0, u1, v0, v1} from low to high. */
    private static float[] pixels(SpriteContents c, BBModelParts.UVCoordinate uv, int texW, int texH) {
        float su = c.width() / (float) texW, sv = c.height() / (float) texH;
        return new float[] {Math.min(uv.u0, uv.u1) * su, Math.max(uv.u0, uv.u1) * su,
                Math.min(uv.v0, uv.v1) * sv, Math.max(uv.v0, uv.v1) * sv};
    }

    /** Scans every pixel the rectangle touches, at least one, within the sprite. */
    private static Scan scan(SpriteContents c, float[] r) {
        int x0 = clamp((int) Math.floor(r[0]), 0, c.width() - 1);
        int y0 = clamp((int) Math.floor(r[2]), 0, c.height() - 1);
        return scan(c, x0, y0, clamp((int) Math.ceil(r[1]) - 1, x0, c.width() - 1),
                clamp((int) Math.ceil(r[3]) - 1, y0, c.height() - 1));
    }

    private static Scan scan(SpriteContents c, int x0, int y0, int x1, int y1) {
        IntBinaryOperator alpha = alpha(c);
        int clear = 0, semi = 0, solid = 0, minX = x1 + 1, minY = y1 + 1, maxX = x0 - 1, maxY = y0 - 1;
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++) {
                int a = alpha.applyAsInt(x, y);
                if (a == 0) {
                    clear++;
                    continue;
                }
                if (a == 255) solid++;
                else semi++;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        return new Scan(clear, semi, solid, minX, minY, maxX, maxY);
    }

    /** The alpha (0..255) of a texel: from the primed copy for a primed sprite, else from its image. */
    private static IntBinaryOperator alpha(SpriteContents c) {
        Pinned p = PINNED.get(c.name());
        if (p != null && p.contents() == c) return (x, y) -> p.alpha()[y * c.width() + x] & 255;
        NativeImage image = c.getOriginalImage();
        return (x, y) -> image.getPixel(x, y) >>> 24;
    }

    private static float share(float at, float from, float to) {
        if (to == from) return at > from ? 1f : 0f;
        return Math.max(0f, Math.min(1f, (at - from) / (to - from)));
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
