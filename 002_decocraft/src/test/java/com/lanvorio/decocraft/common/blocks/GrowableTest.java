/*
 * Checks that the mod's sapling-like blocks become trees, either after a day of server ticks or
 * through bone meal, and that they do not grow while a block sits above them. The helpers look up
 * catalogue blocks by id, set them straight into the overworld, feed bone meal from a six-item
 * stack, and treat trunk blocks at a position and two blocks above it as a grown tree. Only the
 * tests that go through the player call HOST.join and HOST.leave. The plot test sets its blocks
 * directly and needs no player.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class GrowableTest {
    /**
     * The running server and its player, shared through HostStart with the other test classes.
     */
    private static final Host HOST = HostStart.HOST;

    /**
     * The tests compare block identity with == and assertSame, so they rely on getting the same
     * instances that ModuleBlocks.DECOBLOCKS holds.
     */
    private static Block block(String id) {
        return ModuleBlocks.DECOBLOCKS.get(id);
    }

    private static void place(BlockPos pos, String id) {
        // Flag 3 notifies neighbours and sends the change to clients. Unlike Hands.place, no item
        // or player is involved.
        HOST.server.overworld().setBlock(pos, block(id).defaultBlockState(), 3);
    }

    /** Uses bone meal on pos up to six times, as long as the sapling is there; returns what is left of the stack. */
    private static ItemStack boneMeal(BlockPos pos) {
        ServerLevel level = HOST.server.overworld();
        // The count left afterwards tells how many uses were made.
        ItemStack meal = new ItemStack(Items.BONE_MEAL, 6);
        // The stack goes into the main hand because UseOnContext reads the item from the player's
        // hand, so each use shrinks this same stack.
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, meal);
        // The loop stops as soon as the sapling is gone or six uses have been made. A sapling that
        // grows on the third use leaves 3 bone meal in the stack.
        for (int i = 0; i < 6 && level.getBlockState(pos).getBlock() == block("craft_sapling"); i++)
            meal.getItem().useOn(new UseOnContext(HOST.player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        return meal;
    }

    private static boolean isTree(BlockPos pos) {
        ServerLevel level = HOST.server.overworld();
        // A trunk at the base alone is not enough: a trunk must also be at pos.above(2).
        return level.getBlockState(pos).getBlock() == block("craft_trunk") && level.getBlockState(pos.above(2)).getBlock() == block("craft_trunk");
    }

    @Test
    void growablesPlacedFromTheirItemsGrowOverADayAndBoneMealGrowsOneSooner() {
        // Four spots two blocks apart along x, all at y 64 and z 0.
        BlockPos ticked = new BlockPos(3018, 64, 0), fed = new BlockPos(3020, 64, 0), planter = new BlockPos(3026, 64, 0), plot = new BlockPos(3028, 64, 0);
        HOST.join();
        Hands.place(HOST.player, "craft_sapling", ticked);
        Hands.place(HOST.player, "kinds_planter", planter);
        Hands.place(HOST.player, "craft_plot", plot);
        // 24000 ticks is one full Minecraft day.
        HOST.tick(24000);
        assertTrue(isTree(ticked) && isTree(planter) && isTree(plot));

        Hands.place(HOST.player, "craft_sapling", fed);
        // A count below 6 shows that at least one bone meal was accepted. The next assertion shows
        // that it grew the tree.
        assertTrue(boneMeal(fed).getCount() < 6);
        assertTrue(isTree(fed));
        HOST.leave();
    }

    @Test
    void anInstantPlotWaitsForItsFootprintToBeFree() {
        BlockPos pos = new BlockPos(3022, 64, 0);
        place(pos, "craft_plot");
        place(pos.above(), "craft_crate_red");
        // With the crate above it, the plot must still be a plot after a tick.
        HOST.tick(1);
        assertSame(block("craft_plot"), HOST.server.overworld().getBlockState(pos).getBlock());

        // Clearing the crate is enough: one more tick turns the plot into a tree.
        HOST.server.overworld().setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 3);
        HOST.tick(1);
        assertTrue(isTree(pos));
    }

    @Test
    void aSaplingUnderABlockGrowsNeitherOverADayNorWithBoneMeal() {
        BlockPos pos = new BlockPos(3024, 64, 0);
        HOST.join();
        place(pos, "craft_sapling");
        // A trunk block three above the sapling is the only obstruction. It has to stop growth
        // both from bone meal and from a day of ticks.
        place(pos.above(3), "craft_trunk");
        // The leftover stack is ignored. Only the block left at pos is checked.
        boneMeal(pos);
        HOST.tick(24000);
        assertSame(block("craft_sapling"), HOST.server.overworld().getBlockState(pos).getBlock());
        HOST.leave();
    }
}
