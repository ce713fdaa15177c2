/*
 * Serves the decocraft namespace as a built-in pack whose client assets and server data are
 * generated in memory from ModuleBlocks, the bench and group tables and the item registry, not
 * read from files. getResource answers one path by matching its prefix, cutting out the name and
 * calling a generate* method; listResources emits the same paths for whole folders, so the two
 * must keep to the same names and suffixes. Each request regenerates its JSON from the shared
 * static maps as they stand at that moment; only icon fits are cached. Every result is handed out
 * as UTF-8 bytes.
 */
package com.lanvorio.decocraft.resources;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoDoor;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.properties.ConnectMask;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public class DynamicDecocraftPack implements PackResources {

    /**
     * Id of the pack's location info; the identifiers of the served resources use the decocraft
     * namespace.
     */
    private static final String PACK_ID = "decocraft_dynamic_assets";

    /**
     * Served only by getRootResource, and only for the exact root path pack.mcmeta.
     */
    private static final byte[] PACK_MCMETA = "{\"pack\":{\"pack_format\":34,\"description\":\"Decocraft dynamic assets\"}}".getBytes(StandardCharsets.UTF_8);

    /**
     * Built once per instance and returned unchanged by location().
     */
    private final PackLocationInfo locationInfo = new PackLocationInfo(PACK_ID, Component.literal("Decocraft Dynamic Assets"), PackSource.BUILT_IN, Optional.empty());

    /**
     * The single variant has an empty key, so it covers every state of the block; both filler and
     * roof_filler share it.
     */
    private static final String FILLER_BLOCKSTATE = "{\"variants\":{\"\":{\"model\":\"decocraft:block/filler\"}}}";
    /**
     * Gives the filler model only a particle texture, used for block particles.
     */
    private static final String FILLER_MODEL = "{\"textures\":{\"particle\":\"minecraft:block/glass\"}}";

    // Tag listing the roof filler and every roof block
    private static final String ROOFS_TAG = "tags/block/roofs.json";

    // Builds en_us lang keys from the entry names, the bench items and the
    // group names.
    private static String generateLangJson() {
        // A TreeMap keeps the keys sorted, so the output order is stable. Later puts overwrite
        // earlier ones, so a group name replaces a bench name, which replaces an entry name on the
        // same key.
        java.util.TreeMap<String, String> keys = new java.util.TreeMap<>();

        for (java.util.Map.Entry<String, JsonContainer.Entry> e : ModuleBlocks.MAT_TO_ENTRY.entrySet()) {
            String id = e.getKey();
            String name = e.getValue().name;
            // Skips entries that would produce a null key or a blank display name.
            if (id == null || name == null || name.trim().isEmpty()) continue;
            // Chain ids only get an item key
            keys.put("item.decocraft." + id, name.trim());
            // An id ending in _chain gets only the item key; every other id gets both an item key
            // and a block key with the same trimmed name.
            if (!id.endsWith("_chain")) {
                keys.put("block.decocraft." + id, name.trim());
            }
        }

        // Bench raw materials and tools
        DecoBenches.rawMaterialNames().forEach((k, v) -> keys.put("item.decocraft." + k, v));
        DecoBenches.toolNames().forEach((k, v) -> keys.put("item.decocraft." + k, v));

        keys.putAll(GroupSelector.NAMES);

        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(keys);
    }

    /**
     * Lists roof_filler first, then every decoblock that DecoFillerBlock.isRoof accepts, in sorted
     * name order.
     */
    private static String generateRoofsTagJson() {
        JsonArray values = new JsonArray();
        values.add("decocraft:roof_filler");
        List<String> names;
        // The key set is copied while holding the map's monitor, so the loop below runs on a
        // snapshot. The get calls inside the loop happen after the lock is released.
        synchronized (ModuleBlocks.DECOBLOCKS) {
            names = new ArrayList<>(ModuleBlocks.DECOBLOCKS.keySet());
        }
        // Sorting keeps the tag's value order the same from one request to the next.
        java.util.Collections.sort(names);
        for (String name : names) {
            if (DecoFillerBlock.isRoof(ModuleBlocks.DECOBLOCKS.get(name))) {
                values.add("decocraft:" + name);
            }
        }
        JsonObject tag = new JsonObject();
        tag.add("values", values);
        return tag.toString();
    }

    /**
     * Variant order follows this array. Rotations come from ConnectMask.facingSteps times 90.
     */
    private static final Direction[] FACINGS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Expansions run in a fixed order: base variants, then mirror twins, then lift twins. For a
     * block with both, "facing=north" on model x becomes four keys, the last being
     * "facing=north,mirrored=true,lifted=true" on x__m__l. getResource strips the lift suffix
     * before the door suffix because __l is added last.
     */
    private static String generateBlockstateJson(String blockName) {
        String json = generateUnliftedBlockstateJson(blockName);
        if (mirrorable(blockName)) {
            json = withMirrorVariants(json);
        }
        return liftable(blockName) ? withLiftVariants(json) : json;
    }

    /**
     * A name missing from DECOBLOCKS gives null here and is never liftable.
     */
    private static boolean liftable(String blockName) {
        Block block = ModuleBlocks.DECOBLOCKS.get(blockName);
        return block != null && block.defaultBlockState().hasProperty(DecoLift.LIFTED);
    }

    /**
     * As with liftable, only a registered block whose default state carries DecoDoor.MIRRORED is
     * mirrorable.
     */
    private static boolean mirrorable(String blockName) {
        Block block = ModuleBlocks.DECOBLOCKS.get(blockName);
        return block != null && block.defaultBlockState().hasProperty(DecoDoor.MIRRORED);
    }

    /** Every variant grows a mirrored=true twin whose model path gains __m. */
    private static String withMirrorVariants(String json) {
        // The built string is parsed back into a tree so every variant can be doubled whatever
        // generator produced it.
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject variants = root.getAsJsonObject("variants");
        JsonObject out = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> v : variants.entrySet()) {
            // A single-variant blockstate has the empty key, so it gets "mirrored=false" with no
            // leading comma.
            String key = v.getKey().isEmpty() ? "" : v.getKey() + ",";
            out.add(key + "mirrored=false", v.getValue());
            // The twin is a deep copy, so changing its model leaves the original variant, already
            // added to out, untouched.
            JsonObject flipped = v.getValue().getAsJsonObject().deepCopy();
            flipped.addProperty("model", flipped.get("model").getAsString() + "__m");
            out.add(key + "mirrored=true", flipped);
        }
        root.add("variants", out);
        return root.toString();
    }

    /** Every variant of a liftable block grows a lifted=true twin whose model
     *  is the regular model plus an {@code __l} suffix. This runs after the
     *  other expansions, so each model gets its own lifted twin. */
    private static String withLiftVariants(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject variants = root.getAsJsonObject("variants");
        JsonObject out = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> v : variants.entrySet()) {
            // Same key handling as the mirror step: an empty key gains no leading comma.
            String key = v.getKey().isEmpty() ? "" : v.getKey() + ",";
            out.add(key + "lifted=false", v.getValue());
            // The deep copy keeps the __l change off the lifted=false variant that shares the
            // original object.
            JsonObject raised = v.getValue().getAsJsonObject().deepCopy();
            raised.addProperty("model", raised.get("model").getAsString() + "__l");
            out.add(key + "lifted=true", raised);
        }
        root.add("variants", out);
        return root.toString();
    }

    /**
     * Checks run in a fixed order: connecting first, then water-perched, then toggling lamp, then
     * plain. A block that matches more than one gets only the first scheme's variants.
     */
    private static String generateUnliftedBlockstateJson(String blockName) {
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(blockName);

        if (DecoConnectingBlock.isConnecting(entry)) {
            return generateConnectingBlockstateJson(blockName, entry);
        }

        String model = "decocraft:block/" + blockName;

        // Only water-perched blocks grow the on_water twin.
        if (entry != null && entry.above_water && DecoWaterBlock.hasWaterOffset(entry)) {
            return generateWaterBlockstateJson(model);
        }

        // Toggling lamps fork on lit the way water blocks fork on on_water
        if (DecoLight.toggles(entry)) {
            return generateLampBlockstateJson(model);
        }

        // Plain blocks get one variant per facing with fixed y rotations of 0, 90, 180 and 270,
        // all on the same model.
        return "{\"variants\":{"
            + "\"facing=north\":{\"model\":\"" + model + "\",\"y\":0},"
            + "\"facing=east\":{\"model\":\"" + model + "\",\"y\":90},"
            + "\"facing=south\":{\"model\":\"" + model + "\",\"y\":180},"
            + "\"facing=west\":{\"model\":\"" + model + "\",\"y\":270}"
            + "}}";
    }

    /** Each facing gets on_water=false and on_water=true variants; the
     *  on_water model is the regular model plus a __w suffix. */
    private static String generateWaterBlockstateJson(String model) {
        StringBuilder json = new StringBuilder("{\"variants\":{");
        boolean first = true;
        for (Direction facing : FACINGS) {
            // The rotation depends only on facing, so both on_water twins of one facing turn the
            // same way.
            int rotation = ConnectMask.facingSteps(facing) * 90;
            // Two variants per facing gives eight in all. Only on_water=true gets the __w model.
            for (boolean onWater : new boolean[]{false, true}) {
                // The first flag keeps a comma from being written before the first variant.
                if (!first) json.append(',');
                first = false;
                json.append("\"facing=").append(facing.getSerializedName())
                    .append(",on_water=").append(onWater)
                    .append("\":{\"model\":\"").append(model)
                    .append(onWater ? "__w" : "")
                    .append("\",\"y\":").append(rotation).append('}');
            }
        }
        return json.append("}}").toString();
    }

    /** Each facing gets lit=false and lit=true variants; the unlit one uses
     *  the regular model plus an __off suffix. */
    private static String generateLampBlockstateJson(String model) {
        StringBuilder json = new StringBuilder("{\"variants\":{");
        boolean first = true;
        for (Direction facing : FACINGS) {
            int rotation = ConnectMask.facingSteps(facing) * 90;
            // lit=true uses the plain model and lit=false the __off model. This is the reverse of
            // the water scheme, where the plain model is the false case.
            for (boolean lit : new boolean[]{false, true}) {
                if (!first) json.append(',');
                first = false;
                json.append("\"facing=").append(facing.getSerializedName())
                    .append(",lit=").append(lit)
                    .append("\":{\"model\":\"").append(model)
                    .append(lit ? "" : "__off")
                    .append("\",\"y\":").append(rotation).append('}');
            }
        }
        return json.append("}}").toString();
    }

    /** One variant per facing, connection mask and shape choice, each pointing
     *  at the model for its mask. */
    private static String generateConnectingBlockstateJson(String blockName, JsonContainer.Entry entry) {
        // The model stem is shared by every mask, shape and rule suffix below.
        String model = "decocraft:block/" + blockName;

        // Ruled blocks use their own variant scheme
        if (ConnectRules.has(entry)) {
            return generateRuledBlockstateJson(model, entry);
        }

        // The sides decide which boolean properties each variant key names. maskCount bounds the
        // world masks tried.
        Direction[] sides = DecoConnectingBlock.sidesOf(entry);
        int maskCount = DecoConnectingBlock.maskCount(entry);
        StringBuilder json = new StringBuilder("{\"variants\":{");
        boolean first = true;

        // Switchable shapes add a piece key to every variant
        int choices = ConnectShapes.switchable(entry) ? ConnectShapes.choices(entry) : 0;

        for (Direction facing : FACINGS) {
            int rotation = ConnectMask.facingSteps(facing) * 90;
            // The variant count is 4 × maskCount × max(1, choices). For example, 16 masks and 3
            // choices give 192 variants.
            for (int worldMask = 0; worldMask < maskCount; worldMask++) {
                for (int choice = 0; choice < Math.max(1, choices); choice++) {
                    if (!first) json.append(',');
                    first = false;

                    json.append('"').append("facing=").append(facing.getSerializedName());
                    // Each side's value is true when its ConnectMask.bit is set in the world mask,
                    // in the order sidesOf returns.
                    for (Direction side : sides) {
                        json.append(',').append(side.getSerializedName()).append('=')
                            .append((worldMask & ConnectMask.bit(side)) != 0);
                    }
                    if (choices > 0) {
                        json.append(',').append("piece").append('=').append(choice);
                    }
                    // pick can be null even for an entry with shapes. That variant then falls back
                    // to the local-mask model below.
                    ConnectShapes.Pick pick = ConnectShapes.has(entry)
                        ? ConnectShapes.pick(entry, worldMask, facing, choice)
                        : null;
                    // A picked piece ignores the facing rotation and uses its own steps, so
                    // pick.steps() alone sets y.
                    if (pick != null) {
                        // The picked piece supplies its own model and rotation
                        json.append("\":{\"model\":\"").append(model)
                            .append(ConnectMask.modelSuffix(pick.code()))
                            .append("\",\"y\":").append(pick.steps() * 90).append('}');
                    } else {
                        // Otherwise the mask is turned into the facing's local frame
                        json.append("\":{\"model\":\"").append(model)
                            .append(ConnectMask.modelSuffix(ConnectMask.toLocal(worldMask, facing)))
                            .append("\",\"y\":").append(rotation).append('}');
                    }
                }
            }
        }

        return json.append("}}").toString();
    }

    /** One variant per facing, rule and picked flag; each rule's turn is added
     *  to the facing rotation. */
    private static String generateRuledBlockstateJson(String model, JsonContainer.Entry entry) {
        // Math.max makes at least shape=0 exist even when the entry reports no rules.
        int rules = Math.max(1, ConnectRules.count(entry));
        StringBuilder json = new StringBuilder("{\"variants\":{");
        boolean first = true;
        for (Direction facing : FACINGS) {
            for (int rule = 0; rule < rules; rule++) {
                // floorMod keeps the sum within 0..3 even for a negative turn. For example, west's
                // steps plus a turn of 2 that adds up to 5 becomes 1, so y is 90.
                int y = Math.floorMod(ConnectMask.facingSteps(facing)
                        + ConnectRules.turnOf(entry, rule), 4) * 90;
                // The picked flag doubles the variants, but both twins point to the same model and
                // rotation.
                for (boolean picked : new boolean[]{false, true}) {
                    if (!first) json.append(',');
                    first = false;
                    json.append("\"facing=").append(facing.getSerializedName())
                        .append(',').append("shape").append('=').append(rule)
                        .append(',').append("picked").append('=').append(picked)
                        .append("\":{\"model\":\"").append(model)
                        .append(ConnectMask.modelSuffix(rule))
                        .append("\",\"y\":").append(y).append('}');
                }
            }
        }
        return json.append("}}").toString();
    }

    /**
     * Every generated block model, including all suffixed twins, gets this same texture-only JSON.
     */
    private static String generateBlockModelJson(String blockName) {
        return "{\"textures\":{\"texture0\":\"minecraft:block/dirt\",\"particle\":\"minecraft:block/dirt\"}}";
    }

    /**
     * The result wraps the chosen model id in a minecraft:model item definition.
     */
    private static String generateItemJson(String blockName) {
        // Priority order:
        // 1. Hand-made held model.
        // 2. Block model from itemBlockModel.
        // 3. Default decocraft:item/<name>.
        String model = null;
        // Class.getResource with a leading slash looks the path up from the classpath root, so
        // only a held model shipped in the jar counts.
        if (DynamicDecocraftPack.class.getResource(
                "/assets/decocraft/models/item/held/" + blockName + ".json") != null) {
            model = "decocraft:item/held/" + blockName;
        }
        if (model == null) model = itemBlockModel(blockName);
        if (model == null) model = "decocraft:item/" + blockName;

        return "{\"model\":{\"type\":\"minecraft:model\",\"model\":\"" + model + "\"}}";
    }

    /**
     * Resolves a block model to use for the item, or null if none applies.
     */
    @Nullable
    private static String itemBlockModel(String blockName) {
        // Chain items and names with a registered item model use the plain block model, with no
        // suffix.
        if (isChainItem(blockName)) {
            return "decocraft:block/" + blockName;
        }
        // Names with a registered item model use their block model too
        if (ModuleBlocks.itemModel(blockName) != null) {
            return "decocraft:block/" + blockName;
        }
        // Hidden blocks use their base item's model
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(blockName);
        // findBaseItem returns only non-hidden registered names, so the recursive call never
        // re-enters this hidden branch.
        if (entry != null && entry.hidden) {
            String base = findBaseItem(blockName);
            if (base != null) return itemBlockModel(base);
        }
        // A suffix is chosen only when the name is both a decoblock and has an entry in
        // MAT_TO_BB_MODEL; otherwise null sends the caller to its default.
        if (ModuleBlocks.DECOBLOCKS.containsKey(blockName)
                && ModuleBlocks.MAT_TO_BB_MODEL.containsKey(blockName)) {
            // Connecting blocks have no default model — point at their
            // unconnected form.
            String suffix = DecoConnectingBlock.isConnecting(entry)
                ? ConnectMask.modelSuffix(0) : "";
            ConnectShapes.Pick alone = ConnectShapes.has(entry)
                ? ConnectShapes.pick(entry, 0, Direction.NORTH) : null;
            if (alone != null) suffix = ConnectMask.modelSuffix(alone.code());
            if (ConnectRules.has(entry))
                suffix = ConnectMask.modelSuffix(
                    ConnectRules.choose(entry, 0, 0));
            // Toggling lamps that start unlit point at their unlit form
            if (DecoLight.toggles(entry) && !DecoLight.startsLit(entry)) {
                suffix += "__off";
            }
            return "decocraft:block/" + blockName + suffix;
        }
        return null;
    }

    /**
     * How an item icon is scaled and shifted inside the GUI slot.
     */
    public record IconFit(int width, float scale, float dx, float dy) {
        /**
         * Sixteen pixels wide, unscaled and unshifted; used when there is no texture or it cannot
         * be read.
         */
        static final IconFit NONE = new IconFit(16, 1f, 0f, 0f);
    }

    /**
     * Results are cached per item name, including NONE for failures, so each texture is read at
     * most once. computeIfAbsent on a ConcurrentHashMap lets render threads share the cache.
     */
    private static final java.util.Map<String, IconFit> ICON_FITS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Reads the item texture's size and opaque-pixel bounds from the jar and
     * enlarges small art (up to 2x, filling 15/16 of the slot), centered on
     * its opaque pixels.
     */
    public static IconFit iconFit(String itemName) {
        return ICON_FITS.computeIfAbsent(itemName, n -> {
            try (InputStream in = DynamicDecocraftPack.class.getResourceAsStream(
                    "/assets/decocraft/textures/item/" + n + ".png")) {
                // A missing texture means the item keeps its default GUI display.
                if (in == null) return IconFit.NONE;
                java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(in);
                if (image == null) return IconFit.NONE;
                int w = image.getWidth(), h = image.getHeight();
                // Min bounds start past the image and max bounds at -1, so the first opaque pixel
                // sets all four. A maxX that stays at -1 means nothing is opaque.
                int minX = w, minY = h, maxX = -1, maxY = -1;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // The top byte of getRGB's ARGB value is alpha, so any nonzero alpha
                        // counts as opaque.
                        if (image.getRGB(x, y) >>> 24 != 0) {
                            minX = Math.min(minX, x);
                            maxX = Math.max(maxX, x);
                            minY = Math.min(minY, y);
                            maxY = Math.max(maxY, y);
                        }
                    }
                }
                // A fully transparent image keeps its width but gets no scaling.
                if (maxX < 0) return new IconFit(w, 1f, 0f, 0f);
                // Bounds are inclusive, hence the +1. For example, x from 2 to 9 is 8 pixels wide.
                int longest = Math.max(maxX - minX + 1, maxY - minY + 1);
                // Scale fills 15/16 of the width with the longest side, capped at 2. For a 16-wide
                // image: an 8-pixel box gives 0.9375 × 16 / 8 = 1.875; a 4-pixel box gives 3.75,
                // capped to 2; a 15-pixel box gives 1.0.
                float scale = Math.min(2f, 0.9375f * w / longest);
                // Enlargements of 5% or less are skipped
                if (scale <= 1.05f) return new IconFit(w, 1f, 0f, 0f);
                // Shift so the opaque area's center sits at the slot center
                float dx = -((minX + maxX + 1) / 2f - w / 2f) / w * 16f * scale;
                float dy = ((minY + maxY + 1) / 2f - h / 2f) / h * 16f * scale;
                return new IconFit(w, scale, dx, dy);
            } catch (IOException | RuntimeException e) {
                return IconFit.NONE;
            }
        });
    }

    /**
     * Bench raw materials and tools get a GUI transform from iconFit; other
     * items use their own texture, their base item's model or their
     * material's texture.
     */
    private static String generateItemModelJson(String blockName) {
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(blockName);
        // Only bench raw materials and tools get an icon fit; every other item skips the texture
        // scan.
        if (DecoBenches.RAW_MATERIALS.containsKey(blockName)
                || DecoBenches.TOOL_ITEMS.containsKey(blockName)) {
            IconFit fit = iconFit(blockName);
            String layer = "decocraft:item/" + blockName;
            // The exact compare works because every path in iconFit that skips enlarging returns
            // the literal 1f.
            if (fit.scale() == 1f) {
                return "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\""
                    + layer + "\"}}";
            }
            // Locale.ROOT makes %.3f and %.4f write a dot for decimals, as JSON needs, whatever
            // the default locale.
            return String.format(java.util.Locale.ROOT,
                "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"%s\"},"
                    + "\"display\":{\"gui\":{\"rotation\":[0,0,0],"
                    + "\"translation\":[%.3f,%.3f,0],\"scale\":[%.4f,%.4f,%.4f]}}}",
                layer, fit.dx(), fit.dy(), fit.scale(), fit.scale(), fit.scale());
        }
        // Hidden blocks (variants/parts) take the item model of their base
        if (entry != null && entry.hidden) {
            String base = findBaseItem(blockName);
            // The base is never hidden, so this recursion stops after one step.
            if (base != null) return generateItemModelJson(base);
        }
        // Without an item texture of its own, use the material's texture
        String textureName = blockName;
        String checkPath = "/assets/decocraft/textures/item/" + blockName + ".png";
        // The material texture is used only when the item has no texture of its own in the jar and
        // the entry names a material.
        if (DynamicDecocraftPack.class.getResource(checkPath) == null
            && entry != null && entry.material != null) {
            textureName = entry.material;
        }
        return "{\"parent\":\"item/generated\",\"textures\":{\"layer0\":\"decocraft:item/" + textureName + "\"}}";
    }

    /**
     * Loot table drops the entry's loot items, else its land_form item, else
     * the block itself; hidden blocks drop their base item. Drops are kept
     * only if the block survives the explosion.
     */
    private static String generateLootTableJson(String blockName) {
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(blockName);
        String dropItem = blockName;
        // The drop source is chosen in order: loot, then land_form, then the hidden base, then the
        // block's own name.
        if (entry != null && entry.loot != null && !entry.loot.isEmpty()) {
            dropItem = entry.loot;
        } else if (entry != null && entry.land_form != null && !entry.land_form.isEmpty()) {
            dropItem = entry.land_form;
        } else if (entry != null && entry.hidden) {
            // Hidden blocks (variants/parts) drop their base block's item
            String base = findBaseItem(blockName);
            // A hidden block with no base found yields a loot table with no pools, so it drops
            // nothing.
            if (base == null) return "{\"type\":\"minecraft:block\",\"pools\":[]}";
            dropItem = base;
        }
        // Comma-separated drops get one pool each
        StringBuilder pools = new StringBuilder();
        // Each comma-separated name gets its own one-roll pool, so every listed item drops. For
        // example, "a, b" gives decocraft:a and decocraft:b. Blank pieces such as a trailing comma
        // are skipped.
        for (String item : dropItem.split(",")) {
            if (item.isBlank()) continue;
            if (pools.length() > 0) pools.append(',');
            pools.append("{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"")
                .append("decocraft").append(':').append(item.trim())
                .append("\"}],\"conditions\":[{\"condition\":\"minecraft:survives_explosion\"}]}");
        }
        return "{\"type\":\"minecraft:block\",\"pools\":[" + pools + "]}";
    }

    /**
     * Longer patterns come before their prefixes, so "_open_bottom" is tried before "_open". The
     * strings are passed to replaceFirst as regexes but hold only literal characters.
     */
    private static final String[] VARIANT_PATTERNS = {
        "_open_bottom", "_open_top", "_open_full", "_open_1", "_open_2", "_open", "_closed",
        "_pressed", "_spin"
    };

    @Nullable
    private static String findBaseItem(String hiddenBlockName) {
        // Lit twins map to their base name (x_on -> x)
        if (hiddenBlockName.endsWith("_on")) {
            String candidate = hiddenBlockName.substring(0, hiddenBlockName.length() - 3);
            if (isRegisteredItem(candidate)) return candidate;
        }
        for (String pattern : VARIANT_PATTERNS) {
            if (hiddenBlockName.contains(pattern)) {
                // Only the first occurrence is removed. A candidate that is not a registered item
                // is skipped, and the next pattern is tried.
                String candidate = hiddenBlockName.replaceFirst(pattern, "");
                if (isRegisteredItem(candidate)) return candidate;
            }
        }
        // As a last resort, trailing _segments are cut one at a time: a_b_c tries a_b, then a. The
        // first registered name wins; if none is found, the result is null.
        String remaining = hiddenBlockName;
        while (remaining.contains("_")) {
            remaining = remaining.substring(0, remaining.lastIndexOf('_'));
            if (isRegisteredItem(remaining)) return remaining;
        }
        return null;
    }

    /** True for names whose chain type has an item model. */
    private static boolean isChainItem(String name) {
        // The chain type of the item is looked up first, and the name counts only if that type has
        // an item model name.
        return ChainTypeLoader.getItemModelName(
            ChainTypeLoader.getChainTypeOfItem(name)) != null;
    }

    /** True for non-hidden decoblocks (which always have items). */
    private static boolean isRegisteredItem(String name) {
        // A decoblock with no entry counts as a registered item; only a hidden entry excludes it.
        if (!ModuleBlocks.DECOBLOCKS.containsKey(name)) return false;
        JsonContainer.Entry e = ModuleBlocks.MAT_TO_ENTRY.get(name);
        return e == null || !e.hidden;
    }

    /** Hidden decoblocks that have items. */
    private static boolean isHiddenWithItem(String name) {
        if (!ModuleBlocks.DECOBLOCKS.containsKey(name)) return false;
        JsonContainer.Entry e = ModuleBlocks.MAT_TO_ENTRY.get(name);
        if (e == null || !e.hidden) return false;
        // Check if an item was actually registered for this name
        var id = net.minecraft.resources.Identifier.fromNamespaceAndPath("decocraft", name);
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id);
    }

    // An item is a standalone item (not a block item) if it's not in DECOBLOCKS
    // but exists in the item registry.
    private static boolean isStandaloneItem(String name) {
        // Decoblock names are excluded here, so the three item checks never overlap.
        if (ModuleBlocks.DECOBLOCKS.containsKey(name)) return false;
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.fromNamespaceAndPath("decocraft", name);
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(id);
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // Any other root path, including nested ones, is not provided.
        if (path.length == 1 && "pack.mcmeta".equals(path[0])) {
            return () -> new ByteArrayInputStream(PACK_MCMETA);
        }
        return null;
    }

    @Nullable
    @Override
    public IoSupplier<InputStream> getResource(PackType packType, Identifier location) {
        // Paths in any other namespace fall through to other packs.
        if (!"decocraft".equals(location.getNamespace())) return null;
        String path = location.getPath();

        if (packType == PackType.CLIENT_RESOURCES) {
            if (path.equals("lang/en_us.json")) return toSupplier(generateLangJson());

            // Both fillers share one blockstate, which points at the single filler model.
            if (path.equals("blockstates/filler.json") || path.equals("blockstates/roof_filler.json")) {
                return toSupplier(FILLER_BLOCKSTATE);
            }
            if (path.equals("models/block/filler.json")) {
                return toSupplier(FILLER_MODEL);
            }

            if (path.startsWith("blockstates/") && path.endsWith(".json")) {
                String name = extractName(path, "blockstates/");
                if (name != null && ModuleBlocks.DECOBLOCKS.containsKey(name)) {
                    return toSupplier(generateBlockstateJson(name));
                }
            }
            if (path.startsWith("models/block/") && path.endsWith(".json")) {
                String name = extractName(path, "models/block/");
                // Strip every variant suffix to find the name the model belongs to
                String base = name != null ? ConnectMask.stripSuffix(DecoWaterBlock.stripModelSuffix(DecoLight.stripModelSuffix(DecoDoor.stripModelSuffix(DecoLift.stripModelSuffix(name))))) : null;
                // A stripped name is accepted if it is a decoblock, a chain item or a name with a
                // registered item model, matching what listResources emits.
                if (base != null && (ModuleBlocks.DECOBLOCKS.containsKey(base) || isChainItem(base)
                        || ModuleBlocks.itemModel(base) != null)) {
                    return toSupplier(generateBlockModelJson(base));
                }
            }
            if (path.startsWith("models/item/") && path.endsWith(".json")) {
                String name = extractName(path, "models/item/");
                // Standalone items have no block, so isRegisteredItem() alone
                // misses them.
                if (name != null && (isRegisteredItem(name) || isStandaloneItem(name) || isHiddenWithItem(name))) {
                    return toSupplier(generateItemModelJson(name));
                }
            }
            if (path.startsWith("items/") && path.endsWith(".json")) {
                String name = extractName(path, "items/");
                if (name != null && (isRegisteredItem(name) || isStandaloneItem(name) || isHiddenWithItem(name))) {
                    return toSupplier(generateItemJson(name));
                }
            }
        }

        if (packType == PackType.SERVER_DATA) {
            // The roofs tag is generated fresh on each request, so it reflects every roof
            // registered so far.
            if (path.equals(ROOFS_TAG)) return toSupplier(generateRoofsTagJson());

            if (path.startsWith("loot_table/blocks/") && path.endsWith(".json")) {
                String name = extractName(path, "loot_table/blocks/");
                if (name != null && ModuleBlocks.DECOBLOCKS.containsKey(name)) {
                    return toSupplier(generateLootTableJson(name));
                }
            }
        }

        // Null tells the caller this pack does not provide the path.
        return null;
    }

    @Override
    public void listResources(PackType packType, String namespace, String path, ResourceOutput output) {
        // Listing is only done for the decocraft namespace.
        if (!"decocraft".equals(namespace)) return;

        if (packType == PackType.CLIENT_RESOURCES) {
            // Each folder is matched whether the caller asks for it, a parent folder or a path
            // inside it.
            if ("lang".equals(path) || path.startsWith("lang/")) {
                emit(output, "lang/en_us.json", generateLangJson());
            }
            if ("blockstates".equals(path) || path.startsWith("blockstates/")) {
                // Both fillers share the filler blockstate
                emit(output, "blockstates/filler.json", FILLER_BLOCKSTATE);
                emit(output, "blockstates/roof_filler.json", FILLER_BLOCKSTATE);
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    emit(output, "blockstates/" + name + ".json", generateBlockstateJson(name));
                }
            }
            if ("models".equals(path) || "models/block".equals(path) || path.startsWith("models/block/")) {
                emit(output, "models/block/filler.json", FILLER_MODEL);
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    emit(output, "models/block/" + name + ".json", generateBlockModelJson(name));
                    // Liftable and mirrorable blocks: __l, __m and __m__l twins
                    // per model the unlifted blockstate references
                    if (liftable(name) || mirrorable(name)) {
                        // The unlifted blockstate is rebuilt to collect every model id it
                        // references. The LinkedHashSet removes duplicates, so eight water
                        // variants yield only x and x__w.
                        com.google.gson.JsonObject variants = com.google.gson.JsonParser
                            .parseString(generateUnliftedBlockstateJson(name))
                            .getAsJsonObject().getAsJsonObject("variants");
                        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
                        for (java.util.Map.Entry<String, com.google.gson.JsonElement> v : variants.entrySet()) {
                            ids.add(v.getValue().getAsJsonObject().get("model").getAsString());
                        }
                        for (String id : ids) {
                            // Dropping the namespace turns decocraft:block/x__w into block/x__w,
                            // which is emitted as models/block/x__w__l.json.
                            String modelPath = id.substring(id.indexOf(':') + 1);
                            if (liftable(name)) {
                                emit(output, "models/" + modelPath + "__l.json", generateBlockModelJson(name));
                            }
                            if (mirrorable(name)) {
                                emit(output, "models/" + modelPath + "__m.json", generateBlockModelJson(name));
                                if (liftable(name)) {
                                    emit(output, "models/" + modelPath + "__m__l.json", generateBlockModelJson(name));
                                }
                            }
                        }
                    }
                    // Water-perched blocks: one __w twin
                    JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(name);
                    if (entry != null && entry.above_water && DecoWaterBlock.hasWaterOffset(entry)) {
                        emit(output, "models/block/" + name
                            + "__w" + ".json", generateBlockModelJson(name));
                    }
                    // Toggling lamps: one __off twin next to the regular model
                    if (DecoLight.toggles(entry)) {
                        emit(output, "models/block/" + name
                            + "__off" + ".json", generateBlockModelJson(name));
                    }
                    // Connecting blocks need one model per shape their
                    // blockstate can reference.
                    if (ConnectRules.has(entry)) {
                        // Ruled blocks: one file per rule
                        for (int rule = 0; rule < ConnectRules.count(entry); rule++) {
                            emit(output, "models/block/" + name
                                + ConnectMask.modelSuffix(rule) + ".json", generateBlockModelJson(name));
                        }
                        continue;
                    }
                    if (ConnectShapes.has(entry)) {
                        // One file per shape code
                        for (int code : ConnectShapes.codes(entry)) {
                            emit(output, "models/block/" + name
                                + ConnectMask.modelSuffix(code) + ".json", generateBlockModelJson(name));
                        }
                        continue;
                    }
                    if (DecoConnectingBlock.isConnecting(entry)) {
                        int maskCount = DecoConnectingBlock.maskCount(entry);
                        for (int mask = 0; mask < maskCount; mask++) {
                            emit(output, "models/block/" + name
                                + ConnectMask.modelSuffix(mask) + ".json", generateBlockModelJson(name));
                        }
                    }
                }
                
                // Chain items reference their own block model
                for (String name : ChainTypeLoader.getChainItemNames()) {
                    if (isChainItem(name)) {
                        emit(output, "models/block/" + name + ".json", generateBlockModelJson(name));
                    }
                }

                // Names with a registered item model
                for (String name : ModuleBlocks.itemModelNames()) {
                    if (ModuleBlocks.itemModel(name) != null) {
                        emit(output, "models/block/" + name + ".json", generateBlockModelJson(name));
                    }
                }
            }
            if ("models".equals(path) || "models/item".equals(path) || path.startsWith("models/item/")) {
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    if (isRegisteredItem(name) || isHiddenWithItem(name)) {
                        emit(output, "models/item/" + name + ".json", generateItemModelJson(name));
                    }
                }
                // Items registered without a block
                emitStandaloneItems(output, "models/item/", true);
            }
        if ("items".equals(path) || path.startsWith("items/")) {
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    if (isRegisteredItem(name) || isHiddenWithItem(name)) {
                        emit(output, "items/" + name + ".json", generateItemJson(name));
                    }
                }
                emitStandaloneItems(output, "items/", false);
            }
        }

        if (packType == PackType.SERVER_DATA) {
            if ("tags".equals(path) || "tags/block".equals(path) || path.startsWith("tags/block/")) {
                emit(output, ROOFS_TAG, generateRoofsTagJson());
            }
            if ("loot_table".equals(path) || "loot_table/blocks".equals(path) || path.startsWith("loot_table/blocks/")) {
                for (String name : ModuleBlocks.DECOBLOCKS.keySet()) {
                    emit(output, "loot_table/blocks/" + name + ".json", generateLootTableJson(name));
                }
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        // Both resource sides expose only decocraft; any other pack type reports no namespaces.
        if (type == PackType.CLIENT_RESOURCES || type == PackType.SERVER_DATA) return Set.of("decocraft");
        return Set.of();
    }

    @Nullable
    @Override
    public <T> T getMetadataSection(MetadataSectionType<T> deserializer) throws IOException {
        // No metadata sections are offered. pack.mcmeta is reachable only as raw bytes through
        // getRootResource.
        return null;
    }

    @Override
    public PackLocationInfo location() {
        return locationInfo;
    }

    @Override
    public void close() {}

    @Nullable
    private static String extractName(String path, String prefix) {
        // Callers have already checked the prefix and the .json ending. A bare "blockstates/.json"
        // leaves an empty name, which becomes null.
        String name = path.substring(prefix.length(), path.length() - ".json".length());
        return name.isEmpty() ? null : name;
    }

    private static IoSupplier<InputStream> toSupplier(String json) {
        // The bytes are encoded once; each call to the supplier opens a fresh stream over them.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        return () -> new ByteArrayInputStream(bytes);
    }

    private static void emit(ResourceOutput output, String path, String json) {
        // Every listed path is placed in the decocraft namespace, matching the namespace filter in
        // getResource.
        Identifier id = Identifier.fromNamespaceAndPath("decocraft", path);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        output.accept(id, () -> new ByteArrayInputStream(bytes));
    }

    private static void emitStandaloneItems(ResourceOutput output, String prefix, boolean isModel) {
        // Walks every registered item in the decocraft namespace. Decoblock names are skipped
        // because the loops above already cover them.
        for (var id : net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet()) {
            if (!"decocraft".equals(id.getNamespace())) continue;
            String name = id.getPath();
            if (ModuleBlocks.DECOBLOCKS.containsKey(name)) continue;
            String json = isModel ? generateItemModelJson(name) : generateItemJson(name);
            emit(output, prefix + name + ".json", json);
        }
    }
}
