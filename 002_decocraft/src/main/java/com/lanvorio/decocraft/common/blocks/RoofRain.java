/*
 * Repairs loaded chunks so rain does not fall under multiblock roofs: fillers whose master is a
 * roof block become ROOF_FILLER, including fillers in loaded neighbour chunks that belong to roof
 * blocks near this chunk's edge. DecoFootprintRepair runs first, inside a DecoFillerBlock cleanup
 * bracket that the finally block always closes. The chunk scan sets two flags: one marking that
 * roof-related blocks are present, which triggers a re-prime of the two rain heightmaps, and one
 * marking that data changed, which decides whether the chunk is flagged for saving.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.ModuleBlocks;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Chunk-load repair that keeps rain out from under multiblock roofs.
 *
 * <p>On load, {@link DecoFootprintRepair#onChunkLoad} runs first; then every
 * {@link ModuleBlocks#FILLER} whose master is a roof block is turned into a
 * {@link ModuleBlocks#ROOF_FILLER}, and the rain heightmaps of chunks holding roof
 * blocks are re-primed.</p>
 */
public final class RoofRain {

	/** The heightmap kinds re-primed for chunks that hold roof blocks. */
	private static final Set<Heightmap.Types> RAIN = EnumSet.of(
			Heightmap.Types.MOTION_BLOCKING,
			Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);

	private RoofRain() {
	}

	/**
	 * Turns every roof-owned filler in a freshly loaded chunk into a
	 * {@link ModuleBlocks#ROOF_FILLER}, promotes fillers of rim roof blocks in loaded
	 * neighbour chunks, and primes the chunk's rain heightmaps.
	 *
	 * <p>Sections whose palette holds neither a roof block nor a filler are skipped.</p>
	 */
	public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
		Block filler = ModuleBlocks.FILLER;
		Block roofFiller = ModuleBlocks.ROOF_FILLER;
		// Nothing is done while either filler block is unregistered.
		if (filler == null || roofFiller == null) {
			return;
		}

		LevelChunkSection[] sections = chunk.getSections();
		int minBlockX = chunk.getPos().getMinBlockX();
		int minBlockZ = chunk.getPos().getMinBlockZ();
		// on means the chunk holds a roof block or roof filler; contributes means chunk data
		// changed and must be saved.
		boolean on = false;
		boolean contributes = false;
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

		// Matches reach in fillersAround: a roof block at x and z 4..11 has every filler within ±4
		// inside 0..15, while one at x = 3 can have a filler at x = -1 in the next chunk.
		int rim = 4; // distance from the chunk edge within which fillers may cross the border
		// The finally block pairs endCleanup with this call even if the repair or scan throws.
		DecoFillerBlock.beginCleanup();
		try {
			contributes = DecoFootprintRepair.onChunkLoad(level, chunk);

			for (int index = 0; index < sections.length; index++) {
				LevelChunkSection section = sections[index];
				if (section == null || section.hasOnlyAir()) {
					continue;
				}
				// The palette check skips whole sections that cannot contain a filler, roof filler
				// or roof block, avoiding the 4096-cell scan.
				if (!section.getStates().maybeHas(state -> state.getBlock() == filler
						|| state.getBlock() == roofFiller || DecoFillerBlock.isRoof(state.getBlock()))) {
					continue; // nothing here this pass deals with
				}

				// Block Y of the section's bottom layer, added to the local y below to get world
				// coordinates.
				int sectionY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
				for (int y = 0; y < 16; y++) {
					for (int z = 0; z < 16; z++) {
						for (int x = 0; x < 16; x++) {
							BlockState state = section.getBlockState(x, y, z);
							Block block = state.getBlock();

							// Existing roof fillers need no change but still mean the heightmaps
							// should be re-primed.
							if (block == roofFiller) {
								on = true;
								continue;
							}

							if (block == filler) {
								at.set(minBlockX + x, sectionY + y, minBlockZ + z);
								// masterOf gives the master position for this filler; loaded
								// returns null when that position's chunk is not loaded, and the
								// filler is then left unchanged.
								BlockState master = loaded(level, chunk, DecoFillerBlock.masterOf(state, at));
								if (master != null && DecoFillerBlock.isRoof(master.getBlock())) {
									// The master is a roof: swap in the roof filler directly.
									chunk.setBlockState(at.immutable(), asRoof(state, roofFiller), 0);
									on = true;
									contributes = true;
								}
								continue;
							}

							if (!DecoFillerBlock.isRoof(block)) {
								continue;
							}

							on = true;
							// Interior roof blocks are skipped because all their fillers lie in
							// this chunk and are handled when the scan reaches them.
							if (x >= rim && x < 16 - rim && z >= rim && z < 16 - rim) {
								continue; // interior: its fillers cannot reach a neighbouring chunk
							}

							// A rim roof block may have fillers in the neighbouring chunks;
							// promote only those that share this block as master.
							at.set(minBlockX + x, sectionY + y, minBlockZ + z);
							fillersAround(level, chunk, at.immutable(), filler, roofFiller);
						}
					}
				}
			}
		} finally {
			DecoFillerBlock.endCleanup();
		}

		// Only chunks holding roof blocks get their rain heightmaps re-primed.
		if (on && primeRain(chunk)) {
			contributes = true;
		}

		// Mark anything changed for the save.
		if (contributes) {
			chunk.markUnsaved();
		}
	}

	/**
	 * The block at {@code pos}, read from this chunk or a loaded neighbour. Null for a
	 * chunk that is not loaded.
	 */
	private static BlockState loaded(ServerLevel level, LevelChunk chunk, BlockPos pos) {
		// Block coordinates converted to chunk coordinates to tell same-chunk positions from
		// neighbour ones.
		int chunkX = SectionPos.blockToSectionCoord(pos.getX());
		int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());

		// A same-chunk master is read straight off the chunk being loaded.
		if (chunkX == chunk.getPos().x() && chunkZ == chunk.getPos().z()) {
			return chunk.getBlockState(pos);
		}

		// getChunkNow gives only a chunk already loaded, else null, so no neighbour is loaded by
		// this lookup.
		LevelChunk neighbour = level.getChunkSource().getChunkNow(chunkX, chunkZ);
		return neighbour == null ? null : neighbour.getBlockState(pos);
	}

	/**
	 * Promotes the {@link ModuleBlocks#FILLER}s of the roof block at {@code master} that
	 * live in <b>loaded</b> neighbour chunks to {@link ModuleBlocks#ROOF_FILLER}s.
	 * Only fillers whose master is exactly {@code master} are touched, so fillers of
	 * adjacent buildings stay as they are.
	 */
	private static void fillersAround(ServerLevel level, LevelChunk chunk, BlockPos master, Block filler, Block roofFiller) {
		// A filler sits within this radius of its master.
		int reach = 4;
		LevelChunk cursor = null; // the loaded neighbour the walk is currently in

		// Walks the 9×9×9 cube around the master, 729 cells.
		for (BlockPos test : BlockPos.betweenClosed(
				master.offset(-reach, -reach, -reach), master.offset(reach, reach, reach))) {
			int chunkX = SectionPos.blockToSectionCoord(test.getX());
			int chunkZ = SectionPos.blockToSectionCoord(test.getZ());
			// Cells in the source chunk are left to the main scan, and cells outside build height
			// are skipped.
			if ((chunkX == chunk.getPos().x() && chunkZ == chunk.getPos().z())
					|| level.isOutsideBuildHeight(test)) {
				continue; // the source chunk is dealt with in-line above
			}

			// Consecutive cells usually lie in the same chunk, so the last lookup is reused.
			if (cursor == null || cursor.getPos().x() != chunkX || cursor.getPos().z() != chunkZ) {
				cursor = level.getChunkSource().getChunkNow(chunkX, chunkZ);
			}
			if (cursor == null) {
				continue;
			}

			BlockState state = cursor.getBlockState(test);
			// Only fillers whose computed master equals this exact position are promoted.
			if (state.getBlock() != filler || !master.equals(DecoFillerBlock.masterOf(state, test))) {
				continue;
			}

			// Direct write into the loaded neighbour, then tell the chunk map and mark
			// the neighbour for the save.
			BlockPos at = test.immutable();
			// The write uses flags 0, so the neighbour is marked for saving and blockChanged is
			// called to send the change to watching players.
			cursor.setBlockState(at, asRoof(state, roofFiller), 0);
			cursor.markUnsaved();
			level.getChunkSource().blockChanged(at);
		}
	}

	/** The roof filler that replaces this filler, keeping its offsets and waterlogging. */
	private static BlockState asRoof(BlockState filler, Block roofFiller) {
		// Copies the three offsets and waterlogging from the old filler; every other property
		// takes roofFiller's defaults.
		return roofFiller.defaultBlockState()
				.setValue(DecoFillerBlock.OFFSET_X, filler.getValue(DecoFillerBlock.OFFSET_X))
				.setValue(DecoFillerBlock.OFFSET_Y, filler.getValue(DecoFillerBlock.OFFSET_Y))
				.setValue(DecoFillerBlock.OFFSET_Z, filler.getValue(DecoFillerBlock.OFFSET_Z))
				.setValue(DecoFillerBlock.WATERLOGGED, filler.getValue(DecoFillerBlock.WATERLOGGED));
	}

	/** Re-primes the rain heightmaps and reports whether either actually changed. */
	private static boolean primeRain(LevelChunk chunk) {
		// Snapshots each rain heightmap, re-primes both, then compares; EnumSet iteration order is
		// fixed, so index lines up across both loops. The clone keeps the snapshot from changing
		// along with the live heightmap.
		long[][] before = new long[RAIN.size()][];
		int index = 0;
		for (Heightmap.Types type : RAIN) {
			before[index++] = chunk.getOrCreateHeightmapUnprimed(type).getRawData().clone();
		}

		Heightmap.primeHeightmaps(chunk, RAIN);

		index = 0;
		boolean changed = false;
		for (Heightmap.Types type : RAIN) {
			changed |= !Arrays.equals(before[index++], chunk.getOrCreateHeightmapUnprimed(type).getRawData());
		}
		return changed;
	}
}
