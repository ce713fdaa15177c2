/*
 * Maps a face's texture index to a named material slot and picks the texture drawn for that face.
 * The texture is the entry's material at the same index if one is set, otherwise the slot name
 * itself. sprites builds a per-call resolver around faceTexture that looks up each texture once,
 * logs unknown ones a single time per entry, and falls back to a base sprite. key turns an entry's
 * material list into a suffix that tells material assignments apart.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Material slots of a model: a face whose texture index names a slot draws the
 * texture that an entry assigns to that slot, or the slot's own texture.
 */
@Environment(EnvType.CLIENT)
public final class MaterialParts {

    private MaterialParts() {
    }

    /**
     * Missing textures already logged, per entry and texture, so each is reported once.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * A texture path with a namespace is parsed as is; any other is a decocraft
     * block texture.
     */
    public static Identifier textureId(String texture) {
        // For example, "minecraft:stone" is parsed unchanged, while "oak" becomes
        // decocraft:block/oak.
        return texture.contains(":") ? Identifier.parse(texture) : Identifier.fromNamespaceAndPath("decocraft", "block/" + texture);
    }

    /**
     * The material slot of a side, or {@code null} if this side carries no material.
     */
    public static String slot(BBModel model, BBModelParts.Face face) {
        // Index 0 and negative indices never map to a slot, so slotNames[0] is never returned.
        if (model == null || !model.textureSlots || face == null || face.texture <= 0) {
            return null;
        }
        // An index past the end of the names array also carries no material.
        if (model.slotNames == null || face.texture >= model.slotNames.length) {
            return null;
        }
        return model.slotNames[face.texture];
    }

    /**
     * The texture of a side under an entry's material assignment.
     * {@code null} if this side carries no material.
     */
    public static Identifier faceTexture(BBModel model, BBModelParts.Element element, BBModelParts.Face face, JsonContainer.Entry entry) {
        String slot = slot(model, face);
        if (slot == null) {
            return null;
        }
        List<String> list = entry != null ? entry.materials : null;
        // For example, with face.texture 2, slot names [a, b, c] and materials [x, y, null], the
        // slot is "c". materials[2] is null, so the texture is "c", giving decocraft:block/c. With
        // materials [x, y, z] the texture would be "z".
        String texture = list != null && face.texture < list.size() && list.get(face.texture) != null
                ? list.get(face.texture) : slot;
        return textureId(texture);
    }

    /**
     * Whether the model has material slots at all.
     */
    public static boolean any(BBModel model, JsonContainer.Entry entry) {
        // At least two names are needed because index 0 is never a slot; the entry is not
        // consulted.
        return model != null && model.textureSlots && model.slotNames != null && model.slotNames.length > 1;
    }

    /**
     * The sprite of a side under a material assignment.
     */
    @FunctionalInterface
    public interface FaceSprites {
        TextureAtlasSprite get(BBModelParts.Element element, BBModelParts.Face face);
    }

    /**
     * Resolves the sprites of the sides under an entry's material assignment, each
     * texture looked up once. Missing textures are logged once and fall back to
     * {@code base}. {@code null} when the model has no material slots.
     */
    public static FaceSprites sprites(BBModel model, JsonContainer.Entry entry, String entryName,
                                      TextureAtlasSprite base, Function<Identifier, TextureAtlasSprite> lookup) {
        if (!any(model, entry)) {
            return null;
        }
        // Lives for one returned FaceSprites, so each identifier goes through lookup at most once
        // for that resolver.
        Map<Identifier, TextureAtlasSprite> found = new HashMap<>();
        Function<Identifier, TextureAtlasSprite> resolve = id -> found.computeIfAbsent(id, k -> {
            TextureAtlasSprite sprite = lookup.apply(k);
            // REPORTED.add returns false for a key it already holds, so each entry and texture
            // pair is warned about only once.
            if ((sprite == null || MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name()))
                    && REPORTED.add(entryName + "|" + k)) {
                Decocraft.LOGGER.warn("[Decocraft] {}: a part of its model draws texture {}, which does not exist", entryName, k);
            }
            // A null lookup result or the missing-texture sprite is replaced by base.
            return sprite == null || MissingTextureAtlasSprite.getLocation().equals(sprite.contents().name()) ? base : sprite;
        });
        // Faces that carry no material draw base.
        return (element, face) -> {
            Identifier id = faceTexture(model, element, face, entry);
            return id != null ? resolve.apply(id) : base;
        };
    }

    /**
     * Key suffix for an entry's material assignment; empty with fewer than two materials.
     */
    public static String key(JsonContainer.Entry entry) {
        // For example, materials [a, b] give "|a|b", while a single material gives "".
        if (entry == null || entry.materials == null || entry.materials.size() < 2) {
            return "";
        }
        return "|" + String.join("|", entry.materials);
    }
}
