/*
 * Repairs footprints in a freshly loaded chunk: a filler cell whose master is gone (for example
 * after the master was replaced while the cell's chunk was unloaded) is cleared, keeping its
 * water. Cells whose master lies in a chunk that is not loaded are left for later. It runs first
 * in RoofRain, inside a DecoFillerBlock cleanup bracket, and writes straight into the chunks as
 * RoofRain does, so clearing a cell never tears down a master.
 */
package com.lanvorio.decocraft.common.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Chunk-load repair of multi-cell footprints: orphaned filler cells are cleared.
 */
public final class DecoFootprintRepair {

	private DecoFootprintRepair() {
	}

	/** Clears the orphaned filler cells of the chunk; true when the chunk changed. */
	public static boolean onChunkLoad(ServerLevel level, LevelChunk chunk) {
		LevelChunkSection[] sections = chunk.getSections();
		int minBlockX = chunk.getPos().getMinBlockX();
		int minBlockZ = chunk.getPos().getMinBlockZ();
		boolean changed = false;
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int index = 0; index < sections.length; index++) {
			LevelChunkSection section = sections[index];
			// Sections whose palette holds no filler are skipped without a scan.
			if (section == null || section.hasOnlyAir()
					|| !section.getStates().maybeHas(state -> state.getBlock() instanceof DecoFillerBlock)) {
				continue;
			}
			int sectionY = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index));
			for (int y = 0; y < 16; y++) {
				for (int z = 0; z < 16; z++) {
					for (int x = 0; x < 16; x++) {
						BlockState state = section.getBlockState(x, y, z);
						if (!(state.getBlock() instanceof DecoFillerBlock)) {
							continue;
						}
						at.set(minBlockX + x, sectionY + y, minBlockZ + z);
						BlockState master = loaded(level, chunk, DecoFillerBlock.masterOf(state, at));
						if (master != null && !DecoFootprint.isMaster(master)) {
							BlockState empty = state.getValue(DecoFillerBlock.WATERLOGGED)
									? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
							chunk.setBlockState(at.immutable(), empty, 0);
							changed = true;
						}
					}
				}
			}
		}
		return changed;
	}

	/** The block at pos from this chunk or a loaded neighbour; null when its chunk is not loaded. */
	private static BlockState loaded(ServerLevel level, LevelChunk chunk, BlockPos pos) {
		int chunkX = SectionPos.blockToSectionCoord(pos.getX());
		int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());
		if (chunkX == chunk.getPos().x() && chunkZ == chunk.getPos().z()) {
			return chunk.getBlockState(pos);
		}
		LevelChunk neighbour = level.getChunkSource().getChunkNow(chunkX, chunkZ);
		return neighbour == null ? null : neighbour.getBlockState(pos);
	}
}
