/*
 * Checks the chunk-load repair that turns the plain filler cells of roof blocks, as stored by
 * older saves, into roof fillers that keep rain out. It reads the effect through the chunk's
 * MOTION_BLOCKING heightmap. oldFiller writes cell states straight into the chunk, so no placement
 * logic changes them, and load fires Fabric's CHUNK_LOAD event with a generated flag, as the
 * server does. The tests show that generated chunks are left alone and that cells whose master is
 * gone are cleared. They also show that fillers of non-roof masters stay plain, and that a roof on
 * a chunk edge repairs its cell in the neighbouring chunk and marks that chunk unsaved.
 */
package com.lanvorio.decocraft.common.blocks;

import static com.lanvorio.decocraft.HostStart.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.common.ModuleBlocks;
import java.util.Set;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;

/** Roofs at y 110 in chunks x 444..447 (blocks 7104..7167). */
class RoofRainTest {
    private final ServerLevel level = HOST.server.overworld();

    private LevelChunk chunk(int blockX) {
        // The chunk must already be loaded. Chunk z 0 covers block z 0..15, which is why the tests
        // use z 8. For x 7110, 7110 >> 4 is chunk 444.
        return level.getChunkSource().getChunkNow(blockX >> 4, 0);
    }

    /** A filler cell as an older save left it: a plain FILLER pointing at master. */
    private void oldFiller(BlockPos cell, BlockPos master) {
        // stateFor is given the cell's offset from its master: (-1, 0, 0) for the cell west of it.
        // The write goes to the chunk, not through Level.setBlock.
        chunk(cell.getX()).setBlockState(cell, DecoFillerBlock.stateFor(cell.subtract(master), false, false), 0);
    }

    /** The roof (three cells wide along x) as an older save left it. */
    private void oldRoof(BlockPos master) {
        // Flag 2 sends the change to clients without neighbour updates. The two plain fillers
        // follow, one on each side.
        level.setBlock(master, ModuleBlocks.DECOBLOCKS.get("roofrain_roof").defaultBlockState(), 2);
        oldFiller(master.relative(Direction.WEST), master);
        oldFiller(master.relative(Direction.EAST), master);
    }

    private void load(LevelChunk chunk, boolean generated) {
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, generated);
    }

    private static int rainTop(LevelChunk chunk, BlockPos column) {
        // Reads the raw heightmap entry for the column. The index is the x within the chunk plus
        // 16 times the z, so 7109 at z 8 gives 5 + 128 = 133. The tests expect 111 where a cell at
        // y 110 blocks motion.
        return (int) chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING).getRawData()[(column.getX() & 15) + (column.getZ() & 15) * 16];
    }

    @Test
    void aStoredChunkLoadedBackTurnsItsRoofsFillersIntoRoofFillersAndKeepsTheRainOut() {
        BlockPos master = new BlockPos(7110, 110, 8);
        oldRoof(master);
        LevelChunk chunk = chunk(7110);
        // The heightmap is primed so that it reflects the cells written straight into the chunk
        // before the load runs.
        Heightmap.primeHeightmaps(chunk, Set.of(Heightmap.Types.MOTION_BLOCKING));
        assertNotEquals(111, rainTop(chunk, master.relative(Direction.WEST)), "rain falls through a plain filler");

        // A false generated flag means a chunk read from storage, which is the only kind repaired.
        load(chunk, false);
        for (BlockPos cell : new BlockPos[] {master.relative(Direction.WEST), master.relative(Direction.EAST)}) {
            BlockState state = level.getBlockState(cell);
            assertSame(ModuleBlocks.ROOF_FILLER, state.getBlock());
            assertEquals(master, DecoFillerBlock.masterOf(state, cell));
            assertEquals(111, rainTop(chunk, cell));
        }
        // The chunk is marked unsaved, so the repaired cells get written back.
        assertTrue(chunk.isUnsaved());
    }

    @Test
    void onlyStoredChunksAreRepairedOrphanedCellsAreClearedAndOtherMastersKeepPlainFillers() {
        BlockPos roof = new BlockPos(7122, 110, 8);
        oldRoof(roof);
        // A generated chunk must not be repaired: its roof's west cell stays a plain FILLER.
        load(chunk(7122), true);
        assertSame(ModuleBlocks.FILLER, level.getBlockState(roof.relative(Direction.WEST)).getBlock(), "a generated chunk is left alone");

        BlockPos orphan = new BlockPos(7126, 110, 8);
        // The orphan points at a master at x 7127, where nothing was placed.
        oldFiller(orphan, orphan.relative(Direction.EAST));
        BlockPos plain = new BlockPos(7130, 110, 8);
        // A master that is not a roof; its filler has to stay plain.
        level.setBlock(plain, ModuleBlocks.DECOBLOCKS.get("vehicle_road").defaultBlockState(), 2);
        oldFiller(plain.relative(Direction.EAST), plain);

        // Loading the same chunk as stored now covers all three cases at once.
        load(chunk(7122), false);
        assertSame(ModuleBlocks.ROOF_FILLER, level.getBlockState(roof.relative(Direction.WEST)).getBlock());
        assertTrue(level.getBlockState(orphan).isAir(), "DecoFootprintRepair clears a cell whose master is gone");
        assertSame(ModuleBlocks.FILLER, level.getBlockState(plain.relative(Direction.EAST)).getBlock());
    }

    @Test
    void aRoofOnTheChunksRimPromotesItsFillerInTheLoadedNeighbour() {
        // x 7151 is the last column of chunk 446 (7151 & 15 is 15), so the roof's east cell at
        // 7152 lies in chunk 447.
        BlockPos master = new BlockPos(7151, 110, 8);
        oldRoof(master);
        LevelChunk neighbour = chunk(7152);
        load(chunk(7151), false);
        assertSame(ModuleBlocks.ROOF_FILLER, level.getBlockState(master.relative(Direction.EAST)).getBlock());
        // The repair marks the neighbour unsaved, not only the chunk being loaded.
        assertTrue(neighbour.isUnsaved());
    }
}
