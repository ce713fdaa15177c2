/*
 * Builds Minecraft VoxelShapes for a block model by turning each element cuboid into block-space
 * corners and then into axis-aligned boxes. A tilted element whose bounding box would hold too
 * much air is sliced into smaller boxes. The boxes are then snapped, merged down to at most 64 and
 * turned into four facing shapes. HitBoxCache stores only the north box list under a key built
 * from the model and a request string, so a cache hit redoes just the facing turns. The
 * connect-mask overload instead builds every facing directly from the visible elements, grouped by
 * parent.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.mixin.ArrayVoxelShapeInvoker;
import com.lanvorio.decocraft.models.libgdx.Matrix4;
import com.lanvorio.decocraft.models.libgdx.Quaternion;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BBHitBox {
    /**
     * Indexed by direction in the connect-mask parse; entry 0 is used for every north-only pass
     * and for the bounds check.
     */
    private static final Matrix4[] TRANSFORM = new Matrix4[] {
    new Matrix4(new float[] { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F }),

    new Matrix4(new float[] { -1.0F, 0.0F, 8.742278E-8F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -8.742278E-8F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F }),

    new Matrix4(new float[] { 5.9604645E-8F, 0.0F, -0.99999994F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.99999994F, 0.0F, 5.9604645E-8F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F }),

    new Matrix4(new float[] { 5.9604645E-8F, 0.0F, 0.99999994F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, -0.99999994F, 0.0F, 5.9604645E-8F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F }) };
  private static final Vector3 HALF = new Vector3(0.5F, 0.5F, 0.5F);
  private static final int MAX_BOXES = 64;
  private static final double MERGE_SLACK = 0.004D;
  private static final double MERGE_AIR_SHARE = 0.25D;
  private static final int MAX_INPUT_BOXES = 320;
  private static final double EPS = 1.0E-6D;
  /**
   * minThickness widens any axis thinner than this to exactly this size.
   */
  private static final double MIN_HITBOX_THICKNESS = 0.0625D;
  private static final double TILT_SLOP = 1.4D;
  private static final double SLICE_LENGTH = 0.1875D;
  private static final int MAX_SLICES = 12;
  private static final double MIN_TILTED_VOLUME = 0.002D;
  private static final double ROOF_PANE_MIN_LEAN = 0.2D;

  public static VoxelShape[] parse(float scale, BBModel model) {
    return parse(scale, model, false);
  }

  /**
   * The prefix keeps roof and non-roof results under different cache keys, and the scale is part
   * of the key too.
   */
  public static VoxelShape[] parse(float scale, BBModel model, boolean roof) {
    return parse(scale, model, false, roof, (roof ? "roof|" : "merged|") + scale);
  }

  /**
   * Uses keepThin, so small tilted elements that the merged parse drops are kept as whole boxes.
   */
  public static VoxelShape[] parsePick(float scale, BBModel model) {
    return parse(scale, model, true, false, "pick|" + scale);
  }

  /**
   * The cache holds the north list, not shapes, so even on a hit all four facings are rebuilt
   * through facings.
   */
  private static VoxelShape[] parse(float scale, BBModel model, boolean keepThin, boolean roof, String request) {
    String key = HitBoxCache.key(model, request);
    List<AABB> kept = HitBoxCache.get(key);
    if (kept != null)
      return facings(kept);
    List<AABB> north = northBoxes(scale, model, keepThin, roof);
    HitBoxCache.put(key, north);
    return facings(north);
  }

  /**
   * If several locators are named root_node (case-insensitive), the last one wins; its position
   * shifts every corner.
   */
  static List<AABB> northBoxes(float scale, BBModel model, boolean keepThin, boolean roof) {
    BBModelParts.Locator rootNode = null;
    for (BBModelParts.ElementBase elementBase : model.elements) {
      if (elementBase instanceof BBModelParts.Locator locator && Objects.equals(locator.name.toLowerCase(), "root_node"))
        rootNode = locator;
    }
    List<AABB> boxes = collect(model, rootNode, scale, keepThin, roof);
    // If no element survived without keepThin, for example a model made only of small tilted
    // parts, a second pass with keepThin makes sure the shape is not empty.
    if (boxes.isEmpty() && !keepThin) {
      boxes = collect(model, rootNode, scale, true, roof);
    }
    List<AABB> north = mergeBoxes(boxes);
    // Trimming is skipped when some corner lies well outside the cell, so parts that really
    // overhang keep their full extent.
    if (!north.isEmpty() && !reachesBeyondCell(scale, model))
      north = trimmedToCell(north);
    return north;
  }

  private static List<AABB> collect(BBModel model, BBModelParts.Locator rootNode, float scale, boolean keepThin, boolean roof) {
    List<AABB> boxes = new ArrayList<>();
    for (BBModelParts.ElementBase elementBase : model.elements) {
      if (elementBase instanceof BBModelParts.Element element && element.faces != null)
        addHitBoxes(element, rootNode, scale, TRANSFORM[0], boxes, keepThin, roof);
    }
    return boxes;
  }

  /**
   * Pulls faces that overshoot the cell by at most one pixel (1/16 plus EPS) back onto 0 or 1; for
   * example minX -0.05 becomes 0, while -0.1 is left alone. Boxes left flat are dropped.
   */
  private static List<AABB> trimmedToCell(List<AABB> boxes) {
    double px = 1.0D / 16.0D + EPS;
    List<AABB> out = new ArrayList<>(boxes.size());
    for (AABB b : boxes) {
      double minX = (b.minX < 0.0D && b.minX >= -px) ? 0.0D : b.minX;
      double minY = (b.minY < 0.0D && b.minY >= -px) ? 0.0D : b.minY;
      double minZ = (b.minZ < 0.0D && b.minZ >= -px) ? 0.0D : b.minZ;
      double maxX = (b.maxX > 1.0D && b.maxX <= 1.0D + px) ? 1.0D : b.maxX;
      double maxY = (b.maxY > 1.0D && b.maxY <= 1.0D + px) ? 1.0D : b.maxY;
      double maxZ = (b.maxZ > 1.0D && b.maxZ <= 1.0D + px) ? 1.0D : b.maxZ;
      if (maxX - minX <= EPS || maxY - minY <= EPS || maxZ - minZ <= EPS)
        continue;
      out.add(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }
    // If every box was flattened away, the untrimmed list is returned instead of an empty one.
    return out.isEmpty() ? boxes : out;
  }

  /**
   * Index 0 is the north list as given. South mirrors x and z, east maps (x, z) to (1 - z, x), and
   * west maps it to (z, 1 - x), with min and max swapped where needed so that min stays below max.
   * For example, a box with x 0..0.25 and z 0..0.5 becomes x 0.5..1 and z 0..0.25 for east.
   */
  public static VoxelShape[] facings(List<AABB> north) {
    VoxelShape[] shapeDir = new VoxelShape[4];
    shapeDir[0] = toShape(north);
    List<AABB> south = new ArrayList<>();
    List<AABB> east = new ArrayList<>();
    List<AABB> west = new ArrayList<>();
    for (AABB b : north) {
      south.add(new AABB(1.0D - b.maxX, b.minY, 1.0D - b.maxZ, 1.0D - b.minX, b.maxY, 1.0D - b.minZ));
      east.add(new AABB(1.0D - b.maxZ, b.minY, b.minX, 1.0D - b.minZ, b.maxY, b.maxX));
      west.add(new AABB(b.minZ, b.minY, 1.0D - b.maxX, b.maxZ, b.maxY, 1.0D - b.minX));
    }
    shapeDir[1] = toShape(south);
    shapeDir[2] = toShape(east);
    shapeDir[3] = toShape(west);
    return shapeDir;
  }

  /**
   * A corner counts as beyond the cell when its x or z distance from the cell centre reaches
   * 0.7 (half-width 0.5 plus margin) or when y leaves (-0.2, 1.2). For example, a corner at (1.3,
   * 0.5, 0.5) has dx = 0.8 and returns true.
   */
  public static boolean reachesBeyondCell(float scale, BBModel model) {
    BBModelParts.Locator rootNode = null;
    for (BBModelParts.ElementBase elementBase : model.elements) {
      if (elementBase instanceof BBModelParts.Locator locator && Objects.equals(locator.name.toLowerCase(), "root_node"))
        rootNode = locator;
    }
    double margin = 0.2D;
    for (BBModelParts.ElementBase elementBase : model.elements) {
      if (!(elementBase instanceof BBModelParts.Element element) || element.faces == null)
        continue;
      for (Vector3 c : transformedCorners(element, rootNode, scale, TRANSFORM[0])) {
        double dx = c.x - 0.5D;
        double dz = c.z - 0.5D;
        if (Math.abs(dx) >= 0.5D + margin || Math.abs(dz) >= 0.5D + margin || c.y >= 1.0D + margin || c.y <= -margin)
          return true;
      }
    }
    return false;
  }

  /**
   * Floors to the 1/16 grid with a 1e-4 pixel tolerance, so 0.124999 (1.999984 px) snaps to 0.125
   * rather than 0.0625.
   */
  private static double snapLo(double v) {
    return Math.floor(v * 16.0D + 1.0E-4D) / 16.0D;
  }

  /**
   * Ceils outward, so together with snapLo the snapped box never shrinks by more than the
   * tolerance.
   */
  private static double snapHi(double v) {
    return Math.ceil(v * 16.0D - 1.0E-4D) / 16.0D;
  }

  private static double volume(AABB b) {
    return (b.maxX - b.minX) * (b.maxY - b.minY) * (b.maxZ - b.minZ);
  }

  /**
   * Two boxes join only if the air their union adds is at most 0.004 and at most a quarter of the
   * union's volume. Two adjacent 0.5 cubes have cost 0 and always join.
   */
  private static boolean joinsFree(AABB a, AABB b) {
    double cost = mergeCost(a, b);
    return cost <= MERGE_SLACK && cost <= MERGE_AIR_SHARE * volume(a.minmax(b)) + EPS;
  }

  /**
   * Air added by replacing a and b with their union. The overlap is added back because subtracting
   * both volumes removes it twice.
   */
  private static double mergeCost(AABB a, AABB b) {
    double ox = Math.max(0.0D, Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX));
    double oy = Math.max(0.0D, Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY));
    double oz = Math.max(0.0D, Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ));
    return volume(a.minmax(b)) - volume(a) - volume(b) + ox * oy * oz;
  }

  /**
   * The steps run in order: snap outward, coarsen by buckets when there are more than 320 boxes,
   * remove duplicates, drop contained boxes, do free merges, then merge the cheapest pairs until
   * at most 64 boxes remain. An empty input is returned as the same list.
   */
  static List<AABB> mergeBoxes(List<AABB> boxes) {
    if (boxes.isEmpty())
      return boxes;
    List<AABB> snapped = new ArrayList<>();
    for (AABB b : boxes)
      snapped.add(new AABB(snapLo(b.minX), snapLo(b.minY), snapLo(b.minZ), snapHi(b.maxX), snapHi(b.maxY), snapHi(b.maxZ)));
    double grid = 0.25D;
    // Each pass unions all boxes whose centres share a grid cell, at sizes 0.25, 0.5, 1 and 2, and
    // then stops even if more than 320 boxes remain.
    while (snapped.size() > MAX_INPUT_BOXES && grid <= 2.0D) {
      Map<Long, AABB> buckets = new LinkedHashMap<>();
      for (AABB b : snapped) {
        long kx = (long) Math.floor((b.minX + b.maxX) * 0.5D / grid);
        long ky = (long) Math.floor((b.minY + b.maxY) * 0.5D / grid);
        long kz = (long) Math.floor((b.minZ + b.maxZ) * 0.5D / grid);
        // Packs 20 bits per axis; masking wraps negative cell indices, and keys stay distinct
        // while the indices lie within ±2^19.
        long key = kx & 0xFFFFFL | (ky & 0xFFFFFL) << 20L | (kz & 0xFFFFFL) << 40L;
        buckets.merge(Long.valueOf(key), b, AABB::minmax);
      }
      snapped = new ArrayList<>(buckets.values());
      grid *= 2.0D;
    }
    // Duplicates go first, so that two equal boxes cannot each be removed as contained in the
    // other.
    List<AABB> dedup = new ArrayList<>();
    for (AABB b : snapped) {
      if (!dedup.contains(b))
        dedup.add(b);
    }
    snapped = dedup;
    // Walking backward means removing index i never shifts a box not yet visited; a box goes if
    // another box fully contains it.
    for (int i = snapped.size() - 1; i >= 0; i--) {
      AABB a = snapped.get(i);
      for (int j = 0; j < snapped.size(); j++) {
        AABB b = snapped.get(j);
        if (i == j || a.minX < b.minX || a.minY < b.minY || a.minZ < b.minZ || a.maxX > b.maxX || a.maxY > b.maxY || a.maxZ > b.maxZ)
          continue;
        snapped.remove(i);
        break;
      }
    }
    // Repeats until a full pass merges nothing. j counts down so removals don't skip entries, and
    // the grown box at i is tested against the rest.
    boolean merged = true;
    while (merged) {
      merged = false;
      for (int i = 0; i < snapped.size(); i++) {
        for (int j = snapped.size() - 1; j > i; j--) {
          if (!joinsFree(snapped.get(i), snapped.get(j)))
            continue;
          snapped.set(i, snapped.get(i).minmax(snapped.get(j)));
          snapped.remove(j);
          merged = true;
        }
      }
    }
    // Each step scans all pairs for the lowest cost; since bi < bj, removing bj leaves bi valid.
    while (snapped.size() > MAX_BOXES) {
      int bi = 0;
      int bj = 1;
      double best = Double.MAX_VALUE;
      for (int i = 0; i < snapped.size(); i++) {
        for (int j = i + 1; j < snapped.size(); j++) {
          double cost = mergeCost(snapped.get(i), snapped.get(j));
          if (cost < best) {
            best = cost;
            bi = i;
            bj = j;
          }
        }
      }
      snapped.set(bi, snapped.get(bi).minmax(snapped.get(bj)));
      snapped.remove(bj);
    }
    return snapped;
  }

  /**
   * An empty list gives a full block, not an empty shape. Otherwise the distinct coordinates on
   * each axis form an irregular grid, the cells each box covers are filled, and the grid is
   * wrapped through the mixin invoker into one exact shape.
   */
  static VoxelShape toShape(List<AABB> boxes) {
    if (boxes.isEmpty())
      return Shapes.block();
    if (boxes.size() == 1)
      return Shapes.create(boxes.get(0));
    double[] xs = axisCoords(boxes, 0);
    double[] ys = axisCoords(boxes, 1);
    double[] zs = axisCoords(boxes, 2);
    BitSetDiscreteVoxelShape grid = new BitSetDiscreteVoxelShape(xs.length - 1, ys.length - 1, zs.length - 1);
    for (AABB b : boxes) {
      int x0 = indexOf(xs, b.minX);
      int x1 = indexOf(xs, b.maxX);
      int y0 = indexOf(ys, b.minY);
      int y1 = indexOf(ys, b.maxY);
      int z0 = indexOf(zs, b.minZ);
      int z1 = indexOf(zs, b.maxZ);
      // x0 to x1 are cell indices; for example, with xs = {0, 0.25, 1} a box 0.25..1 fills cell 1
      // only.
      for (int x = x0; x < x1; x++) {
        for (int y = y0; y < y1; y++) {
          for (int z = z0; z < z1; z++)
            grid.fill(x, y, z);
        }
      }
    }
    return ArrayVoxelShapeInvoker.decocraft$create(grid, xs, ys, zs);
  }

  private static double[] axisCoords(List<AABB> boxes, int axis) {
    // TreeSet sorts the values and drops exact duplicates, giving the strictly increasing array
    // that binarySearch needs.
    TreeSet<Double> set = new TreeSet<>();
    for (AABB b : boxes) {
      set.add(Double.valueOf((axis == 0) ? b.minX : ((axis == 1) ? b.minY : b.minZ)));
      set.add(Double.valueOf((axis == 0) ? b.maxX : ((axis == 1) ? b.maxY : b.maxZ)));
    }
    double[] out = new double[set.size()];
    int i = 0;
    for (double v : set)
      out[i++] = v;
    return out;
  }

  /**
   * Values are looked up in the array they were taken from, so a search normally hits exactly; a
   * miss maps to the insertion point.
   */
  private static int indexOf(double[] coords, double value) {
    int at = Arrays.binarySearch(coords, value);
    return (at < 0) ? (-at - 1) : at;
  }

  /**
   * A connectMask of -1 means the plain merged parse. Any direction missing or empty in the cache
   * forces a rebuild of all four, because an empty list would become a full block in toShape.
   */
  public static VoxelShape[] parse(float scale, BBModel model, int connectMask) {
    if (connectMask == -1)
      return parse(scale, model);
    String[] keys = new String[4];
    VoxelShape[] kept = new VoxelShape[4];
    int dir;
    for (dir = 0; dir < 4; dir++) {
      keys[dir] = HitBoxCache.key(model, "joined|" + scale + "|" + connectMask + "|" + dir);
      List<AABB> boxes = HitBoxCache.get(keys[dir]);
      if (boxes == null || boxes.isEmpty()) {
        kept = null;
        break;
      }
      kept[dir] = toShape(boxes);
    }
    if (kept != null)
      return kept;
    BBModelParts.Locator rootNode = null;
    for (BBModelParts.ElementBase elementBase : model.elements) {
      if (elementBase instanceof BBModelParts.Locator locator && Objects.equals(locator.name.toLowerCase(), "root_node"))
        rootNode = locator;
    }
    VoxelShape[] fallback = null;
    VoxelShape[] shapeDir = new VoxelShape[4];
    // Each direction applies TRANSFORM[dir] to the corners here, instead of turning the north list
    // as facings does.
    for (dir = 0; dir < 4; dir++) {
      Map<Object, AABB> boxes = new LinkedHashMap<>();
      for (BBModelParts.ElementBase elementBase : model.elements) {
        if (!(elementBase instanceof BBModelParts.Element element) || element.faces == null || !BBConnectCondition.visible(element, connectMask))
          continue;
        // All visible elements under one parent group merge into a single bounding box, which is
        // coarser than the sliced path.
        Object key = (element.parent != null) ? element.parent : element;
        AABB bounds = getHitBox(element, rootNode, scale, TRANSFORM[dir]);
        AABB merged = boxes.get(key);
        boxes.put(key, (merged == null) ? bounds : (merged.minmax(bounds)));
      }
      if (boxes.isEmpty()) {
        // The plain parse is run at most once, and only when some direction has no visible
        // element.
        if (fallback == null)
          fallback = parse(scale, model);
        shapeDir[dir] = fallback[dir];
        continue;
      }
      VoxelShape shape = Shapes.empty();
      for (AABB box : boxes.values())
        shape = Shapes.or(shape, Shapes.box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
      shapeDir[dir] = shape;
    }
    // Stores each shape's boxes so that the next call can rebuild it with toShape.
    for (dir = 0; dir < 4; dir++)
      HitBoxCache.put(HitBoxCache.key(model, "joined|" + scale + "|" + connectMask + "|" + dir), shapeDir[dir].toAabbs());
    return shapeDir;
  }

  /**
   * Bit 0 of i picks to.x, bit 1 picks to.y and bit 2 picks to.z, so corners 1, 2 and 4 are corner
   * 0's neighbours along each element edge; addHitBoxes relies on this. Each corner is rotated by
   * the element and its groups, scaled, shifted by (0.5, 0, 0.5), shifted by minus the root_node
   * position, then turned about the cell centre.
   */
  private static Vector3[] transformedCorners(BBModelParts.Element element, BBModelParts.Locator rootNode, float scale, Matrix4 transform) {
    Vector3[] corners = new Vector3[8];
    Matrix4 mat4 = new Matrix4();
    for (int i = 0; i < 8; i++) {
      Vector3 c = new Vector3(((i & 0x1) == 0) ? (element.from.x / 16.0F) : (element.to.x / 16.0F), ((i & 0x2) == 0) ? (element.from.y / 16.0F) : (element.to.y / 16.0F), ((i & 0x4) == 0) ? (element.from.z / 16.0F) : (element.to.z / 16.0F));
      applyElementRotation(c, element);
      mat4.setToScaling(scale, scale, scale);
      applyTransform(c, mat4);
      mat4.setToTranslation(0.5F, 0.0F, 0.5F);
      applyTransform(c, mat4);
      if (rootNode != null && rootNode.position != null) {
        mat4.setToTranslation(-rootNode.position.x / 16.0F, -rootNode.position.y / 16.0F, -rootNode.position.z / 16.0F);
        applyTransform(c, mat4);
      }
      rotateVertexBy(c, HALF, transform);
      corners[i] = c;
    }
    return corners;
  }

  /**
   * Takes the sub-range [x0, x1] × [y0, y1] × [z0, z1] of the parallelepiped spanned by ex, ey and
   * ez from origin, and returns the axis-aligned box around its eight points.
   */
  private static AABB hull(Vector3 origin, Vector3 ex, Vector3 ey, Vector3 ez, double x0, double x1, double y0, double y1, double z0, double z1) {
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double minZ = Double.MAX_VALUE;
    double maxX = -1.7976931348623157E308D;
    double maxY = -1.7976931348623157E308D;
    double maxZ = -1.7976931348623157E308D;
    for (int i = 0; i < 8; i++) {
      double a = ((i & 0x1) == 0) ? x0 : x1;
      double b = ((i & 0x2) == 0) ? y0 : y1;
      double c = ((i & 0x4) == 0) ? z0 : z1;
      double px = origin.x + a * ex.x + b * ey.x + c * ez.x;
      double py = origin.y + a * ex.y + b * ey.y + c * ez.y;
      double pz = origin.z + a * ex.z + b * ey.z + c * ez.z;
      minX = Math.min(minX, px);
      maxX = Math.max(maxX, px);
      minY = Math.min(minY, py);
      maxY = Math.max(maxY, py);
      minZ = Math.min(minZ, pz);
      maxZ = Math.max(maxZ, pz);
    }
    return minThickness(minX, minY, minZ, maxX, maxY, maxZ);
  }

  /**
   * For example, a flat plane at y = 0.5 becomes y 0.46875..0.53125.
   */
  private static AABB minThickness(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    if (maxX - minX < MIN_HITBOX_THICKNESS) {
      double center = (minX + maxX) / 2.0D;
      minX = center - 0.03125D;
      maxX = center + 0.03125D;
    }
    if (maxY - minY < MIN_HITBOX_THICKNESS) {
      double center = (minY + maxY) / 2.0D;
      minY = center - 0.03125D;
      maxY = center + 0.03125D;
    }
    if (maxZ - minZ < MIN_HITBOX_THICKNESS) {
      double center = (minZ + maxZ) / 2.0D;
      minZ = center - 0.03125D;
      maxZ = center + 0.03125D;
    }
    return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
  }

  /**
   * Zero for an edge along an axis and larger the more it leans; for example (0.3, 0.4, 0) has
   * length 0.5 and largest part 0.4, giving 0.1.
   */
  private static double tilt(Vector3 e) {
    double len = Math.sqrt(e.x * e.x + e.y * e.y + e.z * e.z);
    return len - Math.max(Math.abs(e.x), Math.max(Math.abs(e.y), Math.abs(e.z)));
  }

  private static double length(Vector3 e) {
    return Math.sqrt(e.x * e.x + e.y * e.y + e.z * e.z);
  }

  /**
   * Keeps the whole bounding box when it is at most 1.4 times the true volume. Otherwise it drops
   * a small element unless keepThin is set, or slices the element into n × m pieces along its two
   * most tilted edges.
   */
  private static void addHitBoxes(BBModelParts.Element element, BBModelParts.Locator rootNode, float scale, Matrix4 transform, List<AABB> out, boolean keepThin, boolean roof) {
    Vector3[] corners = transformedCorners(element, rootNode, scale, transform);
    Vector3 origin = corners[0];
    Vector3 ex = new Vector3(corners[1].x - origin.x, corners[1].y - origin.y, corners[1].z - origin.z);
    Vector3 ey = new Vector3(corners[2].x - origin.x, corners[2].y - origin.y, corners[2].z - origin.z);
    Vector3 ez = new Vector3(corners[4].x - origin.x, corners[4].y - origin.y, corners[4].z - origin.z);
    AABB whole = hull(origin, ex, ey, ez, 0.0D, 1.0D, 0.0D, 1.0D, 0.0D, 1.0D);
    // The absolute triple product, which is the volume of the parallelepiped.
    double trueVolume = Math.abs(ex.x * (ey.y * ez.z - ey.z * ez.y) - ex.y * (ey.x * ez.z - ey.z * ez.x) + ex.z * (ey.x * ez.y - ey.y * ez.x));
    // When no edge has a y component the triple product is zero, so the volume is estimated from
    // edge lengths, each floored at 1/16.
    if (Math.abs(ex.y) < EPS && Math.abs(ey.y) < EPS && Math.abs(ez.y) < EPS)
      trueVolume = Math.max(length(ex), 0.0625D) * Math.max(length(ey), 0.0625D) * Math.max(length(ez), 0.0625D);
    // For a roof, a zero-volume element with one zero edge counts as a 1/16-thick pane, but only
    // if its normal's y share exceeds 0.2. Otherwise it keeps volume 0 and faces the size checks
    // below.
    if (roof && trueVolume < EPS) {
      double nx;
      Vector3[] edges3 = { ex, ey, ez };
      int none = (length(ex) < EPS) ? 0 : ((length(ey) < EPS) ? 1 : ((length(ez) < EPS) ? 2 : -1));
      if (none >= 0) {
        Vector3 a = edges3[(none + 1) % 3];
        Vector3 b = edges3[(none + 2) % 3];
        nx = a.y * b.z - a.z * b.y;
        double ny = a.z * b.x - a.x * b.z;
        double nz = a.x * b.y - a.y * b.x;
        double area = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (area > EPS && Math.abs(ny) / area > ROOF_PANE_MIN_LEAN)
          trueVolume = area * 0.0625D;
      }

    }
    double hullVolume = (whole.maxX - whole.minX) * (whole.maxY - whole.minY) * (whole.maxZ - whole.minZ);
    // The floor of 1/4096 is (1/16)^3. An axis-aligned element has a box equal to its volume and
    // is always kept whole here.
    if (hullVolume <= Math.max(trueVolume, 0.000244140625D) * TILT_SLOP + EPS) {
      out.add(whole);
      return;
    }
    // The cut-off grows with the cube of scale, so it tracks the model's size.
    if (trueVolume < MIN_TILTED_VOLUME * scale * scale * scale) {
      if (!keepThin)
        return;
      out.add(whole);
      return;
    }
    Vector3[] edges = { ex, ey, ez };
    int first = -1;
    int second = -1;
    for (int i = 0; i < 3; i++) {
      if (tilt(edges[i]) < EPS)
        continue;
      // Edges are ranked by tilt times length; first is the strongest and second the runner-up,
      // and axis-aligned edges are never chosen.
      if (first < 0 || tilt(edges[i]) * length(edges[i]) > tilt(edges[first]) * length(edges[first])) {
        second = first;
        first = i;
        continue;
      }
      if (second < 0 || tilt(edges[i]) * length(edges[i]) > tilt(edges[second]) * length(edges[second]))
        second = i;
    }
    if (first < 0) {
      out.add(whole);
      return;
    }
    // For example, a first edge of length 1.0 gives round(5.33) = 5 slices; n is clamped to 1..12
    // and m to 1..6, with m using half the density.
    int n = Math.max(1, Math.min(MAX_SLICES, (int) Math.round(length(edges[first]) / SLICE_LENGTH)));
    int m = (second < 0) ? 1 : Math.max(1, Math.min(6, (int) Math.round(length(edges[second]) / 0.375D)));
    // Reused across slices; any axis not sliced keeps the full 0..1 range.
    double[][] range = { { 0.0D, 1.0D }, { 0.0D, 1.0D }, { 0.0D, 1.0D } };
    for (int i = 0; i < n; i++) {
      range[first][0] = (double) i / n;
      range[first][1] = (double) (i + 1) / n;
      for (int j = 0; j < m; j++) {
        if (second >= 0) {
          range[second][0] = (double) j / m;
          range[second][1] = (double) (j + 1) / m;
        }
        out.add(hull(origin, ex, ey, ez, range[0][0], range[0][1], range[1][0], range[1][1], range[2][0], range[2][1]));
      }
    }
  }

  /**
   * A plain bounding box of all eight corners with no slicing, widened to the minimum thickness.
   */
  private static AABB getHitBox(BBModelParts.Element element, BBModelParts.Locator rootNode, float scale, Matrix4 transform) {
    Vector3[] corners = transformedCorners(element, rootNode, scale, transform);
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double minZ = Double.MAX_VALUE;
    double maxX = -1.7976931348623157E308D;
    double maxY = -1.7976931348623157E308D;
    double maxZ = -1.7976931348623157E308D;
    for (Vector3 c : corners) {
      minX = Math.min(minX, c.x);
      maxX = Math.max(maxX, c.x);
      minY = Math.min(minY, c.y);
      maxY = Math.max(maxY, c.y);
      minZ = Math.min(minZ, c.z);
      maxZ = Math.max(maxZ, c.z);
    }
    return minThickness(minX, minY, minZ, maxX, maxY, maxZ);
  }

  private static void applyTransform(Vector3 pos, Matrix4 trans) {
    // Reads the matrix column-major with w = 1, so val[12..14] act as the translation.
    pos.set(trans.val[0] * pos.x +
        trans.val[4] * pos.y +
        trans.val[8] * pos.z +
        trans.val[12] * 1.0F, trans.val[1] * pos.x +
        trans.val[5] * pos.y +
        trans.val[9] * pos.z +
        trans.val[13] * 1.0F, trans.val[2] * pos.x +
        trans.val[6] * pos.y +
        trans.val[10] * pos.z +
        trans.val[14] * 1.0F);
  }

  /**
   * Moves the point so origin is at zero, transforms it, and moves it back, so the matrix turns
   * the point about origin.
   */
  private static void rotateVertexBy(Vector3 pos, Vector3 origin, Matrix4 mat4) {
    Vector3 delta = new Vector3(pos.x - origin.x, pos.y - origin.y, pos.z - origin.z);
    applyTransform(delta, mat4);
    pos.set(delta.x + origin.x, delta.y + origin.y, delta.z + origin.z);
  }

  /**
   * Converts pixel coordinates into block units and back. Rotation is skipped when origin or
   * rotation is null, since applyElementRotation reads both without checks.
   */
  public static float[] turned(BBModelParts.Element element, float x, float y, float z) {
    Vector3 v = new Vector3(x / 16.0F, y / 16.0F, z / 16.0F);
    if (element.origin != null && element.rotation != null)
      applyElementRotation(v, element);
    return new float[] { v.x * 16.0F, v.y * 16.0F, v.z * 16.0F };
  }

  /**
   * Applies the element's X, Y and then Z rotation about its origin, then repeats with each
   * enclosing group's rotation and origin from the innermost outward; a zero angle skips that
   * axis.
   */
  private static void applyElementRotation(Vector3 pos, BBModelParts.Element element) {
    Vector3 origin = new Vector3(element.origin.x, element.origin.y, element.origin.z);
    Vector3 rotation = element.rotation;
    BBModelParts.OutlinerGroup parent = element.parent;
    Quaternion quaternion = new Quaternion();
    while (true) {
      if (rotation.x != 0.0F) {
        quaternion.set(Vector3.X, rotation.x);
        rotateVertexBy(pos, new Vector3(origin.x / 16.0F, origin.y / 16.0F, origin.z / 16.0F),
            new Matrix4(quaternion));
      }
      if (rotation.y != 0.0F) {
        quaternion.set(Vector3.Y, rotation.y);
        rotateVertexBy(pos, new Vector3(origin.x / 16.0F, origin.y / 16.0F, origin.z / 16.0F),
            new Matrix4(quaternion));
      }
      if (rotation.z != 0.0F) {
        quaternion.set(Vector3.Z, rotation.z);
        rotateVertexBy(pos, new Vector3(origin.x / 16.0F, origin.y / 16.0F, origin.z / 16.0F),
            new Matrix4(quaternion));
      }
      if (parent == null)
        break;
      // Group origins are in pixels like element origins and are divided by 16 at each use.
      origin = parent.origin;
      rotation = parent.rotation;
      parent = parent.parent;
    }
  }
}
