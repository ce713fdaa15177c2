/*
 * Keeps a client-side set of block positions whose current state should emit the stored locator
 * particles of its model. register wires chunk load to scan, chunk unload to forget and disconnect
 * to a plain clear of the set, while onBlockChanged keeps the set current between loads. A
 * position leaving the set through a block change or an unload also has its emitters removed from
 * ParticleEmitterManager. positions() hands out a copy, so callers never iterate the live set
 * while these events change it.
 */
package com.lanvorio.decocraft.client.particles;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Which placed blocks emit their model's locator particles, tracked on the client. Positions are
 * collected when chunks load, updated as blocks change, and dropped when chunks unload or the
 * client disconnects; dropping a position also removes its emitters from the
 * {@link ParticleEmitterManager}.
 */
@Environment(EnvType.CLIENT)
public final class StaticParticleIndex {
    /**
     * A HashSet, so adding a position twice (once by the chunk scan, again by a block change)
     * keeps a single entry; only immutable positions are stored here.
     */
    private static final Set<BlockPos> POSITIONS = new HashSet<>();

    private StaticParticleIndex() {
    }

    /** Hooks the chunk load/unload and disconnect events. */
    public static void register() {
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> scan(chunk));
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> forget(chunk));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> POSITIONS.clear());
    }

    /** A copy of the tracked positions in loaded chunks. */
    public static List<BlockPos> positions() {
        // A fresh list on every call, so callers can iterate it while chunk and block events keep
        // changing the set.
        return new ArrayList<>(POSITIONS);
    }

    /**
     * Whether a block state should emit its stored particles: a non-animated Decocraft block, lit if
     * it has a lit property, not the unlit half of a lit pair, and whose model has locators.
     */
    static boolean candidate(BlockState state) {
        if (!(state.getBlock() instanceof DecocraftBlock deco)) return false;
        // Blocks that are not DecocraftBlock never qualify, and animated entries are excluded too.
        if (Objects.equals(deco.meta.type, "animated")) return false;
        // States without the LIT property pass this check; states that have it pass only while
        // lit.
        if (state.hasProperty(DecoLight.LIT) && !state.getValue(DecoLight.LIT)) return false;
        // The unlit twin of a lit device shares its model, so it would otherwise emit as well.
        if (unlitHalf(deco.meta)) return false;
        // A null or empty locator list means there is nothing to emit, so such a model never
        // qualifies.
        return deco.model != null && deco.model.locators != null && !deco.model.locators.isEmpty();
    }

    /**
     * Whether {@code entry} is the unlit half of a two-half device: a non-emitting entry whose
     * {@link JsonContainer.OnUse#link} resolves to a lit entry sharing its model.
     */
    private static boolean unlitHalf(JsonContainer.Entry entry) {
        // Only a scripted entry that gives no light (light of 0 or less) and has an on_use link
        // can be an unlit half.
        if (entry.script == null || entry.script.light > 0 || entry.script.on_use == null
                || entry.script.on_use.link == null) return false;
        // The link is resolved as a material id; an unknown id gives null, and the entry then
        // counts as a normal block.
        JsonContainer.Entry lit = ModuleBlocks.MAT_TO_ENTRY.get(entry.script.on_use.link);
        return lit != null && lit.script != null && lit.script.light > 0
                && Objects.equals(lit.model, entry.model);
    }

    /** A block changed in the world: join the index, or forget the position. A block that stops
     *  qualifying also drops its emitters. */
    public static void onBlockChanged(BlockPos pos, BlockState state) {
        // An immutable copy, because the caller may pass a reused mutable position, and a stored
        // key that changed later would break the set's hashing.
        BlockPos fixed = pos.immutable();
        if (candidate(state)) {
            POSITIONS.add(fixed);
        } else if (POSITIONS.remove(fixed)) {
            ParticleEmitterManager.removeEmitters(fixed);
        }
    }

    /** Collects a freshly loaded chunk's qualifying positions, skipping sections that are empty or
     *  hold no qualifying state without unpacking them. */
    private static void scan(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            // The palette check is a cheap prefilter: a section with no qualifying state in its
            // palette is skipped, and a true result still needs the per-block scan below.
            if (section.hasOnlyAir() || !section.getStates().maybeHas(StaticParticleIndex::candidate)) continue;
            // Shifting the section Y left by 4 gives its lowest block Y; for example, section Y -4
            // gives minY -64.
            int minY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        if (candidate(section.getBlockState(x, y, z))) {
                            // Local coordinates 0 to 15 are added to the section's minimums; for
                            // example, chunk X 2 gives minX 32, and local x 5 gives block X 37.
                            POSITIONS.add(new BlockPos(minX + x, minY + y, minZ + z));
                        }
                    }
                }
            }
        }
    }

    /** Drops a chunk's positions when it unloads, removing their emitters as well. */
    private static void forget(LevelChunk chunk) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        POSITIONS.removeIf(pos -> {
            // Only X and Z are tested, because a chunk spans every height; with minX 32, block X
            // 32 to 47 counts as inside.
            boolean inside = pos.getX() >= minX && pos.getX() < minX + 16
                    && pos.getZ() >= minZ && pos.getZ() < minZ + 16;
            // Emitters are removed inside the predicate, so each dropped position is cleaned up in
            // the same pass.
            if (inside) ParticleEmitterManager.removeEmitters(pos);
            return inside;
        });
    }
}
