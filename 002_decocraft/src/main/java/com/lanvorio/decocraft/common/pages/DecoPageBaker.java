/*
 * Texture pages: square pages of ARGB texels holding many block textures each. bake packs sprites
 * onto pages (shelves, tallest first, every sprite placed at a multiple of 2^mips texels so mip
 * levels never mix neighbours) and builds each page's mip chain. stream reads a pages file. The tree
 * shows no file format; this class takes the plainest one, a GZIP stream of big-endian data:
 *   "DPAG", int size, int mips, int pages, int sprites,
 *   per sprite: UTF name, int page, int x, int y, int width, int height,
 *   per page: size * size ARGB ints, row by row (level 0 only).
 * Anything else gives null. halve averages 2x2 blocks, colour weighted by alpha; keepCoverage then
 * raises each smaller level's alpha (never lowers it) so as many texels pass the cutout test (alpha >= 128) as on the
 * full page, so cut-out textures do not thin out with distance. A texture name is paged unless it
 * is a pbr map (name_s, _e, _n, _mer, _mers, _normal, _specular, _heightmap).
 */
package com.lanvorio.decocraft.common.pages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.jetbrains.annotations.Nullable;

/** Packs block textures onto pages, reads pages files and builds page mips. */
public final class DecoPageBaker {
    private DecoPageBaker() {}

    private static final int MAGIC = 0x44504147; // "DPAG"
    private static final int CUTOUT = 128;
    private static final Pattern MAP = Pattern.compile(".+_(s|e|n|mer|mers|normal|specular|heightmap)");

    /** A texture to pack: its id and ARGB texels, row by row. */
    public record Sprite(String id, int width, int height, int[] pixels) {}

    /** Where a texture sits: page and rectangle in texels. */
    public record Placed(String name, int page, int x, int y, int width, int height) {}

    /** A pages file's header: page size, mip count, page count and placements by name. */
    public record Index(int size, int mips, int count, Map<String, Placed> placed) {}

    /** Baked pages: placements by id, and per page its levels (index 0 = full page). */
    public record Pages(Map<String, Placed> placed, List<int[][]> pages) {}

    /** Receives each page of a file in order. */
    @FunctionalInterface
    public interface PageSink {
        void accept(int page, int[] pixels);
    }

    public static boolean paged(String name) {
        return !MAP.matcher(name).matches();
    }

    /** Reads a pages file's index and, with a sink, hands it every page; null for another format. */
    public static @Nullable Index stream(InputStream in, @Nullable PageSink sink) throws IOException {
        DataInputStream data;
        try {
            data = new DataInputStream(new GZIPInputStream(in));
            if (data.readInt() != MAGIC) return null;
        } catch (java.util.zip.ZipException | java.io.EOFException e) {
            return null;
        }
        int size = data.readInt(), mips = data.readInt(), count = data.readInt(), n = data.readInt();
        Map<String, Placed> placed = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String name = data.readUTF();
            placed.put(name, new Placed(name, data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt()));
        }
        if (sink != null) {
            for (int page = 0; page < count; page++) {
                int[] pixels = new int[size * size];
                for (int i = 0; i < pixels.length; i++) pixels[i] = data.readInt();
                sink.accept(page, pixels);
            }
        }
        return new Index(size, mips, count, placed);
    }

    /** Packs the sprites onto as many pages as needed; a sprite larger than a page is left out. */
    public static Pages bake(List<Sprite> sprites, int size, int mips) {
        int align = 1 << mips;
        List<Sprite> order = new ArrayList<>(sprites);
        order.sort(Comparator.comparingInt(Sprite::height).reversed().thenComparing(Sprite::id));
        Map<String, Placed> placed = new LinkedHashMap<>();
        List<int[]> pages = new ArrayList<>();
        int page = -1, x = size, y = 0, shelf = 0;
        for (Sprite s : order) {
            if (s.width() > size || s.height() > size) continue;
            if (x + s.width() > size) { // next shelf
                x = 0;
                y += shelf;
                shelf = 0;
            }
            if (page < 0 || y + s.height() > size) { // next page
                pages.add(new int[size * size]);
                page++;
                x = 0;
                y = 0;
                shelf = 0;
            }
            int[] into = pages.get(page);
            for (int row = 0; row < s.height(); row++)
                System.arraycopy(s.pixels(), row * s.width(), into, (y + row) * size + x, s.width());
            placed.put(s.id(), new Placed(s.id(), page, x, y, s.width(), s.height()));
            x += roundUp(s.width(), align);
            shelf = Math.max(shelf, roundUp(s.height(), align));
        }
        List<int[][]> levels = new ArrayList<>(pages.size());
        for (int[] full : pages) {
            int[][] chain = new int[mips + 1][];
            chain[0] = full;
            for (int level = 1; level <= mips; level++) chain[level] = halve(chain[level - 1], size >> (level - 1));
            keepCoverage(chain, size, mips);
            levels.add(chain);
        }
        return new Pages(placed, levels);
    }

    private static int roundUp(int value, int align) {
        return (value + align - 1) / align * align;
    }

    /** The next smaller level of a square of side size: each texel the mean of a 2x2 block. */
    public static int[] halve(int[] pixels, int size) {
        int half = size / 2;
        int[] out = new int[half * half];
        for (int y = 0; y < half; y++)
            for (int x = 0; x < half; x++) {
                long a = 0, r = 0, g = 0, b = 0;
                for (int i = 0; i < 4; i++) {
                    int c = pixels[(2 * y + (i >> 1)) * size + 2 * x + (i & 1)];
                    int alpha = c >>> 24;
                    a += alpha;
                    r += (long) (c >> 16 & 0xFF) * alpha;
                    g += (long) (c >> 8 & 0xFF) * alpha;
                    b += (long) (c & 0xFF) * alpha;
                }
                out[y * half + x] = a == 0 ? 0 : (int) ((a / 4) << 24 | (r / a) << 16 | (g / a) << 8 | b / a);
            }
        return out;
    }

    /** Scales the alpha of levels 1..mips so each keeps level 0's share of texels at or above the cutout. */
    public static void keepCoverage(int[][] levels, int size, int mips) {
        double target = coverage(levels[0], 1f);
        for (int level = 1; level <= mips; level++) {
            // the smallest scale from 1 to 4 reaching the target; averaging only loses coverage
            float lo = 1, hi = 4;
            for (int step = 0; step < 16; step++) {
                float mid = (lo + hi) / 2;
                if (coverage(levels[level], mid) < target) lo = mid; else hi = mid;
            }
            int[] texels = levels[level];
            for (int i = 0; i < texels.length; i++) {
                int alpha = Math.min(255, Math.round((texels[i] >>> 24) * hi));
                texels[i] = alpha << 24 | texels[i] & 0xFFFFFF;
            }
        }
    }

    private static double coverage(int[] texels, float scale) {
        if (texels.length == 0) return 0;
        long passing = Arrays.stream(texels).filter(c -> (c >>> 24) * scale >= CUTOUT).count();
        return passing / (double) texels.length;
    }
}
