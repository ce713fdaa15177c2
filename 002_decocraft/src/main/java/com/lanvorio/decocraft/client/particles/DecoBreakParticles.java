/*
 * Rewrites the shape that break particles are spawned from for decocraft blocks, so large
 * multi-cell models shed particles from small, evenly spread boxes. shed filters blocks and caches
 * one result per source shape; cells cuts the shape along the block grid, bounds each cell's
 * content, shrinks it with shrunk and keeps an evenly strided subset.
 */
package com.lanvorio.decocraft.client.particles;

import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shapes for breaking particles of decocraft blocks.
 *
 * <p>A shape spanning more than one block cell is split along the block grid:
 * each cell a box passes through becomes one box over the part that is really
 * there, shrunk to at most {@link #CELL_BOX} per side around its centre, and at
 * most about {@link #MAX_CELLS} of those boxes are kept.
 */
@Environment(EnvType.CLIENT)
public final class DecoBreakParticles {

	private DecoBreakParticles() {
	}

	/** Roughly the most boxes a shed shape keeps. */
	private static final int MAX_CELLS = 32;

	/** The largest side of a shed box. */
	private static final double CELL_BOX = 0.5;

	/** Shed shapes per source shape, weakly keyed. */
	private static final Map<VoxelShape, VoxelShape> CACHE =
			Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * The shape to shed break particles from.
	 *
	 * <p>Non-decocraft blocks and empty shapes keep their own shape.
	 */
	public static VoxelShape shed(BlockState state, VoxelShape shape) {
		// filler blocks emit no break particles.
		if (state.getBlock() instanceof DecoFillerBlock) {
			// An empty shape spawns no particles at all.
			return Shapes.empty();
		}
		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (id == null || !"decocraft".equals(id.getNamespace()) || shape.isEmpty()) {
			// Such shapes are returned unchanged and never enter the cache.
			return shape;
		}
		return CACHE.computeIfAbsent(shape, DecoBreakParticles::cells);
	}

	/** One shed shape: each grid cell the source crosses -> a box over its content there. */
	private static VoxelShape cells(VoxelShape shape) {
		AABB bounds = shape.bounds();
		// The 1.0E-4 nudge keeps a face sitting on a grid line from claiming an extra cell: a maxX
		// of 2.00001 gives ceil(1.99991) = 2.
		int x0 = (int) Math.floor(bounds.minX + 1.0E-4);
		int x1 = (int) Math.ceil(bounds.maxX - 1.0E-4);
		int y0 = (int) Math.floor(bounds.minY + 1.0E-4);
		int y1 = (int) Math.ceil(bounds.maxY - 1.0E-4);
		int z0 = (int) Math.floor(bounds.minZ + 1.0E-4);
		int z1 = (int) Math.ceil(bounds.maxZ - 1.0E-4);
		// a source within one cell sheds as its bounding box.
		if (x1 - x0 <= 1 && y1 - y0 <= 1 && z1 - z0 <= 1) {
			return Shapes.create(bounds);
		}
		List<AABB> parts = shape.toAabbs();
		List<AABB> boxes = new ArrayList<>();
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				for (int z = z0; z < z1; z++) {
					AABB cell = new AABB(x, y, z, x + 1, y + 1, z + 1);
					AABB filled = null;
					for (AABB part : parts) {
						if (part.intersects(cell)) {
							AABB in = part.intersect(cell);
							// minmax grows the bounding box over every part inside this cell, so
							// separate pieces in one cell become a single box.
							filled = filled == null ? in : filled.minmax(in);
						}
					}
					if (filled != null) {
						// cap the box at a particle-sized tile around its centre.
						boxes.add(shrunk(filled));
					}
				}
			}
		}
		// keep about MAX_CELLS boxes, taken at an even stride.
		VoxelShape out = Shapes.empty();
		// With 100 boxes the stride is 3.125, taking indices 0, 3, 6, 9, 12 and so on, 32 boxes in
		// all; with 32 or fewer the stride is 1 and all are kept.
		double step = Math.max(1, boxes.size() / (double) MAX_CELLS);
		for (double i = 0; i < boxes.size(); i += step) {
			out = Shapes.or(out, Shapes.create(boxes.get((int) i)));
		}
		return out;
	}

	/** The box at the same centre with each side clamped to between 0.02 and {@link #CELL_BOX}. */
	private static AABB shrunk(AABB box) {
		double cx = (box.minX + box.maxX) / 2.0;
		double cy = (box.minY + box.maxY) / 2.0;
		double cz = (box.minZ + box.maxZ) / 2.0;
		// A 1 by 0.2 by 0.004 box gets half-sides 0.25, 0.1 and 0.01, the last raised to the 0.01
		// floor.
		double hx = Math.max(0.01, Math.min(CELL_BOX, box.getXsize()) / 2.0);
		double hy = Math.max(0.01, Math.min(CELL_BOX, box.getYsize()) / 2.0);
		double hz = Math.max(0.01, Math.min(CELL_BOX, box.getZsize()) / 2.0);
		return new AABB(cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz);
	}
}
