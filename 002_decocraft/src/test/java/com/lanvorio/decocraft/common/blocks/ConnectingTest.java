/*
 * Places connecting decoration blocks in a row, adds and breaks neighbours, and checks the model
 * piece and shape each block ends up with. Each test joins a fresh player before it runs and
 * removes them after. use puts an item in the main hand and uses it on the top face of a position;
 * place does the same with a decoration's block item. piece resolves the block's current model
 * name from its meta, its neighbour mask, its facing and its stored piece.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.properties.ConnectShapes;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectingTest {
    private static final Host HOST = HostStart.HOST;
    /**
     * Filled in before each test from the player just joined, so every test uses that player's own
     * level.
     */
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void join() {
        HOST.join();
        player = HOST.player;
        level = player.level();
    }

    @AfterEach
    void leave() {
        HOST.leave();
    }

    private void use(Item item, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // When pos holds air, which is replaceable, a block item placed this way goes into pos
        // itself rather than the space above it.
        item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    private void place(String id, BlockPos pos) {
        use(ModuleBlocks.DECOBLOCKS.get(id).asItem(), pos);
    }

    private String piece(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        DecoConnectingBlock block = (DecoConnectingBlock) state.getBlock();
        // The neighbour mask comes from the live block state, so the name follows whatever
        // neighbours are there now.
        return ConnectShapes.pick(block.meta, block.worldMask(state), state.getValue(BlockStateProperties.HORIZONTAL_FACING), block.pieceOf(state)).model();
    }

    @Test
    void piecesFollowNeighboursPlacedAndBrokenAndTheSwitchPicksAVariant() {
        BlockPos west = new BlockPos(4000, 64, 0), mid = west.relative(Direction.EAST), east = mid.relative(Direction.EAST);
        place("use_rail", west);
        place("use_bar", west.relative(Direction.WEST));
        // A rail with only a bar to its west shows "chair".
        assertEquals("chair", piece(west));
        place("use_rail", mid);
        place("use_rail", east);
        // Adding two rails east of it sets west's EAST property, makes the middle rail "lamp" and
        // turns west into "decobench".
        assertTrue(level.getBlockState(west).getValue(BlockStateProperties.EAST));
        assertEquals("lamp", piece(mid));
        assertEquals("decobench", piece(west));
        level.destroyBlock(mid, false);
        // Breaking the middle rail clears EAST on west, which goes back to "chair".
        assertFalse(level.getBlockState(west).getValue(BlockStateProperties.EAST));
        assertEquals("chair", piece(west));
        // The wrench switches west to the "use_cart" variant.
        use(DecoBenches.TOOL_ITEMS.get("use_wrench"), west);
        assertEquals("use_cart", piece(west));
    }

    @Test
    void ruledShapeFollowsNeighboursUntilPickedByHand() {
        BlockPos west = new BlockPos(4000, 64, 4), mid = west.relative(Direction.EAST), east = mid.relative(Direction.EAST);
        place("use_bar", mid);
        DecoConnectingBlock bar = (DecoConnectingBlock) level.getBlockState(mid).getBlock();
        // Alone the bar has shape 0; a bar to the west makes it 2, and one on each side makes it
        // 1.
        assertEquals(0, bar.shapeOf(level.getBlockState(mid)));
        place("use_bar", west);
        assertEquals(2, bar.shapeOf(level.getBlockState(mid)));
        place("use_bar", east);
        assertEquals(1, bar.shapeOf(level.getBlockState(mid)));

        Item wrench = DecoBenches.TOOL_ITEMS.get("use_wrench");
        // After the wrench has picked a shape by hand, breaking and replacing a neighbour leaves
        // the shape at 0.
        use(wrench, mid);
        assertEquals(0, bar.shapeOf(level.getBlockState(mid)));
        level.destroyBlock(east, false);
        place("use_bar", east);
        assertEquals(0, bar.shapeOf(level.getBlockState(mid)));
        // Further wrench uses step through the shapes: two more give 2 and one more gives 1.
        use(wrench, mid);
        use(wrench, mid);
        assertEquals(2, bar.shapeOf(level.getBlockState(mid)));
        use(wrench, mid);
        assertEquals(1, bar.shapeOf(level.getBlockState(mid)));
    }
}
