/*
 * Places catalogue blocks through their items with a joined player and checks the resulting
 * states. The block faces back toward the player, and a filler cell on the side the model reaches
 * points back to its master. Collision and pick shapes span both cells, and breaking either cell
 * removes both, while a cell owned by another block is left alone. Water is kept when placing into
 * it, a block standing on an underlay gets a one-pixel lift, and the item's tooltip card is built.
 * The BeforeEach and AfterEach pair joins and leaves around every test. Each test uses its own x
 * positions.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.items.DecoTooltip;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.server.ServerEvents;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Placing catalogue blocks from their items: facing, filler cells, shapes, water, the lift and the item's tooltip. Positions x 2000..2049. */
class PlacingTest {
    private static final Host HOST = HostStart.HOST;
    /**
     * JUnit makes a fresh instance for each test method, so this field is read again from HOST for
     * every test.
     */
    private final ServerLevel level = HOST.server.overworld();
    private ServerPlayer player;

    @BeforeEach
    void join() {
        HOST.join();
        // Read only after HOST.join, the point at which the tests use the player.
        player = HOST.player;
    }

    @AfterEach
    void leave() {
        HOST.leave();
    }

    @Test
    void aSofaPlacedFacesThePlayerFillsItsSecondCellAndCollidesAsItsModel() {
        BlockPos pos = new BlockPos(2000, 64, 0);
        // Hands.place stands the player three blocks south, looking north, so a sofa facing SOUTH
        // faces the player.
        assertEquals(InteractionResult.SUCCESS, Hands.place(player, "pl_sofa", pos));
        BlockState sofa = level.getBlockState(pos);
        assertEquals(Direction.SOUTH, sofa.getValue(BlockStateProperties.HORIZONTAL_FACING));
        // The single sofa item is used up by the placement.
        assertTrue(player.getMainHandItem().isEmpty());
        // The model runs two blocks along x and half a block up; turned south it reaches west.
        assertEquals(new AABB(-1, 0, 0.125, 1, 0.5, 0.875), sofa.getCollisionShape(level, pos, CollisionContext.empty()).bounds());
        // The second cell lies west of the master.
        BlockState cell = level.getBlockState(pos.relative(Direction.WEST));
        assertInstanceOf(DecoFillerBlock.class, cell.getBlock());
        // masterOf turns the cell's state and position back into the master's: the cell at x 1999
        // gives x 2000.
        assertEquals(pos, DecoFillerBlock.masterOf(cell, pos.relative(Direction.WEST)));
        // The cell reports the whole sofa in its own coordinates. The master's x range of -1..1,
        // seen from the cell one block further west, becomes 0..2.
        assertEquals(new AABB(0, 0, 0.125, 2, 0.5, 0.875), cell.getCollisionShape(level, pos.relative(Direction.WEST), CollisionContext.empty()).bounds());
        // The pick shape matches the collision box, so aiming at either cell targets the whole
        // sofa.
        assertEquals(new AABB(0, 0, 0.125, 2, 0.5, 0.875), DecoPickShape.of(cell, level, pos.relative(Direction.WEST), CollisionContext.empty()).bounds());
        // The sofa only reaches west, so nothing is placed east of it.
        assertTrue(level.getBlockState(pos.relative(Direction.EAST)).isAir());
    }

    @Test
    void lookingWestTheSofaFacesEastAndReachesSouth() {
        BlockPos pos = new BlockPos(2004, 64, 0);
        // The player stands three blocks east of pos. A yaw of 90 looks west.
        player.setPos(pos.getX() + 3.5, pos.getY(), pos.getZ() + 0.5);
        player.setYRot(90);
        player.getInventory().setItem(0, new ItemStack(ModuleBlocks.DECOBLOCKS.get("pl_sofa")));
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        assertEquals(Direction.EAST, level.getBlockState(pos).getValue(BlockStateProperties.HORIZONTAL_FACING));
        // Turned a quarter turn from the first test, the filler cell now lies south of the master.
        assertEquals(pos, DecoFillerBlock.masterOf(level.getBlockState(pos.relative(Direction.SOUTH)), pos.relative(Direction.SOUTH)));
    }

    @Test
    void breakingEitherCellTakesTheWholeSofaAway() {
        BlockPos pos = new BlockPos(2008, 64, 0), other = new BlockPos(2012, 64, 0);
        Hands.place(player, "pl_sofa", pos);
        // Breaking the filler cell has to remove the master as well.
        level.destroyBlock(pos.relative(Direction.WEST), true);
        assertTrue(level.getBlockState(pos).isAir());
        Hands.place(player, "pl_sofa", other);
        // The reverse: breaking the master clears its filler cell.
        level.destroyBlock(other, true);
        assertTrue(level.getBlockState(other.relative(Direction.WEST)).isAir());
    }

    @Test
    void aCellHeldByAnotherBlockIsLeftToIt() {
        BlockPos pos = new BlockPos(2016, 64, 0);
        // The light goes first, into the cell the sofa would otherwise use as its filler.
        Hands.place(player, "pl_light", pos.relative(Direction.WEST));
        Hands.place(player, "pl_sofa", pos);
        level.destroyBlock(pos, false);
        // Destroying the sofa must not clear a cell whose block belongs to the light.
        assertEquals(ModuleBlocks.DECOBLOCKS.get("pl_light"), level.getBlockState(pos.relative(Direction.WEST)).getBlock());
    }

    @Test
    void placedInWaterTheSofaAndItsCellHoldTheWater() {
        BlockPos pos = new BlockPos(2020, 64, 0);
        // Both cells the sofa will cover are filled with water before placing.
        level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(pos.relative(Direction.WEST), Blocks.WATER.defaultBlockState(), 3);
        Hands.place(player, "pl_sofa", pos);
        assertTrue(level.getBlockState(pos).getValue(BlockStateProperties.WATERLOGGED));
        // Beyond the property, the level must report water at the master position.
        assertTrue(level.getFluidState(pos).is(Fluids.WATER));
        assertTrue(level.getBlockState(pos.relative(Direction.WEST)).getValue(BlockStateProperties.WATERLOGGED));
    }

    @Test
    void onARugTheBlockStandsOnePixelUpAndComesDownWhenTheRugGoes() {
        BlockPos pos = new BlockPos(2024, 64, 0);
        UnderlayManager underlays = UnderlayManager.get(level);
        // Records an underlay at pos, which is what makes the block placed there count as standing
        // on a rug.
        underlays.setUnderlay(pos, new UnderlayData("chair", "pl_stool", Direction.NORTH));
        Hands.place(player, "pl_light", pos);
        assertTrue(level.getBlockState(pos).getValue(DecoLift.LIFTED));
        // The shape's bottom sits at 1/16, one pixel up. The 1e-9 tolerance covers floating-point
        // error.
        assertEquals(1 / 16D, level.getBlockState(pos).getShape(level, pos).min(Direction.Axis.Y), 1e-9);
        // Removing the underlay through the server's handler must drop the block back to the
        // floor.
        ServerEvents.breakUnderlay(level, player, underlays, pos);
        assertFalse(level.getBlockState(pos).getValue(DecoLift.LIFTED));
        assertEquals(0, level.getBlockState(pos).getShape(level, pos).min(Direction.Axis.Y), 1e-9);
    }

    @Test
    void theItemsTooltipNamesItsTabAndPointsToItemsOfTheSameModel() {
        ItemStack stool = new ItemStack(ModuleBlocks.DECOBLOCKS.get("pl_stool"));
        // The tooltip image has to be a DecoTooltip.Card. orElseThrow fails the test if the item
        // gives none.
        DecoTooltip.Card card = (DecoTooltip.Card) stool.getItem().getTooltipImage(stool).orElseThrow();
        assertEquals(List.of("furniture"), card.tags().stream().map(DecoTooltip.Tag::id).toList());
        // Without the control supplier reporting true, the first trailing entry is the "control"
        // one.
        assertEquals("control", card.after().getFirst().id());
        // DecoTooltip.control is a static BooleanSupplier. It is saved here, forced to true for
        // one card build, and restored in finally, so later tests see the original even if the
        // build throws.
        java.util.function.BooleanSupplier client = DecoTooltip.control;
        DecoTooltip.control = () -> true;
        try {
            card = (DecoTooltip.Card) stool.getItem().getTooltipImage(stool).orElseThrow();
        } finally {
            DecoTooltip.control = client;
        }
        // With control on, the first section lists the items that share this stool's model.
        List<Item> sameModel = card.sections().getFirst().items().stream().map(ItemStack::getItem).toList();
        assertFalse(sameModel.isEmpty());
        for (Item item : sameModel)
            assertEquals("chair", ModuleBlocks.MAT_TO_ENTRY.get(BuiltInRegistries.ITEM.getKey(item).getPath()).model, item.toString());
        assertFalse(sameModel.contains(stool.getItem()), "not the item itself");
    }
}
