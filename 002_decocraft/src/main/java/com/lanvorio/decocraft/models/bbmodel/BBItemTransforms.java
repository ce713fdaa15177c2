/*
 * Measures a Blockbench model's visible corners in item space and turns the measured box into a
 * full set of item display transforms. fit caches by key, and on a miss measure gathers corners
 * through BlockbenchBakery, derives the box, centre, largest side and grip point, then calls
 * fitted once per view, with guiFit and toolYaw shaping the GUI view. offGridYaw supplies the
 * leftover group yaw: it is undone before measuring and put back in every fitted rotation, so all
 * views share it. Display slots named by the model then override through posed.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Derives an item's {@link ItemTransforms} from the model itself.
 * <p>
 * Each view is fitted to the model's measured bounds: scaled to a size the view allows, posed
 * around the grip (the {@code grip_node} locator, or a point on the bounds) or the centre, and
 * written out as rotation, translation and scale. Display slots the model names replace the
 * fitted view for that slot. Results are cached per model, scale, connect mask and tool flag.
 */
@Environment(EnvType.CLIENT)
public final class BBItemTransforms {

    /** Largest zoom for the head, ground and fixed views. */
    private static final float MAX_ZOOM_DISPLAY = 3.0f;

    /** GUI view angles: flat models turn to {@link #GUI_RY_FLAT}, everything else to {@link #GUI_RY}. */
    private static final float GUI_RX = 30.0f;

    private static final float GUI_RY = 225.0f;

    private static final float GUI_RY_FLAT = 135.0f;

    /** The share of the GUI slot the model's projected bounds fill. */
    private static final float GUI_FILL = 0.9f;

    /** Largest scale of the GUI view. */
    private static final float MAX_SCALE_GUI = 10.0f;

    /** Largest zoom for the in-hand views, before {@link #HAND_SIZE} is applied. */
    private static final float MAX_ZOOM_HAND = 1.5f;

    /** Size factor for the in-hand views. */
    private static final float HAND_SIZE = 1.5f;

    /** Height fraction the hand settles at for tall models without a grip node. */
    private static final float LOW_GRIP = 0.3f;

    /** Aspect at and beyond which the grip sits at {@link #LOW_GRIP}. */
    private static final float TALL_ASPECT = 3.0f;

    private static final float HAND_TURN = 0f;

    private BBItemTransforms() {}

    /** Cache key: resolved model, scale, connect mask and tool flag. */
    private record FitKey(BBModel model, float scale, int connectMask, boolean tool) {
    }

    /**
     * Shared across threads; computeIfAbsent runs measure at most once per key while the entry is
     * present, and nothing in this class removes entries.
     */
    private static final Map<FitKey, ItemTransforms> FITS = new ConcurrentHashMap<>();

    /**
     * Same as passing tool = false, so the GUI view uses the fixed GUI_RX and GUI_RY angles
     * instead of toolYaw.
     */
    public static ItemTransforms fit(BBModel bbModel, float scale, int connectMask) {
        return fit(bbModel, scale, connectMask, false);
    }

    /**
     * The float scale is part of the key, so two scales that differ by any amount are cached as
     * separate entries.
     */
    public static ItemTransforms fit(BBModel bbModel, float scale, int connectMask, boolean tool) {
        return FITS.computeIfAbsent(
                new FitKey(bbModel, scale, connectMask, tool),
                k -> measure(bbModel, scale, connectMask, tool));
    }

    private static ItemTransforms measure(BBModel bbModel, float scale, int connectMask,
                                          boolean tool) {
        // The root_node locator, matched by lower-casing the name, offsets both the element
        // corners and the grip node; it stays null when no locator has that name.
        BBModelParts.Locator rootNode = null;
        for (var el : bbModel.elements) if (el instanceof BBModelParts.Locator l && Objects.equals(l.name.toLowerCase(), "root_node")) { rootNode = l; break; }
        // A setting at the requested scale, used here only to collect corners.
        var setting = new BlockbenchLoader.BlockbenchSetting(
                Identifier.fromNamespaceAndPath("decocraft", "item_bounds"), scale, false, "");
        // turn the off-grid yaw back so the model is measured square to item space
        var offGrid = new Quaternionf().rotationY((float) Math.toRadians(-offGridYaw(bbModel)));
        // The yaw is undone about the block centre (0.5, 0.5, 0.5) rather than the origin, so the
        // turned model stays around the same unit cell.
        var heading = new Matrix4f().translation(0.5f, 0.5f, 0.5f)
                .rotate(offGrid).translate(-0.5f, -0.5f, -0.5f);
        var bakery = new BlockbenchBakery();
        var corners = new ArrayList<Vector3f>();
        // Only elements that have faces and are visible under the connect mask add corners, so
        // hidden connection pieces do not widen the bounds.
        for (var el : bbModel.elements)
            if (el instanceof BBModelParts.Element e && e.faces != null
                    && BBConnectCondition.visible(e, connectMask))
                bakery.addElementCorners(e, setting, rootNode, heading, corners);
        // With no visible corners there is nothing to fit; the empty transforms are returned and
        // cached for this key.
        if (corners.isEmpty()) return ItemTransforms.NO_TRANSFORMS;

        // min starts at the largest float and max at its negative, so the first corner sets both.
        var min = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        var max = new float[] {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (var c : corners) {
            min[0] = Math.min(min[0], c.x); max[0] = Math.max(max[0], c.x);
            min[1] = Math.min(min[1], c.y); max[1] = Math.max(max[1], c.y);
            min[2] = Math.min(min[2], c.z); max[2] = Math.max(max[2], c.z);
        }
        var centre = new Vector3f((min[0] + max[0]) / 2f, (min[1] + max[1]) / 2f, (min[2] + max[2]) / 2f);
        // extent is the longest side of the box, and every view scale below derives from it; a box
        // 0.5 wide, 2 tall and 0.25 deep gives extent 2.
        var extent = Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
        // A box with no size would make 1 / extent blow up, so such models get the empty
        // transforms.
        if (extent < 1e-4f) return ItemTransforms.NO_TRANSFORMS;

        // Zooms so the longest side spans one block, capped at 3: extent 2 gives 0.5, while extent
        // 0.2 gives 5, capped to 3.
        var displayZoom = Math.min(1f / extent, MAX_ZOOM_DISPLAY);
        // The same fit, capped at 1.5 and then multiplied by 1.5, so hand views reach at most
        // 2.25; extent 2 gives 0.5 × 1.5 = 0.75.
        var scaleFirstperson = Math.min(1f / extent, MAX_ZOOM_HAND) * HAND_SIZE;
        // grip at the authored grip node, else on the bounds' vertical centre line
        var grip = gripNode(bbModel, scale, rootNode, heading);
        // Example: with y from 0 to 2 and a footprint of 0.5 the aspect is 4, gripHeight returns
        // 0.3, and the grip sits at y = 0.6 on the centre line.
        if (grip == null)
            grip = new Vector3f(centre.x,
                    min[1] + (max[1] - min[1]) * gripHeight(min, max), centre.z);
        // Third-person hands are tilted 75° about x, raised 2.5 pixels, at 0.375 of the hand
        // scale; the left hand is the mirrored copy.
        var right = fitted(grip, false,  75, 0, 0, 0,  2.5f, 0, 0.375f * scaleFirstperson, offGrid);
        var left  = fitted(grip, true,   75, 0, 0, 0,  2.5f, 0, 0.375f * scaleFirstperson, offGrid);
        // a model thin in z counts as flat
        var flat = max[2] - min[2] < 0.1f * extent;
        // Only flat models get a 180° yaw in the first-person views.
        var heading180 = flat ? 180 : 0;
        var rightFP = fitted(grip, false,   0, heading180, 0, 0,  0, 0, 0.4f * scaleFirstperson, offGrid);
        var leftFP  = fitted(grip, true,    0, heading180, 0, 0,  0, 0, 0.4f * scaleFirstperson, offGrid);
        // Head, ground and fixed pivot on the box centre rather than the grip and use the display
        // zoom; ground is raised 3 pixels at a quarter of it, and fixed uses half.
        var head    = fitted(centre, false,  0,   0, 0, 0,  0,   0, displayZoom, offGrid);
        // tools get a side-on GUI view along their long axis
        var gui = tool ? guiFit(corners, offGrid, 90, toolYaw(corners))
                : guiFit(corners, offGrid, GUI_RX, flat ? GUI_RY_FLAT : GUI_RY);
        var ground  = fitted(centre, false,  0,   0, 0, 0,  3,   0, 0.25f * displayZoom, offGrid);
        var fixed     = fitted(centre, false,  0,   0, 0, 0,  0,   0, 0.5f * displayZoom, offGrid);

        // display slots named by the model replace the fitted views; absent slots keep them
        Map<String, BBModelParts.DisplaySlot> displayPoses = bbModel.display;
        // Without a display map the fixed view also fills the on-shelf slot, which is the last
        // argument.
        if (displayPoses == null || displayPoses.isEmpty())
            return new ItemTransforms(left, right, leftFP, rightFP, head,
                    gui, ground, fixed, fixed);

        // a left hand without its own slot follows the posed right hand when that one is named
        var thirdR = posed(displayPoses, "thirdperson_righthand", right);
        var firstR = posed(displayPoses, "firstperson_righthand", rightFP);
        // on_shelf falls back to the posed fixed slot, so a model that names only fixed also gets
        // that pose on the shelf.
        return new ItemTransforms(
                posed(displayPoses, "thirdperson_lefthand", displayPoses.containsKey("thirdperson_righthand") ? thirdR : left),
                thirdR,
                posed(displayPoses, "firstperson_lefthand", displayPoses.containsKey("firstperson_righthand") ? firstR : leftFP),
                firstR,
                posed(displayPoses, "head", head),
                posed(displayPoses, "gui", gui),
                posed(displayPoses, "ground", ground),
                posed(displayPoses, "fixed", fixed),
                posed(displayPoses, "on_shelf", posed(displayPoses, "fixed", fixed)));
    }

    /** The y-rotation shared by the top-level groups of all visible elements, less its nearest
        multiple of 90°. 0 when an element has no group, a group turns about x or z, or the groups
        disagree. */
    private static float offGridYaw(BBModel bbModel) {
        // authored stays null until the first element with faces; that element's outermost group y
        // rotation becomes the value every later one must match.
        Float authored = null;
        for (var element : bbModel.elements) {
            if (!(element instanceof BBModelParts.Element part) || part.faces == null)
                continue;
            var top = part.parent;
            if (top == null) return 0f;
            while (top.parent != null) top = top.parent;
            if (top.rotation == null || top.rotation.x != 0f || top.rotation.z != 0f)
                return 0f;
            if (authored == null) authored = top.rotation.y;
            else if (authored != top.rotation.y) return 0f;
        }
        // No element with faces means there is no yaw to undo.
        if (authored == null) return 0f;
        // Example: 100° snaps to 90° and leaves 10°; 260° rounds to 270° and leaves −10°, so the
        // result always lies within ±45°.
        var snapped = Math.round(authored / 90f) * 90f;
        return authored - snapped;
    }

    /** The model's own display pose for the slot, or the fitted base where none is given.
        Translation is given in pixels, converted to blocks and clamped to ±5; rotation and scale
        are used as authored. */
    private static ItemTransform posed(Map<String, BBModelParts.DisplaySlot> display,
                                       String slot, ItemTransform base) {
        var pose = display.get(slot);
        if (pose == null) return base;
        var rotation = vector(pose.rotation, 0);
        // Pixels to blocks: 16 pixels becomes 1 block, and 120 pixels becomes 7.5, which the clamp
        // below cuts to 5.
        var translation = vector(pose.translation, 0).div(16);
        translation.set(
                Math.clamp(translation.x, -5, 5),
                Math.clamp(translation.y, -5, 5),
                Math.clamp(translation.z, -5, 5));
        var scale = vector(pose.scale, 1);
        return new ItemTransform(rotation, translation, scale);
    }

    /**
     * A missing array or one of the wrong length falls back to the default on all three axes: 0
     * for rotation and translation, 1 for scale.
     */
    private static Vector3f vector(float[] v, float dflt) {
        return v != null && v.length == 3 ? new Vector3f(v[0], v[1], v[2]) : new Vector3f(dflt, dflt, dflt);
    }

    /** The model's {@code grip_node} locator in item space, taken relative to its root_node.
        Null when no locator has that name. */
    private static @Nullable Vector3f gripNode(BBModel bbModel, float scale,
                                              BBModelParts.Locator rootNode,
                                              Matrix4f itemSpace) {
        for (var el : bbModel.elements) {
            if (el instanceof BBModelParts.Locator l && "grip_node".equalsIgnoreCase(l.name)) {
                Vec3 p = BBNodes.position(l, scale);
                // Adds half a block on x and z but not y, putting the locator in the same frame as
                // the measured corners.
                var v = new Vector3f((float) p.x + 0.5f, (float) p.y, (float) p.z + 0.5f);
                // The root_node position is in pixels, hence the division by 16, and it is
                // subtracted so the grip is taken relative to it.
                if (rootNode != null && rootNode.position != null)
                    v.sub(rootNode.position.x / 16f, rootNode.position.y / 16f,
                            rootNode.position.z / 16f);
                // Applies the same off-grid undo as the corners, so the grip lands in the measured
                // frame.
                return itemSpace.transformPosition(v);
            }
        }
        return null;
    }

    /** Where on the shape's height the hand settles: a straight ramp from halfway (aspect 1 and
        below) down to {@link #LOW_GRIP} (at {@link #TALL_ASPECT} and beyond), the aspect being
        height over the wider footprint side. */
    private static float gripHeight(float[] min, float[] max) {
        float footprint = Math.max(max[0] - min[0], max[2] - min[2]);
        // A footprint of almost zero counts as fully tall, which places the grip at LOW_GRIP.
        float aspect = footprint > 1e-4f ? (max[1] - min[1]) / footprint : TALL_ASPECT;
        float t = Math.clamp((aspect - 1f) / (TALL_ASPECT - 1f), 0f, 1f);
        // Example: aspect 2 gives t = 0.5 and a height of 0.5 − 0.2 × 0.5 = 0.4; aspect 0.5 clamps
        // t to 0 and gives 0.5.
        return 0.5f + (LOW_GRIP - 0.5f) * t;
    }

    /** The GUI pose at the given angles, centred on the model's projected bounds and scaled so
        they fill {@link #GUI_FILL} of the slot. */
    private static ItemTransform guiFit(List<Vector3f> corners, Quaternionf handBase,
                                        float rx, float ry) {
        var vr = new Quaternionf().rotationXYZ((float) Math.toRadians(rx),
                (float) Math.toRadians(ry), 0);
        var smin = new Vector3f(Float.MAX_VALUE);
        var smax = new Vector3f(-Float.MAX_VALUE);
        for (var c : corners) {
            // Corners are centred on the block and turned by the view, so their x and y become
            // screen axes.
            var g = new Vector3f(c).sub(0.5f, 0.5f, 0.5f).rotate(vr);
            smin.min(g);
            smax.max(g);
        }
        // Only the screen width and height decide the fit; depth is ignored.
        var span = Math.max(smax.x - smin.x, smax.y - smin.y);
        // Example: a span of 0.45 gives 0.9 / 0.45 = 2, while a span of 0.05 would give 18 and is
        // capped at 10.
        var scale = span > 1e-4f ? Math.min(GUI_FILL / span, MAX_SCALE_GUI) : 1f;
        // The screen-space box centre is turned back into item space and shifted to block
        // coordinates, so fitted pivots on it and the projected box lands centred in the slot.
        var centre = new Vector3f(smin).add(smax).mul(0.5f).rotate(new Quaternionf(vr).conjugate())
                .add(0.5f, 0.5f, 0.5f);
        return fitted(centre, false, rx, ry, 0, 0,  0,   0, scale, handBase);
    }

    /** The GUI yaw that turns the footprint's principal axis 45° off the screen's horizontal. */
    private static float toolYaw(List<Vector3f> corners) {
        double mx = 0, mz = 0;
        for (var p : corners) { mx += p.x; mz += p.z; }
        // corners is never empty here, because measure has already returned on an empty list.
        mx /= corners.size(); mz /= corners.size();
        double sxx = 0, szz = 0, sxz = 0;
        for (var p : corners) {
            double x = p.x - mx, z = p.z - mz;
            sxx += x * x; szz += z * z; sxz += x * z;
        }
        // Half the atan2 of 2·sxz over sxx − szz is the direction of greatest spread in the x/z
        // covariance of the corners.
        double theta = 0.5 * Math.atan2(2 * sxz, sxx - szz); // principal axis, ±
        double dx = Math.cos(theta), dz = Math.sin(theta);
        // pick one of the axis' two directions consistently
        if (dz > 0 || (Math.abs(dz) < 1e-6 && dx < 0)) { dx = -dx; dz = -dz; }
        // the axis' angle on screen
        double onScreen = Math.toDegrees(Math.atan2(-dz, dx));
        // Example: a footprint long along x has sxz = 0 and sxx > szz, which gives theta 0,
        // onScreen 0 and a yaw of 45°.
        return (float) (45f - onScreen);
    }


    /**
     * One view's transform: rotate and scale about the pivot so it lands at the template
     * translation (in pixels), then apply the off-grid turn. The left hand mirrors the x
     * translation and the y/z rotations.
     */
    private static ItemTransform fitted(Vector3f centre, boolean leftHand, float rx, float ry, float rz,
                                        float tx, float ty, float tz, float scale, Quaternionf handTurn) {
        // mY is −1 for the left hand; it negates the y and z view angles and the x template
        // offset, and is applied again to the stored x and the output y and z angles.
        float mY = leftHand ? -1 : 1;
        var view = new Quaternionf().rotationXYZ((float) Math.toRadians(rx),
                (float) Math.toRadians(ry * mY), (float) Math.toRadians(rz * mY));
        // where the pivot ends up after scaling and rotating about the item centre
        Vector3f translation = new Vector3f(centre).sub(0.5f, 0.5f, 0.5f).mul(scale).rotate(view);
        // stored is the template offset in blocks minus where the pivot lands. Example: pivot
        // (0.5, 1, 0.5), scale 0.5 and no rotation lands at (0, 0.25, 0), so the y translation is
        // ty/16 − 0.25.
        var stored = new Vector3f(tx * mY / 16, ty / 16, tz / 16).sub(translation);
        // The off-grid turn is composed after the view, and the combined rotation is read back as
        // XYZ Euler angles and converted to degrees.
        var template = new Quaternionf(view).mul(handTurn);
        var euler = template.getEulerAnglesXYZ(new Vector3f());
        return new ItemTransform(
                new Vector3f((float) Math.toDegrees(euler.x), (float) Math.toDegrees(euler.y) * mY, (float) Math.toDegrees(euler.z) * mY),
                new Vector3f(stored.x * mY, stored.y, stored.z),
                new Vector3f(scale, scale, scale));
    }
}
