/*
 * Works out, per block model, which faces of its plain axis-aligned cubes can be dropped because
 * an opaque cube in the same moving frame covers them. It also finds which coplanar faces need an
 * outward nudge so they do not fight on one plane. Masks are computed once per model and sprite
 * key, and pushes once per model, and both are cached. Masks come from collecting eligible cubes,
 * pooling the solid faces of identical boxes, then testing each textured face against every opaque
 * cube. Pushes come from baking each textured face's quad, grouping faces by plane key, and giving
 * each overlapping face the lowest free layer, whose offset is layers times a fixed step.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * Finds the faces of a block model that are always fully hidden behind another of its own cubes,
 * so they can be dropped, and the small outward offsets that keep coplanar faces apart.
 */
@Environment(EnvType.CLIENT)
public final class BBHiddenFaces {
  private BBHiddenFaces() {
  }

  /**
   * The bit for one {@link Direction} in a face mask from {@link #masks}. Built on the enum's
   * {@link Direction#ordinal ordinal} (DOWN, UP, NORTH, SOUTH, WEST, EAST).
   */
  public static int bit(Direction direction) {
    // Example: NORTH has ordinal 2, so its bit is 4; all six bits together make ALL_FACES.
    return 1 << direction.ordinal();
  }

  /**
   * Tolerance for the straddle and span comparisons in covered, in model units.
   */
  private static final float EPS = 0.001F;

  // Per model, then per atlas sprite name (plus parts key) within that model.
  private static final Map<BBModel, Map<String, Map<BBModelParts.Element, Integer>>> CACHE =
      new ConcurrentHashMap<>();

  /**
   * The element to face mask map for a model, using one {@code sprite} for every face. A face in
   * its mask is fully hidden and is dropped. {@code transparentEntry} skips the model entirely.
   */
  public static Map<BBModelParts.Element, Integer> masks(BBModel model, TextureAtlasSprite sprite, boolean transparentEntry) {
    if (model == null || sprite == null || transparentEntry || model.elements == null) return Collections.emptyMap();
    Map<String, Map<BBModelParts.Element, Integer>> bySprite = CACHE.computeIfAbsent(model, k -> new ConcurrentHashMap<>());
    // The sprite's name alone is the cache key, and the lambda returns the same sprite for every
    // element and face, so solidity is judged against that one texture.
    return bySprite.computeIfAbsent(sprite.contents().name().toString(), s -> compute(model, (el, key) -> sprite));
  }

  /**
   * The same, resolving the sprite per face through {@code sprites}. {@code partsKey} and the base
   * sprite key the cache. {@code transparentEntry} skips it.
   */
  public static Map<BBModelParts.Element, Integer> masks(BBModel model, TextureAtlasSprite base, MaterialParts.FaceSprites sprites, String partsKey, boolean transparentEntry) {
    // With no per-face sprites this falls back to the single-sprite path, which is keyed by the
    // base name only, without partsKey.
    if (sprites == null) return masks(model, base, transparentEntry);
    if (model == null || base == null || transparentEntry || model.elements == null) return Collections.emptyMap();
    Map<String, Map<BBModelParts.Element, Integer>> bySprite = CACHE.computeIfAbsent(model, k -> new ConcurrentHashMap<>());
    // Appending partsKey to the base name keeps per-face results apart from single-sprite results
    // for the same base sprite.
    return bySprite.computeIfAbsent(String.valueOf(base.contents().name()) + partsKey, s -> compute(model, sprites));
  }

  /**
   * One axis-aligned cube: its element, box, frame, and whether it is opaque. {@code opaque} is true
   * only when the cubes sharing its box and frame together have all six faces solid.
   */
  private record Cube(BBModelParts.Element element, float[] min, float[] max, List<UUID> frame, boolean opaque) {
  }

  /**
   * The hidden faces as an element to face bitmask. A face is hidden when one opaque cube in the
   * same frame covers its full area on the face's plane.
   */
  private static Map<BBModelParts.Element, Integer> compute(BBModel model, MaterialParts.FaceSprites sprites) {
    // The animated set decides which parent groups form a cube's frame below.
    Set<UUID> animated = animatedGroups(model);
    // Collect each unrotated, uninflated cube, then judge its faces only against opaque cubes in the
    // same frame, so a cube only hides faces of cubes that move together with it.
    List<Cube> cubes = new ArrayList<>();
    // Each tuple holds element, min, max, frame and solid-face bits, in that order; boxKey and the
    // Cube build rely on those slots.
    List<Object[]> boxes = new ArrayList<>();
    for (BBModelParts.ElementBase eb : model.elements) {
      // Inflated, rotated or inside-out elements are never collected, so they neither hide faces
      // nor have faces hidden, because covered only compares plain boxes.
      if (!(eb instanceof BBModelParts.Element e) || e.faces == null || e.from == null || e.to == null
          || e.inflate != 0 || (e.rotation != null && (e.rotation.x != 0 || e.rotation.y != 0 || e.rotation.z != 0))
          || e.insideOut) continue;
      // Normalising gives true bounds for mirrored cubes: from.x 8 and to.x 4 give min 4 and max
      // 8.
      float[] min = {Math.min(e.from.x, e.to.x), Math.min(e.from.y, e.to.y), Math.min(e.from.z, e.to.z)};
      float[] max = {Math.max(e.from.x, e.to.x), Math.max(e.from.y, e.to.y), Math.max(e.from.z, e.to.z)};
      boxes.add(new Object[]{e, min, max, frame(e, animated), solidFaces(e, model, sprites)});
    }
    // Cubes sharing the same box and frame pool their solid faces: the opaque flag is the union over
    // them, while cubes with a different box or frame do not merge.
    Map<String, Integer> twinFaces = new HashMap<>();
    // Twins pool their bits with OR. For example, 0b000111 from one cube and 0b111000 from its
    // twin give 0b111111.
    for (Object[] b : boxes) twinFaces.merge(boxKey(b), (Integer) b[4], (x, y) -> x | y);
    for (Object[] b : boxes) {
      @SuppressWarnings("unchecked") List<UUID> frame = (List<UUID>) b[3];
      // A cube counts as opaque only when the pooled bits reach all six faces, so a cube with a
      // see-through face never hides anything.
      cubes.add(new Cube((BBModelParts.Element) b[0], (float[]) b[1], (float[]) b[2], frame, twinFaces.get(boxKey(b)) == ALL_FACES));
    }

    Map<BBModelParts.Element, Integer> masks = new HashMap<>();
    for (Cube a : cubes) {
      int mask = 0;
      for (Direction d : Direction.values()) {
        BBModelParts.Face face = a.element().faces.get(d);
        // A face without UVs is not drawn, so it is never marked hidden.
        if (face == null || face.uv == null) continue;
        // A cube with to < from on this axis is mirrored, so the face sits on the opposite side.
        boolean flipped = switch (d.getAxis()) {
          case Y -> a.element().to.y < a.element().from.y;
          case Z -> a.element().to.z < a.element().from.z;
          case X -> a.element().to.x < a.element().from.x;
        };
        // The plane is taken on the mirrored side when flipped, but the bit recorded is still that
        // of the face's own key d.
        if (covered(a, flipped ? d.getOpposite() : d, cubes)) mask |= bit(d);
      }
      // Elements with no hidden face are left out of the map entirely.
      if (mask != 0) masks.put(a.element(), mask);
    }
    return masks;
  }

  /** Whether an opaque cube in the same frame covers this face's full area on its plane. */
  private static boolean covered(Cube a, Direction d, List<Cube> cubes) {
    // Axis ordinals X, Y, Z are 0, 1, 2, matching the min and max array slots.
    int axis = d.getAxis().ordinal();
    boolean positive = d.getAxisDirection() == Direction.AxisDirection.POSITIVE;
    float plane = positive ? a.max()[axis] : a.min()[axis];
    for (Cube b : cubes) {
      // Skip the cube itself, non-opaque cubes, cubes in another frame and mutually exclusive cubes.
      if (b == a || !b.opaque() || !b.frame().equals(a.frame())
          || BBConnectCondition.exclusive(a.element(), b.element())) continue;
      // The other cube must reach the plane and extend past it outward by more than EPS. Example:
      // for an UP face at y 8, b needs min at most 8.001 and max above 8.001, so a cube sitting on
      // top counts but a flat one ending at 8 does not.
      if (!(positive ? b.min()[axis] <= plane + EPS && b.max()[axis] > plane + EPS
                     : b.max()[axis] >= plane - EPS && b.min()[axis] < plane - EPS)) continue;
      boolean covers = true;
      for (int other = 0; other < 3; other++) {
        if (other == axis) continue;
        // On both remaining axes b must span a's full extent, give or take EPS; any shortfall
        // leaves part of the face visible.
        if (b.min()[other] > a.min()[other] + EPS || b.max()[other] < a.max()[other] - EPS) {
          covers = false;
          break;
        }
      }
      if (covers) return true;
    }
    return false;
  }

  /** Outward offset per push level for overlapping coplanar faces. */
  private static final float PUSH_STEP = 0.0078125F;
  /** Outward offset for a face whose cube has zero depth along the face's axis. */
  private static final float TWIN_PUSH = 0.0078125F;
  /** Faces within this distance sit on one plane. */
  private static final float PLANE_EPS = 0.0002F;
  /** Two projected face quads must overlap by more than this to count as overlapping. */
  private static final float OVERLAP_EPS = 0.001F;

  /** Mask with all six face bits set. */
  private static final int ALL_FACES = 0b111111;

  /**
   * Results are kept per model; an empty map is stored when nothing needs pushing.
   */
  private static final Map<BBModel, Map<BBModelParts.Element, float[]>> PUSH_CACHE = new ConcurrentHashMap<>();

  /** element to 6 bake-offsets (one per {@link Direction#ordinal}), empty when nothing is pushed. */
  public static Map<BBModelParts.Element, float[]> pushes(BBModel model) {
    return (model == null || model.elements == null) ? Collections.emptyMap()
        : PUSH_CACHE.computeIfAbsent(model, BBHiddenFaces::computePushes);
  }

  /** The push for one face (0 when not pushed). */
  public static float push(Map<BBModelParts.Element, float[]> pushes, BBModelParts.Element element, Direction direction) {
    float[] p = pushes.get(element);
    // Elements with no pushed face are absent, which reads as zero for all six directions.
    return p == null ? 0F : p[direction.ordinal()];
  }

  /** One coplanar-candidate face: its element, direction, baked rectangle,
   *  unit normal, the plane key (normal . corner0), and its animated-group chain. */
  private record PlaneFace(BBModelParts.Element element, Direction direction, float[][] corners,
                           float[] normal, float plane, List<UUID> chain) {
  }

  private static Map<BBModelParts.Element, float[]> computePushes(BBModel model) {
    Set<UUID> animated = animatedGroups(model);
    // faceGeometry returns the baked quad: slots 0 to 3 are corners and slot 4 is the face normal.
    BlockbenchBakery bakery = new BlockbenchBakery();
    List<PlaneFace> faces = new ArrayList<>();
    for (BBModelParts.ElementBase eb : model.elements) {
      // Unlike the hiding pass, rotated and inflated elements take part, because their faces are
      // compared as baked quads.
      if (!(eb instanceof BBModelParts.Element e) || e.faces == null || e.from == null || e.to == null) continue;
      // Only a textured face renders, so only those take part in layering.
      List<UUID> chain = animatedChain(e, animated);
      for (Direction d : Direction.values()) {
        BBModelParts.Face face = e.faces.get(d);
        if (face == null || face.uv == null || face.texture < 0) continue;
        float[][] g = bakery.faceGeometry(e, d);
        float[] n = g[4];
        float len = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        // A face with a near-zero normal has no plane, so it is skipped.
        if (len < 1e-6f) continue;
        n = new float[]{n[0] / len, n[1] / len, n[2] / len};
        float[][] corners = {g[0], g[1], g[2], g[3]};
        // The plane key is the signed distance of the plane from the origin along the unit normal.
        faces.add(new PlaneFace(e, d, corners, n, dot(n, g[0]), chain));
      }
    }
    int count = faces.size();
    // Sort by plane so coplanar faces are adjacent.
    Integer[] byPlane = new Integer[count];
    for (int k = 0; k < count; k++) byPlane[k] = k;
    // Sorting by plane key lets the window below stop at the first face more than PLANE_EPS away.
    Arrays.sort(byPlane, (p, q) -> Float.compare(faces.get(p).plane(), faces.get(q).plane()));
    // earlier[i] = the lower-indexed faces whose plane key is within PLANE_EPS of face i's; the
    // normal, chain and overlap tests are applied when levels are assigned.
    List<List<Integer>> earlier = new ArrayList<>(count);
    for (int k = 0; k < count; k++) earlier.add(new ArrayList<>());
    for (int s = 0; s < count; s++) {
      int p = byPlane[s];
      // Gaps are measured against face p only, so faces more than PLANE_EPS apart are never paired
      // even if chained through neighbours.
      for (int t = s + 1; t < count && faces.get(byPlane[t]).plane() - faces.get(p).plane() <= PLANE_EPS; t++) {
        int q = byPlane[t];
        // Each pair is stored under the higher index, so a face only sees faces the level loop has
        // already assigned.
        earlier.get(Math.max(p, q)).add(Math.min(p, q));
      }
    }
    int[] level = new int[count];
    Map<BBModelParts.Element, float[]> out = new HashMap<>();
    // A face whose cube has zero depth along its axis shares its plane with the opposite face,
    // so it is pushed out by TWIN_PUSH.
    for (PlaneFace f : faces) {
      BBModelParts.Element e = f.element();
      float depth = switch (f.direction().getAxis()) {
        case X -> e.to.x - e.from.x;
        case Y -> e.to.y - e.from.y;
        case Z -> e.to.z - e.from.z;
      };
      // Example: a cube with from.y and to.y both 4 has its UP and DOWN faces each pushed by
      // TWIN_PUSH, on top of any level push later.
      if (Math.abs(depth) < 1.0e-4f) {
        out.computeIfAbsent(e, k -> new float[6])[f.direction().ordinal()] += TWIN_PUSH;
      }
    }
    // Faces are assigned in list order, so earlier elements in the model keep level 0 and later
    // ones move out.
    for (int j = 0; j < count; j++) {
      PlaneFace b = faces.get(j);
      // Each face takes the lowest level not held by an earlier overlapping coplanar face.
      long taken = 0L; // bit k set = an earlier overlapping face holds level k
      for (int i : earlier.get(j)) {
        PlaneFace a = faces.get(i);
        if (a.element() == b.element()) continue; // faces of one cube do not layer against each other
        // Same normal, same plane, same animated chain, and a real area overlap.
        if (dot(a.normal(), b.normal()) < 0.9999F
            || Math.abs(a.plane() - b.plane()) > PLANE_EPS
            || !a.chain().equals(b.chain())
            || !overlaps(a.corners(), b.corners(), a.normal())
            || level[i] >= Long.SIZE - 1) continue;
        taken |= 1L << level[i];
      }
      // The lowest clear bit is the free level. Example: taken 0b011 gives level 2, while taken
      // 0b101 gives level 1.
      level[j] = Long.numberOfTrailingZeros(~taken);
      if (level[j] > 0) {
        // Example: level 2 adds 2 × 0.0078125 = 0.015625 along the face's direction.
        out.computeIfAbsent(b.element(), k -> new float[6])[b.direction().ordinal()] += level[j] * PUSH_STEP;
      }
    }
    return out;
  }

  /**
   * Whether two quads (corners in order), projected onto the plane perpendicular to {@code n},
   * overlap by more than {@value #OVERLAP_EPS}. Quads that only touch at an edge or corner do not.
   */
  private static boolean overlaps(float[][] a, float[][] b, float[] n) {
    // Two orthonormal in-plane axes u, w.
    float[] ref = Math.abs(n[0]) < 0.9f ? new float[]{1, 0, 0} : new float[]{0, 1, 0};
    float[] u = cross(n, ref);
    float ul = (float) Math.sqrt(dot(u, u));
    u = new float[]{u[0] / ul, u[1] / ul, u[2] / ul};
    // n and u are unit and perpendicular, so w comes out unit length without normalising.
    float[] w = cross(n, u);
    float[][] pa = new float[4][];
    float[][] pb = new float[4][];
    // Each corner becomes a 2D point in the (u, w) plane basis.
    for (int k = 0; k < 4; k++) {
      pa[k] = new float[]{dot(a[k], u), dot(a[k], w)};
      pb[k] = new float[]{dot(b[k], u), dot(b[k], w)};
    }
    // Separating Axis Theorem on the two quads' edge normals: they do not overlap if some edge
    // normal of either one separates their projections.
    return !separated(pa, pb) && !separated(pb, pa);
  }

  /** True if some edge normal of {@code poly} separates it from {@code other}, allowing up to
   *  {@value #OVERLAP_EPS} of overlap (so touching at an edge counts as separated). */
  private static boolean separated(float[][] poly, float[][] other) {
    for (int k = 0; k < 4; k++) {
      float[] p = poly[k];
      float[] q = poly[(k + 1) % 4];
      // Rotating the edge vector by 90 degrees gives the edge normal used as a test axis.
      float ax = -(q[1] - p[1]);
      float ay = q[0] - p[0];
      float al = (float) Math.sqrt(ax * ax + ay * ay);
      // Repeated corners give a zero-length edge, which has no usable normal.
      if (al < 1e-7f) continue;
      ax /= al;
      ay /= al;
      float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE, minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;
      for (int v = 0; v < 4; v++) {
        float sa = poly[v][0] * ax + poly[v][1] * ay;
        float sb = other[v][0] * ax + other[v][1] * ay;
        minA = Math.min(minA, sa); maxA = Math.max(maxA, sa);
        minB = Math.min(minB, sb); maxB = Math.max(maxB, sb);
      }
      // overlap along this axis of at most epsilon means separated.
      if (maxA <= minB + OVERLAP_EPS || maxB <= minA + OVERLAP_EPS) return true;
    }
    return false;
  }

  private static float dot(float[] a, float[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  private static float[] cross(float[] a, float[] b) {
    return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  /** The animated groups along a cube's parent chain, as a comparable key. */
  private static List<UUID> animatedChain(BBModelParts.Element e, Set<UUID> animated) {
    List<UUID> chain = new ArrayList<>();
    // The walk runs from the direct parent to the root, so two chains match only with the same
    // animated groups in the same order.
    for (BBModelParts.OutlinerGroup g = e.parent; g != null; g = g.parent) {
      if (g.uuid != null && animated.contains(g.uuid)) chain.add(g.uuid);
    }
    return chain;
  }

  /**
   * The geometric frame for the solid-cube test: the groups along a cube's parent chain that move it,
   * either by the group's own non-zero rotation or by animation. Two cubes frame together only when
   * they ride the same rigid sub-assembly, while a plain grouping contributes nothing.
   */
  private static List<UUID> frame(BBModelParts.Element e, Set<UUID> animated) {
    List<UUID> frame = new ArrayList<>();
    for (BBModelParts.OutlinerGroup g = e.parent; g != null; g = g.parent) {
      boolean rotated = g.rotation != null && (g.rotation.x != 0 || g.rotation.y != 0 || g.rotation.z != 0);
      // A statically rotated group joins the frame even when not animated, since its children no
      // longer share axes with cubes outside it.
      if (rotated || (g.uuid != null && animated.contains(g.uuid))) frame.add(g.uuid);
    }
    return frame;
  }

  /** Whether the cube sits under at least one animated group. */
  static boolean moves(BBModelParts.Element e, Set<UUID> animated) {
    // True when some group on the cube's parent chain is in the animated set.
    return !animated.isEmpty() && !animatedChain(e, animated).isEmpty();
  }

  private static boolean moves(BBModelParts.Animator animator) {
    if (animator.keyframes == null) return false;
    for (BBModelParts.Keyframe k : animator.keyframes) {
      if (k == null || k.channel == null || k.data_points == null) continue;
      // Scale rests at 1 and other channels at 0. Example: a scale point of 1, 1, 1 is at rest,
      // while a rotation point of 0, 0, 15 moves.
      float rest = k.channel == BBModelParts.Channel.SCALE ? 1 : 0;
      for (BBModelParts.DataPoint dp : k.data_points)
        if (dp != null && (dp.dynamic() || Math.abs(dp.x - rest) > 0.0001f
            || Math.abs(dp.y - rest) > 0.0001f || Math.abs(dp.z - rest) > 0.0001f))
          return true;
    }
    return false;
  }

  /** The outliner groups that some keyframe actually moves away from rest. A group whose keyframes
   *  all stay at rest is not in the set. */
  static Set<UUID> animatedGroups(BBModel model) {
    Set<UUID> animated = new HashSet<>();
    if (model.animations == null) return animated;
    for (BBModelParts.Animation animation : model.animations) {
      if (animation == null || animation.animators == null) continue;
      for (Map.Entry<UUID, BBModelParts.Animator> e : animation.animators.entrySet()) {
        // A group is added if any animation moves it; the set is keyed by the animator map's
        // UUIDs.
        if (e.getValue() != null && moves(e.getValue())) animated.add(e.getKey());
      }
    }
    return animated;
  }

  /** A stable key for a cube's exact box and frame, so two elements with the same box and frame
   *  are recognised as one. */
  private static String boxKey(Object[] b) {
    // The key joins the min and max arrays with the frame list's text, so identical boxes in
    // different frames stay apart.
    return Arrays.toString((float[]) b[1]) + Arrays.toString((float[]) b[2]) + b[3];
  }

  /** the 6-faces-per-cube bit mask of a cube's solid faces (bit 1&lt;&lt;direction.ordinal()). */
  private static int solidFaces(BBModelParts.Element e, BBModel model, MaterialParts.FaceSprites sprites) {
    int solid = 0;
    for (Direction d : Direction.values()) {
      BBModelParts.Face face = e.faces.get(d);
      // A direction with no face leaves its bit clear, so a cube missing any face can never become
      // opaque.
      if (face != null && faceSolid(e, d, model, sprites.get(e, face))) solid |= 1 << d.ordinal();
    }
    return solid;
  }

  /** True if the baked face is a full-coverage solid quad: every texel in its UV rect is opaque.
   *  A hole (a frosted/glass pane) or a partial rect fails, so the wall behind stays visible. */
  private static boolean faceSolid(BBModelParts.Element e, Direction d, BBModel model, TextureAtlasSprite sprite) {
    SpriteContents contents = sprite.contents();
    int width = contents.width();
    int height = contents.height();
    // UVs are in model resolution units and are scaled to sprite pixels. Example: resolution width
    // 16 and a 32-pixel sprite give scaleU 2.
    float scaleU = model.resolution != null && model.resolution.width > 0 ? width / (float) model.resolution.width : 1f;
    float scaleV = model.resolution != null && model.resolution.height > 0 ? height / (float) model.resolution.height : 1f;
    BBModelParts.Face face = e.faces.get(d);
    if (face == null || face.uv == null || face.texture < 0) return false;
    int x0 = clamp(Math.round(Math.min(face.uv.u0, face.uv.u1) * scaleU), 0, width - 1);
    // The end is exclusive, so 1 is subtracted. Example: u from 0 to 8 at scale 2 gives x0 0 and
    // x1 15.
    int x1 = clamp(Math.round(Math.max(face.uv.u0, face.uv.u1) * scaleU) - 1, 0, width - 1);
    int y0 = clamp(Math.round(Math.min(face.uv.v0, face.uv.v1) * scaleV), 0, height - 1);
    int y1 = clamp(Math.round(Math.max(face.uv.v0, face.uv.v1) * scaleV) - 1, 0, height - 1);
    // A rect that collapses to nothing after clamping is never solid; otherwise the pixel rect is
    // passed to DecoTranslucency.solid.
    return x1 >= x0 && y1 >= y0 && DecoTranslucency.solid(contents, x0, y0, x1, y1);
  }

  private static int clamp(int v, int lo, int hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }

}
