/*
 * Keeps hitbox shapes as flat arrays of doubles under string keys, so a shape that was already
 * computed can be rebuilt from stored numbers. The first call to get, or an explicit load, fills
 * the map from two compressed files: the one inside the jar first, then the one in the game
 * directory. After that, put adds new shapes and marks the cache as changed, and save writes every
 * entry to the game-directory file. Both files start with a format number and a checksum of the
 * shape-building classes. A file whose header does not match contributes nothing.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoPickShape;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32C;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.phys.AABB;

/**
 * Cache of computed hitboxes: a shape that has already been built is taken
 * from here instead of being built again.
 *
 * <p>Entries are only valid for the code that built them; when one of the
 * classes that build shapes changes, stored entries are ignored and the cache
 * is made again.</p>
 *
 * <p>There is a read-only copy inside the jar and a second copy in the game
 * directory, which grows with the shapes built here. Saving writes a snapshot
 * of the current entries.</p>
 */
public final class HitBoxCache {

    /**
     * Header value checked by read; a file holding any other number is skipped as a whole.
     */
    private static final int FORMAT = 1;
    /**
     * Classpath resource read before the game-directory file, so on a duplicate key its box values
     * are the ones kept.
     */
    private static final String SHIPPED = "/assets/decocraft/cache/hitboxes.bin";

    private HitBoxCache() {
    }

    /**
     * key -> boxes, six values each: minX, minY, minZ, maxX, maxY, maxZ.
     */
    private static final Map<String, double[]> ENTRIES = new ConcurrentHashMap<>();

    /**
     * Set once at the start of load and never reset, so every later load call returns at once.
     */
    private static volatile boolean loaded;
    /**
     * Set by put only when a key is new, and cleared by save before it writes.
     */
    private static volatile boolean changed;
    /**
     * Computed in load, compared against each file header in read and written into the header by
     * save.
     */
    private static long codeHash;

    /**
     * Counted in get and drained by summary.
     */
    private static final AtomicInteger HITS = new AtomicInteger();
    private static final AtomicInteger MISSES = new AtomicInteger();

    /**
     * Short statement of how many shapes were taken from the cache and how many
     * were built; the counters are reset when read.
     */
    public static String summary() {
        // getAndSet reads and zeroes each counter in one step. For example, 3 hits and 1 miss give
        // "3 kept, 1 made", and the next call gives "0 kept, 0 made".
        return HITS.getAndSet(0) + " kept, " + MISSES.getAndSet(0) + " made";
    }

    /**
     * What the stored shapes are built on: the code of the classes that build them.
     * If one of these classes changes, an old entry may no longer be the same.
     */
    private static long codeHash() {
        // One checksum over the bytes of all five classes in this fixed order; changing the list
        // or its order changes the hash, and with it every stored file is ignored.
        CRC32C crc = new CRC32C();
        for (Class<?> c : new Class<?>[]{BBHitBox.class, BBConnectCondition.class,
                BBModelLoader.class, BBModelParts.class, DecoPickShape.class}) {
            // The simple name is resolved next to the class's own package; a class file that is
            // not found as a resource gives null and is left out of the sum.
            try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
                if (in != null) {
                    crc.update(in.readAllBytes());
                }
            } catch (IOException ignored) {
                // counts without the piece
            }
        }
        return crc.getValue();
    }

    private static Path file() {
        // The same path is used for reading in load and for writing in save.
        return FabricLoader.getInstance().getGameDir().resolve("decocraft").resolve("cache").resolve("hitboxes.bin");
    }

    /**
     * Reads both layers, the shipped one and the one in the game directory.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Set before any reading, so a failed read is never retried and the map keeps whatever
        // entries arrived before the failure.
        loaded = true;
        codeHash = codeHash();
        int shipped = 0;
        int kept = 0;
        try (InputStream in = HitBoxCache.class.getResourceAsStream(SHIPPED)) {
            if (in != null) {
                shipped = read(in);
            }
        } catch (IOException | RuntimeException e) {
            Decocraft.LOGGER.warn("Decocraft hitboxes: the shipped cache could not be read: {}", e.toString());
        }
        Path file = file();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                kept = read(in);
            } catch (IOException | RuntimeException e) {
                // Only logged; the file is replaced the next time save runs after a new entry.
                Decocraft.LOGGER.warn("Decocraft hitboxes: the cache {} could not be read, it is made again: {}", file, e.toString());
            }
        }
        if (shipped + kept > 0) {
            Decocraft.LOGGER.info("Decocraft hitboxes: {} shipped and {} kept entries read", shipped, kept);
        }
    }

    private static int read(InputStream raw) throws IOException {
        // The layout is a deflated stream of an int format, a long code hash and an int count.
        // Each entry then holds a modified-UTF key, an int value count and that many doubles,
        // which is the order save writes.
        DataInputStream in = new DataInputStream(new InflaterInputStream(raw));
        // The hash is not read when the format already differs; either mismatch adds nothing and
        // reports 0 entries.
        if (in.readInt() != FORMAT || in.readLong() != codeHash) {
            return 0;
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            double[] boxes = new double[in.readInt()];
            for (int j = 0; j < boxes.length; j++) {
                boxes[j] = in.readDouble();
            }
            // An earlier value for the same key is kept, so the shipped layer wins over the
            // game-directory layer.
            ENTRIES.putIfAbsent(key, boxes);
        }
        // This is the header count, which also includes keys that putIfAbsent skipped.
        return count;
    }

    /**
     * Writes the own cache, only if something has been added.
     */
    public static void save() {
        if (!changed) {
            return;
        }
        changed = false;
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            // Written to a sibling file and then moved over the real one, so hitboxes.bin is
            // either the old file or the complete new one.
            Path temp = file.resolveSibling("hitboxes.bin.tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(Files.newOutputStream(temp))))) {
                out.writeInt(FORMAT);
                out.writeLong(codeHash);
                // A snapshot list, so the count written always equals the number of entries that
                // follow, even while put runs on another thread.
                List<Map.Entry<String, double[]>> entries = new ArrayList<>(ENTRIES.entrySet());
                out.writeInt(entries.size());
                for (Map.Entry<String, double[]> e : entries) {
                    out.writeUTF(e.getKey());
                    out.writeInt(e.getValue().length);
                    for (double v : e.getValue()) {
                        out.writeDouble(v);
                    }
                }
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            Decocraft.LOGGER.warn("Decocraft hitboxes: the cache {} could not be written: {}", file, e.toString());
        }
    }

    /**
     * The key under which the shape for this model and request is stored.
     * {@code null} for models without a source hash, which are not cached.
     */
    public static String key(BBModel model, String request) {
        // For example, sourceHash 255 and request "north" give "ff|north". A zero hash gives null,
        // and with a null key get returns null without counting and put does nothing.
        return model.sourceHash == 0L ? null : java.lang.Long.toHexString(model.sourceHash) + "|" + request;
    }

    public static List<AABB> get(String key) {
        if (key == null) {
            return null;
        }
        if (!loaded) {
            load();
        }
        double[] v = ENTRIES.get(key);
        if (v == null) {
            MISSES.incrementAndGet();
            return null;
        }
        HITS.incrementAndGet();
        // Six values make one box, so 12 values give two boxes; the loop guard drops a trailing
        // group shorter than six.
        List<AABB> boxes = new ArrayList<>(v.length / 6);
        for (int i = 0; i + 5 < v.length; i += 6) {
            boxes.add(new AABB(v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4], v[i + 5]));
        }
        return boxes;
    }

    public static void put(String key, List<AABB> boxes) {
        if (key == null) {
            return;
        }
        // Packed in the same min-then-max order that get unpacks; only the numbers are kept, not
        // the list.
        double[] v = new double[boxes.size() * 6];
        int i = 0;
        for (AABB b : boxes) {
            v[i++] = b.minX;
            v[i++] = b.minY;
            v[i++] = b.minZ;
            v[i++] = b.maxX;
            v[i++] = b.maxY;
            v[i++] = b.maxZ;
        }
        // Replacing the value of an existing key does not mark the cache changed, so save alone
        // will not write that new value.
        if (ENTRIES.put(key, v) == null) {
            changed = true;
        }
    }
}
