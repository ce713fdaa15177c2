/*
 * The pieces a loaded Blockbench model is made of: elements (cubes, locators, other types),
 * outliner groups and cube references, faces with their UVs, animation data and display poses.
 * Every piece is a plain mutable class with identity equality, because elements and models key
 * caches. BBModelLoader fills them; only Element.bakedTurn is written later (by the bakery).
 *
 * Choices the tree did not show, taken plainly:
 * - an element is inside-out (drawn as a room seen from inside) when its box is reversed on all
 *   three axes (to < from on x, y and z); its walls are inset by INSIDE_WALL_INSET blocks;
 * - a face's winding is turned outward (reversed) when the box is reversed on an odd number of
 *   axes, since such a box is a mirror image; inside-out elements are never turned.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;

public class BBModelParts {

    /** How far, in blocks, the walls of an inside-out element move inward. */
    public static final float INSIDE_WALL_INSET = 0.001f;

    /** Something the outliner tree holds: a group, a cube reference or a locator. */
    public interface OutlinerNode {
    }

    /** What every element and group has. Origin and rotation are never null. */
    public static class ElementBase {
        public String name;
        public String type;
        public UUID uuid;
        /** Pivot in model pixels. */
        public Vector3 origin = new Vector3();
        /** Euler degrees, applied x, then y, then z, about the origin. */
        public Vector3 rotation = new Vector3();
        /** Enclosing group; null at the top level. */
        public OutlinerGroup parent;
    }

    /** A Blockbench element other than a locator; only "cube" elements carry from/to and faces. */
    public static class Element extends ElementBase {
        public Map<Direction, Face> faces;
        public Vector3 from, to;
        public float inflate;
        public boolean shade = true;
        public boolean insideOut;
        /** Point of non-cube elements (null objects); null for cubes. */
        public Vector3 position;
        /** The bakery's cache of the full turn; the loader leaves it null. */
        public float[] bakedTurn;

        /** Moves the walls of an inside-out element inward; {x0,y0,z0,x1,y1,z1} in blocks. */
        public void insetInsideWall(float[] box) {
            if (!insideOut) return;
            for (int i = 0; i < 3; i++) {
                float toward = Math.signum(box[i + 3] - box[i]) * INSIDE_WALL_INSET;
                box[i] += toward;
                box[i + 3] -= toward;
            }
        }

        /** True when the faces must be wound the other way to face out of a mirrored box. */
        public boolean turnedOutward() {
            if (insideOut || from == null || to == null) return false;
            int reversed = (to.x < from.x ? 1 : 0) + (to.y < from.y ? 1 : 0) + (to.z < from.z ? 1 : 0);
            return (reversed & 1) == 1;
        }
    }

    public static class Locator extends ElementBase implements OutlinerNode {
        /** Position in model pixels. */
        public Vector3 position;
    }

    public static class OutlinerGroup extends ElementBase implements OutlinerNode {
        /** Child groups, cube references and the locators themselves. */
        public List<OutlinerNode> children = new ArrayList<>();
    }

    /** A reference from the outliner to an element in the model's uuidMap. */
    public static class OutlinerCube implements OutlinerNode {
        public UUID uuid;

        public OutlinerCube(UUID uuid) {
            this.uuid = uuid;
        }
    }

    public static class Face {
        /** Null when the face has no uv (it is not drawn). */
        public UVCoordinate uv;
        /** Texture index; -1 when the face has no texture (never drawn). */
        public int texture = -1;
    }

    /** A face's UV rectangle in texture pixels at the model's resolution; may run backwards. */
    public static class UVCoordinate {
        public float u0, v0, u1, v1;

        public UVCoordinate(float u0, float v0, float u1, float v1) {
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
        }
    }

    public static class Resolution {
        public int width = 16, height = 16;
    }

    public enum Channel { POSITION, ROTATION, SCALE }

    public static class Animation {
        public String name;
        /** "loop" (or null) wraps, "hold" clamps at the end, anything else ("once") ends. */
        public String loop;
        /** Seconds. */
        public float length;
        /** Group uuid to animator; the effects animator is not in here. */
        public Map<UUID, Animator> animators = new LinkedHashMap<>();
        /** Sound cues (parallel arrays), null when there are none. */
        public float[] soundTimes;
        public String[] soundNames;
        /** Particle cues (parallel arrays; the locator by name), null when there are none. */
        public float[] particleTimes;
        public String[] particleNames;
        public String[] particleLocators;
        /** The data points holding expressions; empty for a purely numeric animation. */
        public List<DataPoint> dynamic = new ArrayList<>();
    }

    public static class Animator {
        public List<Keyframe> keyframes = new ArrayList<>();
    }

    public static class Keyframe {
        /** Null for channels other than position, rotation and scale. */
        public Channel channel;
        /** Seconds. */
        public float time;
        /** One point, or two for a step (arriving, leaving). */
        public List<DataPoint> data_points = new ArrayList<>();
    }

    /** Raw Blockbench values: degrees, pixels or factors. */
    public static class DataPoint {
        public float x, y, z;
        /** The x, y, z source text of components that are expressions (null entries are numbers). */
        public String[] expressions;

        public boolean dynamic() {
            return expressions != null;
        }
    }

    /** The value used when interpolating out of a keyframe: its last point. */
    public static DataPoint leaving(Keyframe k) {
        return k.data_points.get(k.data_points.size() - 1);
    }

    /** The value used when interpolating into a keyframe: its first point. */
    public static DataPoint arriving(Keyframe k) {
        return k.data_points.get(0);
    }

    /** One Blockbench display pose; each array has 3 values or is null. */
    public static class DisplaySlot {
        public float[] rotation, translation, scale;
    }

    /** Where a block particle emitter sits: a locator's position in pixels. */
    public static class ParticleAnchor {
        public final String name;
        public final Vector3 origin;
        public final UUID uuid;

        public ParticleAnchor(String name, Vector3 position, UUID uuid) {
            this.name = name;
            this.origin = position;
            this.uuid = uuid;
        }
    }
}
