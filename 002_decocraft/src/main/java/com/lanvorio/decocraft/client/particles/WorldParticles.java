/*
 * Plays short-lived particle bursts into the world. play() loads a particle, wraps it in an
 * emitter and appends a Source to SOURCES. tick() counts each burst down, pauses it when its time
 * runs out and removes it once its particles are gone, and render() draws the remaining bursts in
 * two passes. onBlockChanged, onUnderlayChanged and onVehicleRepainted decide when a tool change
 * earns a burst; they go through snip or paint to burst, which scatters many short plays over a
 * shape. brushColour picks which decobrush_ particle a paint uses by comparing the colour words of
 * the old and new refs.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayCollision;
import com.lanvorio.decocraft.common.underlay.UnderlayData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Short-lived particle bursts played into the world rather than from a block's steady emitters:
 * one-shot effects, tool-switch snips and recolor / retexture paint bursts. Each burst lives in its
 * own list and is ticked and drawn from here.
 */
public final class WorldParticles {
    private WorldParticles() {}

    /** Past this many blocks from the eye a block's burst is neither started nor drawn. */
    private static final double BLOCK_ENTITY_VIEW = 64.0;

    private static final class Source {
        final SnowstormEmitter emitter;
        final Vec3 at;
        /** The block this burst came from, or null for a world burst: the distance gate above
         *  applies only to bursts with a block. */
        final @Nullable BlockPos block;
        /**
         * Decremented once per tick: a burst started with 5 runs through five ticks and is paused
         * from the sixth.
         */
        int left;            // ticks of burst left; it falls silent after
        Source(SnowstormEmitter emitter, Vec3 at, int ticks, @Nullable BlockPos block) {
            this.emitter = emitter;
            this.at = at;
            this.left = ticks;
            this.block = block;
        }
    }

    /** Whether a burst from {@code block} is close enough to {@code eye} to be shown; a burst
     *  without a block always is. */
    private static boolean blockShown(@Nullable BlockPos block, Vec3 eye) {
        // Distance is measured from the block's centre, not its corner.
        return block == null || Vec3.atCenterOf(block).closerThan(eye, BLOCK_ENTITY_VIEW);
    }

    /**
     * Kept in insertion order, and each render pass draws bursts in that order.
     */
    private static final List<Source> SOURCES = new ArrayList<>();

    /**
     * Plays a one-shot particle at a world {@code at} for {@code ticks} ticks, then lets it die out.
     */
    public static void play(String particle, Vec3 at, int ticks) {
        play(particle, at, ticks, null);
    }

    /**
     * {@link #play} with an {@code orientation} handed to the emitter.
     */
    public static void play(String particle, Vec3 at, int ticks, @Nullable UnaryOperator<Vec3> orientation) {
        play(particle, at, ticks, orientation, null);
    }

    /** As {@link #play(String, Vec3, int, UnaryOperator)}, but governed by the view-distance gate of
     *  the block that produced it: nothing is loaded for a burst too far away. At most about 256
     *  bursts are kept at once; more are dropped. */
    public static void play(String particle, Vec3 at, int ticks, @Nullable UnaryOperator<Vec3> orientation,
                             @Nullable BlockPos block) {
        Minecraft client = Minecraft.getInstance();
        // The size check runs before the add, so the list can reach 257 entries before new bursts
        // are refused.
        if (client.level == null || SOURCES.size() > 256) return;
        // The gate uses the camera position at the moment of the call; a world burst (null block)
        // always passes.
        if (!blockShown(block, client.gameRenderer.mainCamera().position())) return;
        SnowstormParticle data = SnowstormParticleLoader.loadParticle(client.getResourceManager(), particle);
        // An unknown or unloadable particle name plays nothing and raises no error.
        if (data == null) return;
        SnowstormEmitter emitter = new SnowstormEmitter(data);
        emitter.orientation = orientation;
        // An immutable copy, so a mutable caller position cannot later move the stored block.
        SOURCES.add(new Source(emitter, at, ticks, block == null ? null : block.immutable()));
    }

    /**
     * Reacts to a placed block changing state. A change to another block is a tool switch: a
     * {@code tool_modelswitch} recolor or retexture paints, and a {@code modelswitches} shape cycle
     * snips with the tool's particles. A state change within the same connecting block that is a
     * hand-pick snips too.
     */
    public static void onBlockChanged(BlockPos pos, BlockState previous, BlockState now) {
        // A different block object means the block was swapped, which is the tool-switch path;
        // same-block state changes are handled further down.
        if (previous.getBlock() != now.getBlock()) {
            JsonContainer.Entry before = meta(previous.getBlock());
            // Blocks without catalogue metadata, or without a script, never produce a burst.
            if (before == null || before.script == null) return;
            Minecraft client = Minecraft.getInstance();
            if (client.level == null) return;
            if (before.script.tool_modelswitch != null) {
                String link = before.script.tool_modelswitch.link;
                // The link name is resolved through DECOBLOCKS and compared by identity, so only
                // the exact block it names counts.
                if (link != null && ModuleBlocks.DECOBLOCKS.get(link) == now.getBlock()) {
                    // decoref is preferred over material as the old ref, for the colour
                    // comparison.
                    String was = before.decoref != null ? before.decoref : before.material;  // the ref the block had before
                    // Painting uses the new state's shape and returns, so a recolor never also
                    // snips.
                    paint(pos, now.getShape(client.level, pos), link, was);
                    return;
                }
            }
            if (before.script.modelswitches == null) return;
            // The first cycle whose link names the new block wins, and its key selects the tool.
            for (Map.Entry<String, JsonContainer.Action> cycle : before.script.modelswitches.entrySet()) {
                String link = cycle.getValue() != null ? cycle.getValue().link : null;
                if (link == null || ModuleBlocks.DECOBLOCKS.get(link) != now.getBlock()) continue;
                snip(pos, previous, before, cycle.getKey());
                return;
            }
            return;
        }
        // The identical state object means nothing changed, and only connecting blocks snip on a
        // same-block change.
        if (previous == now || !(now.getBlock() instanceof DecoConnectingBlock joining)) return;
        // Only a change that isHandPick accepts, on an entry with a connect_switch key, gets a
        // snip.
        if (joining.meta == null || joining.meta.connect_switch == null
                || !joining.isHandPick(previous, now)) return;
        snip(pos, previous, joining.meta, joining.meta.connect_switch);
    }

    /** Bursts along a tool-switch cycle - a connector hand-pick, or a shape action: draws the tool's
     *  particles over the block's old shape. */
    private static void snip(BlockPos pos, BlockState previous, JsonContainer.Entry before, String switchKey) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        // The tool is looked up by the entry's pack and the switch key; no matching tool means no
        // burst.
        JsonContainer.Tool tool = DecoBenches.toolFor(before.pack, switchKey);
        if (tool == null) return;
        // LeafTone supplies the particle names; an empty list means no burst.
        List<String> particles = LeafTone.particles(tool, before);
        if (particles.isEmpty()) return;
        Random random = new Random();
        // The supplier draws a random particle for every point, so one snip can mix several
        // particle types.
        burst(pos, previous.getShape(client.level, pos), () -> particles.get(random.nextInt(particles.size())));
    }

    /**
     * Reacts to an underlay change. A swap to the material the old one's {@code tool_modelswitch}
     * links to fires the brush burst over the new underlay's shape; any other change stays silent.
     */
    public static void onUnderlayChanged(BlockPos pos, UnderlayData previous, UnderlayData now) {
        // A null or invalid old underlay gives no burst; now is read without a null check, so
        // callers must pass one.
        if (previous == null || !previous.isValid()) return;
        // Re-applying the same material stays silent.
        if (previous.getMaterialId().equals(now.getMaterialId())) return;
        JsonContainer.Entry before = ModuleBlocks.MAT_TO_ENTRY.get(previous.getMaterialId());
        if (before == null || before.script == null || before.script.tool_modelswitch == null) return;
        String link = before.script.tool_modelswitch.link;
        // Only a swap to exactly the linked material counts as a brush use.
        if (link == null || !link.equals(now.getMaterialId())) return;
        // The shape comes from the new underlay, and the old material id is the ref the colour is
        // compared against.
        paint(pos, UnderlayCollision.localShape(now), link, previous.getMaterialId());
    }

    /** A paint burst along {@code shape}, in the colour {@code link} brings compared with {@code was}. */
    private static void paint(BlockPos pos, VoxelShape shape, String link, String was) {
        // The name is "decobrush_" plus a colour, for example decobrush_red.
        String particle = "decobrush_" + brushColour(link, was);
        burst(pos, shape, () -> particle);
    }

    /**
     * Scatters short bursts over {@code shape}'s boxes: one per four quarter-block cells of the
     * overall bounds, floored at 4 and capped at 48, each taking a particle from {@code particle}.
     */
    private static void burst(BlockPos pos, VoxelShape shape, Supplier<String> particle) {
        List<AABB> boxes = shape.toAabbs();
        // An empty shape falls back to a full cube, so the burst still shows.
        if (boxes.isEmpty()) boxes = List.of(new AABB(0, 0, 0, 1, 1, 1));
        // Points are spread over the boxes in proportion to their volume.
        double minX = 1e9, minY = 1e9, minZ = 1e9, maxX = -1e9, maxY = -1e9, maxZ = -1e9;
        double totalWeight = 0;
        double[] upTo = new double[boxes.size()];
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            minX = Math.min(minX, box.minX); minY = Math.min(minY, box.minY); minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX); maxY = Math.max(maxY, box.maxY); maxZ = Math.max(maxZ, box.maxZ);
            // A flat box scores ~0 from its own volume; floor each axis at two pixels so it still gets picked.
            totalWeight += Math.max(0.125, box.getXsize()) * Math.max(0.125, box.getYsize()) * Math.max(0.125, box.getZsize());
            // upTo holds the running total of box weights; boxes weighing 0.5 and 0.25 give [0.5,
            // 0.75].
            upTo[i] = totalWeight;
        }
        // A full block gives 4 * 4 * 4 / 4 = 16 points and a bottom slab 4 * 2 * 4 / 4 = 8. A 0.1
        // cube gives 1 / 4, truncated to 0 and then raised to 4, while a 3-block cube gives 432
        // and is capped at 48.
        int points = (int) (Math.ceil((maxX - minX) * 4) * Math.ceil((maxY - minY) * 4)
                * Math.ceil((maxZ - minZ) * 4) / 4.0);
        points = Math.max(4, Math.min(48, points));
        Random random = new Random();
        for (int i = 0; i < points; i++) {
            double pick = random.nextDouble() * totalWeight;          // weight each box by its own volume
            int picked = 0;
            while (picked < upTo.length - 1 && upTo[picked] < pick) picked++;
            AABB box = boxes.get(picked);
            // A point uniform inside the chosen box, moved from block-local coordinates to the
            // world position of the block.
            Vec3 at = new Vec3(pos.getX() + box.minX + box.getXsize() * random.nextDouble(),
                    pos.getY() + box.minY + box.getYsize() * random.nextDouble(),
                    pos.getZ() + box.minZ + box.getZsize() * random.nextDouble());
            // Each point is its own 5-tick burst through play, so it counts toward the 256 cap and
            // carries no block for the distance gate.
            play(particle.get(), at, 5);
        }
    }

    /**
     * A paint burst over a repainted vehicle's bounding box - same brush particle, one per four
     * quarter-block cells floored at 4 and capped at 48, in the colour the new entry brings
     * compared with {@code was}.
     */
    public static void onVehicleRepainted(DecoVehicleEntity vehicle, String was) {
        // The bounding box is already in world coordinates, so no block offset is added.
        AABB box = vehicle.getBoundingBox();
        // The vehicle's current entry id is the new ref, compared against was.
        String particle = "decobrush_" + brushColour(vehicle.entryId(), was);
        // Same count rule as burst; for example, a 2 by 1 by 3 box gives 8 * 4 * 12 / 4 = 96
        // points, capped at 48.
        int points = (int) (Math.ceil(box.getXsize() * 4) * Math.ceil(box.getYsize() * 4)
                * Math.ceil(box.getZsize() * 4) / 4.0);
        points = Math.max(4, Math.min(48, points));
        Random random = new Random();
        for (int i = 0; i < points; i++) {
            Vec3 at = new Vec3(box.minX + box.getXsize() * random.nextDouble(),
                    box.minY + box.getYsize() * random.nextDouble(),
                    box.minZ + box.getZsize() * random.nextDouble());
            play(particle, at, 5);
        }
    }

    /** A placed block's catalogue entry, for blocks this mod registered. */
    private static JsonContainer.Entry meta(Block block) {
        // Any other block returns null, and the caller then plays nothing.
        if (block instanceof DecocraftBlock deco) return deco.meta;
        if (block instanceof DecoAnimatedBlock animated) return animated.meta;
        return null;
    }

    /** The colour names a brush particle exists for. */
    static final Set<String> BRUSH_COLOURS = Set.of(
            "birch", "black", "blue", "brass", "brown", "cherry", "clay", "copper", "cream", "cyan",
            "ebony", "gold", "gray", "green", "iron", "lightblue", "lightgray", "lime", "magenta",
            "mint", "netherite", "oak", "orange", "poplar", "pastelblue", "pastelcyan", "pastelgreen",
            "pastellime", "pastelorange", "pastelpink", "pastelpurple", "pastelred", "pastelyellow",
            "pink", "purple", "rainbow", "red", "rosegold", "seafoam", "silver", "spruce",
            "white", "yellow");

    /**
     * The colour the brush particle wears: scanning {@code ref}'s colour words from the last, the
     * first one that differs from the word at the same place in {@code previous}. If none differs,
     * the last colour word; if {@code ref} has no colour word at all, its texture's colour, or white.
     */
    static String brushColour(String ref, String previous) {
        List<String> now = colourWords(ref);
        List<String> before = previous != null ? colourWords(previous) : List.of();
        // Scanning starts from the last colour word, so the later word in a ref decides first.
        for (int i = now.size() - 1; i >= 0; i--) {
            // For example, ref chair_red_oak against chair_blue_oak gives [red, oak] and [blue,
            // oak]: oak matches, then red differs from blue, so red is returned. A word past the
            // end of the old list is returned at once.
            if (i >= before.size() || !now.get(i).equals(before.get(i))) return now.get(i);
        }
        // No colour word in the name: the texture decides.
        if (now.isEmpty()) {
            // Only a ref with no colour word at all falls back to the texture, then to white.
            String painted = textureColour(ref);
            return painted != null ? painted : "white";
        }
        // Every word matched the old ref, so the last one is used; for identical refs lamp_red and
        // lamp_red this is red.
        return now.get(now.size() - 1);
    }

    /** The colour of the texture a ref's entry uses, via {@link BrushPaintColour}, or null for an
     *  unknown ref. */
    private static String textureColour(String ref) {
        // A null or unknown ref gives null here, which brushColour turns into white.
        JsonContainer.Entry entry = ref == null ? null : ModuleBlocks.MAT_TO_ENTRY.get(ref);
        if (entry == null) return null;
        // A flipbook entry passes its image count; any other entry passes 1.
        return BrushPaintColour.of(entry.material,
                entry.flipbook != null ? entry.flipbook.images : 1);
    }

    /** The colour names a ref spells, in order - two-word colours folded back into one
     *  ('light'+'blue' is not light THEN blue). */
    private static List<String> colourWords(String ref) {
        // Lowercased, with grey turned into gray, then split on runs of non-letters, digits
        // included; Light_Grey_Lamp becomes light, gray, lamp.
        String[] words = ref.toLowerCase(Locale.ROOT).replace("grey", "gray").split("[^a-z]+");
        List<String> found = new ArrayList<>();
        for (int i = 0; i < words.length; i++) {
            // The joined pair is tried first, and i++ skips its second word; light_blue_lamp
            // yields lightblue, not blue, and light alone is not a colour.
            if (i + 1 < words.length && BRUSH_COLOURS.contains(words[i] + words[i + 1])) found.add(words[i++] + words[i]);
            else if (BRUSH_COLOURS.contains(words[i])) found.add(words[i]);
        }
        return found;
    }

    /** Ages the burst emitters, retiring the ones whose burst has passed and are now spent. */
    public static void tick() {
        for (Iterator<Source> it = SOURCES.iterator(); it.hasNext();) {
            Source src = it.next();
            // The pre-decrement pauses the emitter from the tick on which left drops below zero.
            src.emitter.paused = --src.left < 0;
            src.emitter.tick(0.05F, src.at);
            // A burst is removed only after its time is over and its last particle has died, so
            // particles finish aging.
            if (src.left < 0 && !src.emitter.hasLiveParticles()) it.remove();
        }
    }

    /** Drops every burst, as on a world reload. */
    public static void clear() {
        SOURCES.clear();
        // LeafTone's state is cleared together with the bursts.
        LeafTone.clear();
    }

    /** Draws the live bursts in two passes - non-glowing first, then glowing. */
    public static void render(PoseStack matrices, DecoBuffers buffers, Vec3 cameraPos) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        // Pass 0 draws non-glowing bursts and pass 1 glowing ones, so glowing bursts always come
        // after the others.
        for (int pass = 0; pass < 2; pass++) {
            renderLayer(matrices, buffers, cameraPos, client, pass == 1);
        }
    }

    private static void renderLayer(PoseStack matrices, DecoBuffers buffers, Vec3 cameraPos, Minecraft client,
                                    boolean glowing) {
        for (Source src : SOURCES) {
            if (!src.emitter.hasLiveParticles() || SnowstormParticleRenderer.glows(src.emitter) != glowing) continue;
            // Bursts from blocks too far from the camera are not drawn.
            if (!blockShown(src.block, cameraPos)) continue;
            matrices.pushPose();
            matrices.translate(src.at.x - cameraPos.x, src.at.y - cameraPos.y, src.at.z - cameraPos.z);
            // Light is sampled at the block that contains the burst's point.
            SnowstormParticleRenderer.render(src.emitter, matrices, buffers, LightCoordsUtil.getLightCoords(client.level, BlockPos.containing(src.at)),
                    src.at, cameraPos);
            matrices.popPose();
        }
    }
}
