/*
 * Tests that clicking a deco block with a switching tool replaces it with another block, driving
 * the click through the same chain of steps the game uses. Each test joins the shared host first
 * and leaves it afterwards, so the player and level fields are refreshed per test. The click
 * helper puts the tool in the main hand, aims at the top face of the block's centre and returns
 * whichever result ends the chain. The assertions check both that result and the block left in the
 * cell.
 */
package com.lanvorio.decocraft.common.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModelSwitchToolTest {
    private static final Host HOST = HostStart.HOST;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void join() {
        // Join must run first, because the player, and through it the level, are read from the
        // host only after joining.
        HOST.join();
        player = HOST.player;
        // The level comes from the player, so blocks set by the tests sit in the same level the
        // player acts in.
        level = player.level();
    }

    @AfterEach
    void leave() {
        HOST.leave();
    }

    private static Block block(String id) {
        return ModuleBlocks.DECOBLOCKS.get(id);
    }

    /** The game's click on a block: the block's use of the item, its empty-hand use, then the item's own use. */
    private InteractionResult click(Item tool, BlockPos pos) {
        // The stack placed in the hand is the same one passed to the block, so the block and the
        // item see one object.
        ItemStack held = new ItemStack(tool);
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The block gets the first say, with the held stack, on a hit at its centre facing up.
        InteractionResult result = level.getBlockState(pos).useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
        // When the block asks to be tried with an empty hand, the same hit is retried as a use
        // without an item.
        if (result == InteractionResult.TRY_WITH_EMPTY_HAND) result = level.getBlockState(pos).useWithoutItem(level, player, hit);
        // Any result other than PASS ends the click, so the tool's own useOn runs only when the
        // block passed.
        if (result != InteractionResult.PASS) return result;
        return tool.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    @Test
    void theBrushAndAPackToolEachSwitchToTheirOwnLink() {
        BlockPos pos = new BlockPos(4040, 64, 0);
        // UPDATE_ALL (flag 3) places the block with neighbour and client updates.
        level.setBlock(pos, block("use_lamp_red").defaultBlockState(), Block.UPDATE_ALL);
        // The brush turns use_lamp_red into use_lamp_blue and reports SUCCESS from somewhere in
        // the chain.
        assertEquals(InteractionResult.SUCCESS, click(ModuleItems.DECOBRUSH, pos));
        assertEquals(block("use_lamp_blue"), level.getBlockState(pos).getBlock());

        // The cell is reset to red so that the pack tool starts from the same block. That tool
        // leads to green, not blue, which shows each tool follows its own link. Its result is not
        // checked.
        level.setBlock(pos, block("use_lamp_red").defaultBlockState(), Block.UPDATE_ALL);
        click(DecoBenches.TOOL_ITEMS.get("use_paint"), pos);
        assertEquals(block("use_lamp_green"), level.getBlockState(pos).getBlock());
    }

    @Test
    void aToolLeavesEntriesOfAnotherPackOrWithoutItsKeyAlone() {
        BlockPos other = new BlockPos(4040, 64, 2), blue = new BlockPos(4040, 64, 4);
        level.setBlock(other, block("use_lamp_other").defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(blue, block("use_lamp_blue").defaultBlockState(), Block.UPDATE_ALL);
        // PASS means that no step in the chain handled the click. The block checks below show that
        // neither cell changed.
        assertEquals(InteractionResult.PASS, click(DecoBenches.TOOL_ITEMS.get("use_paint"), other));
        assertEquals(InteractionResult.PASS, click(ModuleItems.DECOBRUSH, blue));
        assertEquals(block("use_lamp_other"), level.getBlockState(other).getBlock());
        assertEquals(block("use_lamp_blue"), level.getBlockState(blue).getBlock());
    }
}
