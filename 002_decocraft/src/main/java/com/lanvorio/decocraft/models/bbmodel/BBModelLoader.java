/*
 * Reads a Blockbench .bbmodel (JSON) with Gson into a BBModel. Elements become Element (cubes
 * and other types) or Locator; the outliner becomes a tree of OutlinerGroup, OutlinerCube and
 * Locator nodes with parent links. Groups are read either inline in the outliner (older files
 * and merged composites) or from the top-level groups[] that newer files reference from the
 * outliner by uuid. The effects animator becomes the sound and particle cue arrays. Data point
 * components that are not numbers are kept as expressions (value 0 until evaluated). Texture
 * names (without .png) are the slot names; the model has texture slots when it has more than one
 * texture. sourceHash is left at 0 for the caller. Holds no state, so one instance per thread is
 * safe.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;

public class BBModelLoader {

    /**
     * Elements go into uuidMap, and groups[] into a map, before the outliner is walked, because
     * outline resolves each string node through those two lookups. Malformed JSON, or a root that
     * is not an object, throws out of here. The stream is read but not closed.
     */
    public BBModel loadModel(InputStream in) {
        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        BBModel model = new BBModel();
        // A resolution object must carry both width and height; if either is missing, get returns
        // null and the call throws.
        if (root.get("resolution") instanceof JsonObject res) {
            model.resolution.width = res.get("width").getAsInt();
            model.resolution.height = res.get("height").getAsInt();
        }
        List<String> names = new ArrayList<>();
        for (JsonElement t : array(root, "textures")) {
            String name = string(t.getAsJsonObject(), "name", "");
            // Trims a lowercase .png suffix: "wood.png" becomes "wood", while "wood.PNG" stays
            // whole. A texture without a name still adds an empty slot, so each position keeps
            // matching the index a face's texture refers to.
            names.add(name.endsWith(".png") ? name.substring(0, name.length() - 4) : name);
        }
        model.slotNames = names.toArray(new String[0]);
        // With one texture this is false and faces need no slot; with two or more, a face's
        // texture index picks the name at that position.
        model.textureSlots = model.slotNames.length > 1;

        // With duplicates, later entries win in uuidMap and locators. In displaySlots a repeated
        // display_ name keeps its first position but takes the later locator.
        for (JsonElement e : array(root, "elements")) {
            BBModelParts.ElementBase element = element(e.getAsJsonObject());
            model.elements.add(element);
            model.uuidMap.put(element.uuid, element);
            if (element instanceof BBModelParts.Locator l) {
                model.locators.put(l.name, l);
                if (l.name.startsWith("display_")) model.displaySlots.put(l.name, l);
            }
        }
        // Keyed by each group's uuid; a group without a uuid lands under the null key.
        Map<UUID, JsonObject> groups = new HashMap<>();
        for (JsonElement g : array(root, "groups")) groups.put(uuid(g.getAsJsonObject()), g.getAsJsonObject());
        // The top level has no parent group, so its nodes get a null parent.
        outline(array(root, "outliner"), null, model.outliner, model, groups);

        // Two animations with the same name both stay in the list, but the map holds the later one
        // at the earlier one's position.
        for (JsonElement a : array(root, "animations")) {
            BBModelParts.Animation animation = animation(a.getAsJsonObject());
            model.animations.add(animation);
            model.animationPerName.put(animation.name, animation);
        }
        if (root.get("display") instanceof JsonObject display) {
            for (Map.Entry<String, JsonElement> d : display.entrySet()) {
                JsonObject o = d.getValue().getAsJsonObject();
                BBModelParts.DisplaySlot slot = new BBModelParts.DisplaySlot();
                // A pose missing rotation, translation or scale leaves that array null.
                slot.rotation = floats(o.get("rotation"));
                slot.translation = floats(o.get("translation"));
                slot.scale = floats(o.get("scale"));
                model.display.put(d.getKey(), slot);
            }
        }
        return model;
    }

    private static BBModelParts.ElementBase element(JsonObject o) {
        // An element without a type is read as a cube.
        String type = string(o, "type", "cube");
        BBModelParts.ElementBase base;
        if (type.equals("locator")) {
            BBModelParts.Locator locator = new BBModelParts.Locator();
            locator.position = vector(o.get("position"));
            base = locator;
        } else {
            BBModelParts.Element element = new BBModelParts.Element();
            if (type.equals("cube")) {
                element.from = vector(o.get("from"));
                element.to = vector(o.get("to"));
                if (o.has("inflate")) element.inflate = o.get("inflate").getAsFloat();
                if (o.has("shade")) element.shade = o.get("shade").getAsBoolean();
                // True only when all three axes run backwards: from (0,0,0) to (-1,-1,-1) gives
                // true, but reversing only x gives false. A cube needs from and to with three
                // numbers each, or vector returns null and this line throws.
                element.insideOut = element.to.x < element.from.x && element.to.y < element.from.y && element.to.z < element.from.z;
                element.faces = new EnumMap<>(Direction.class);
                JsonObject faces = o.getAsJsonObject("faces");
                // Only directions whose lowercase name holds an object get a face. A missing or
                // non-object entry leaves that side out of the map.
                for (Direction d : Direction.values()) {
                    if (faces != null && faces.get(d.getName()) instanceof JsonObject f) element.faces.put(d, face(f));
                }
            } else {
                // Any other type keeps only a position; from, to and faces stay at their defaults.
                element.position = vector(o.get("position"));
            }
            base = element;
        }
        // Set after the branch so locators, cubes and other types all get type, name, uuid, origin
        // and rotation the same way.
        base.type = type;
        fill(base, o);
        return base;
    }

    private static BBModelParts.Face face(JsonObject f) {
        BBModelParts.Face face = new BBModelParts.Face();
        float[] uv = floats(f.get("uv"));
        // The uv must have exactly four numbers (u1, v1, u2, v2); otherwise the face keeps its
        // default uv.
        if (uv != null && uv.length == 4) face.uv = new BBModelParts.UVCoordinate(uv[0], uv[1], uv[2], uv[3]);
        JsonElement texture = f.get("texture");
        // Only a numeric texture is taken; a null, string or missing texture leaves the face's
        // default index.
        if (texture != null && texture.isJsonPrimitive() && texture.getAsJsonPrimitive().isNumber()) face.texture = texture.getAsInt();
        return face;
    }

    /** Name, uuid, origin and rotation, shared by elements and groups. */
    private static void fill(BBModelParts.ElementBase base, JsonObject o) {
        base.name = string(o, "name", "");
        base.uuid = uuid(o);
        Vector3 origin = vector(o.get("origin"));
        // Absent values, or arrays shorter than three, keep the defaults, so groups and elements
        // without a pivot still have one.
        if (origin != null) base.origin = origin;
        Vector3 rotation = vector(o.get("rotation"));
        if (rotation != null) base.rotation = rotation;
    }

    /**
     * Builds the nodes of one outliner level. A string is the uuid of an element (a cube
     * reference, or the locator itself) or of a group in groups[]; an object is a group, its data
     * taken from groups[] when listed there and from the object otherwise.
     */
    private static void outline(JsonArray nodes, BBModelParts.OutlinerGroup parent, List<BBModelParts.OutlinerNode> into,
                                BBModel model, Map<UUID, JsonObject> groups) {
        for (JsonElement n : nodes) {
            JsonObject o = n.isJsonObject() ? n.getAsJsonObject() : null;
            // A string node must be a well-formed uuid, or UUID.fromString throws. An object node
            // without a uuid yields null here.
            UUID id = o != null ? uuid(o) : UUID.fromString(n.getAsString());
            // A null lookup fails the instanceof check. A referenced cube becomes an OutlinerCube
            // holding its uuid, while a locator node is the locator element itself; either way the
            // element learns its parent group.
            if (o == null && model.uuidMap.get(id) instanceof BBModelParts.ElementBase element) {
                element.parent = parent;
                into.add(element instanceof BBModelParts.Locator l ? l : new BBModelParts.OutlinerCube(id));
                continue;
            }
            // The groups[] entry wins over the inline object when both exist. A string that names
            // neither an element nor a listed group leaves data null and is skipped.
            JsonObject data = groups.getOrDefault(id, o);
            if (data == null) continue;
            BBModelParts.OutlinerGroup group = new BBModelParts.OutlinerGroup();
            group.type = "group";
            fill(group, data);
            group.parent = parent;
            into.add(group);
            // The group is added before its children are walked, so the flat list is in
            // depth-first pre-order.
            model.outlinerFlatList.add(group);
            model.uuidMap.put(group.uuid, group);
            // Children are read only from an object node; a group named by a bare uuid string gets
            // no children.
            if (o != null) outline(array(o, "children"), group, group.children, model, groups);
        }
    }

    private static BBModelParts.Animation animation(JsonObject a) {
        BBModelParts.Animation animation = new BBModelParts.Animation();
        animation.name = string(a, "name", "");
        // Null when absent; BBAnimationSampler then treats the animation as wrapping, since only
        // "hold" clamps.
        animation.loop = string(a, "loop", null);
        if (a.has("length")) animation.length = a.get("length").getAsFloat();
        if (!(a.get("animators") instanceof JsonObject animators)) return animation;
        for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
            JsonObject ao = entry.getValue().getAsJsonObject();
            // The effects animator goes only into the cue arrays and never into animators, so its
            // key need not be a uuid.
            if (entry.getKey().equals("effects") || "effect".equals(string(ao, "type", null))) {
                effects(animation, array(ao, "keyframes"));
                continue;
            }
            BBModelParts.Animator animator = new BBModelParts.Animator();
            for (JsonElement k : array(ao, "keyframes")) {
                JsonObject ko = k.getAsJsonObject();
                BBModelParts.Keyframe keyframe = new BBModelParts.Keyframe();
                // An unknown channel gives null. The keyframe is still kept if it has points, and
                // BBAnimationSampler drops it when it splits keyframes by channel.
                keyframe.channel = switch (string(ko, "channel", "")) {
                    case "position" -> BBModelParts.Channel.POSITION;
                    case "rotation" -> BBModelParts.Channel.ROTATION;
                    case "scale" -> BBModelParts.Channel.SCALE;
                    default -> null;
                };
                keyframe.time = ko.has("time") ? ko.get("time").getAsFloat() : 0f;
                for (JsonElement p : array(ko, "data_points")) {
                    BBModelParts.DataPoint point = new BBModelParts.DataPoint();
                    JsonObject po = p.getAsJsonObject();
                    point.x = component(po, "x", 0, point);
                    point.y = component(po, "y", 1, point);
                    point.z = component(po, "z", 2, point);
                    // Points that carry expressions are gathered on the animation so they can be
                    // evaluated later; until then their components read 0.
                    if (point.dynamic()) animation.dynamic.add(point);
                    keyframe.data_points.add(point);
                }
                // a keyframe without points has no value to give
                if (!keyframe.data_points.isEmpty()) animator.keyframes.add(keyframe);
            }
            // Every other animator key must parse as a uuid, or this throws
            // IllegalArgumentException.
            animation.animators.put(UUID.fromString(entry.getKey()), animator);
        }
        return animation;
    }

    /** Sound and particle cues from the effects animator. */
    private static void effects(BBModelParts.Animation animation, JsonArray keyframes) {
        // Parallel lists: entry i of each times list matches entry i of its names, and for
        // particles also its locators. Each data point adds one cue, so a keyframe with two sound
        // points gives two cues at the same time.
        List<Float> soundTimes = new ArrayList<>(), particleTimes = new ArrayList<>();
        List<String> soundNames = new ArrayList<>(), particleNames = new ArrayList<>(), particleLocators = new ArrayList<>();
        for (JsonElement k : keyframes) {
            JsonObject ko = k.getAsJsonObject();
            String channel = string(ko, "channel", "");
            float time = ko.has("time") ? ko.get("time").getAsFloat() : 0f;
            for (JsonElement p : array(ko, "data_points")) {
                JsonObject po = p.getAsJsonObject();
                if (channel.equals("sound")) {
                    soundTimes.add(time);
                    soundNames.add(string(po, "effect", ""));
                } else if (channel.equals("particle")) {
                    particleTimes.add(time);
                    particleNames.add(string(po, "effect", ""));
                    // Null when the point names no locator.
                    particleLocators.add(string(po, "locator", null));
                }
            }
        }
        // With no cues of a kind, that animation's arrays keep their defaults.
        if (!soundTimes.isEmpty()) {
            animation.soundTimes = toArray(soundTimes);
            animation.soundNames = soundNames.toArray(new String[0]);
        }
        if (!particleTimes.isEmpty()) {
            animation.particleTimes = toArray(particleTimes);
            animation.particleNames = particleNames.toArray(new String[0]);
            animation.particleLocators = particleLocators.toArray(new String[0]);
        }
    }

    /** A number, a numeric string, or (kept in expressions) an expression worth 0 until evaluated. */
    private static float component(JsonObject point, String key, int index, BBModelParts.DataPoint into) {
        JsonElement v = point.get(key);
        // A missing or null component counts as 0 and records no expression.
        if (v == null || v.isJsonNull()) return 0f;
        if (v.getAsJsonPrimitive().isNumber()) return v.getAsFloat();
        String text = v.getAsString().trim();
        // An empty or blank string also gives 0 with no expression.
        if (text.isEmpty()) return 0f;
        try {
            // "1.5" parses to 1.5, and Java also accepts forms such as "2f" or "1e3". Text that
            // fails to parse is stored at its axis index (x 0, y 1, z 2). The array is made on the
            // first failure, so the slots of axes that parsed stay null.
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            if (into.expressions == null) into.expressions = new String[3];
            into.expressions[index] = text;
            return 0f;
        }
    }

    private static float[] toArray(List<Float> list) {
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    private static JsonArray array(JsonObject o, String key) {
        // A missing or non-array key yields an empty array, so loops over absent sections simply
        // do nothing.
        return o.get(key) instanceof JsonArray a ? a : new JsonArray();
    }

    private static String string(JsonObject o, String key, String fallback) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? fallback : v.getAsString();
    }

    private static UUID uuid(JsonObject o) {
        String id = string(o, "uuid", null);
        // Null when the object has no uuid; a malformed one throws IllegalArgumentException.
        return id == null ? null : UUID.fromString(id);
    }

    private static float[] floats(JsonElement e) {
        if (!(e instanceof JsonArray a)) return null;
        float[] out = new float[a.size()];
        // Every entry must be numeric, or Gson throws while reading it.
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    private static Vector3 vector(JsonElement e) {
        float[] f = floats(e);
        // Entries past the third are ignored; fewer than three give null, so callers keep their
        // defaults.
        return f == null || f.length < 3 ? null : new Vector3(f[0], f[1], f[2]);
    }
}
