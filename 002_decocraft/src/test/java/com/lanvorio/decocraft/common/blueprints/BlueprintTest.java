/*
 * Drives blueprint building through the server's handler for the CBuildBlueprint packet, with the
 * player holding two world_hut blueprint items near the anchor. A successful build places the
 * blueprint's stools turned by the requested rotation, takes one item and reports Built. A blocked
 * build names what is in the way and places nothing. A request for a blueprint that isn't held, or
 * for an anchor out of reach, is ignored with no message. Each test uses its own z row at x 6050
 * and leaves at the end.
 */
package com.lanvorio.decocraft.common.blueprints;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.network.client.CBuildBlueprint;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

class BlueprintTest {
    private static final Host HOST = HostStart.HOST;

    /** A player near the anchor holding two hut blueprints. */
    private static ServerPlayer builder(BlockPos anchor) {
        HOST.join();
        // The player stands 4.5 blocks east of the anchor, within reach and clear of the pieces
        // these tests use.
        HOST.player.setPos(anchor.getX() + 4.5, anchor.getY(), anchor.getZ() + 0.5);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("decocraft", "world_hut")), 2));
        return HOST.player;
    }

    @Test
    void buildingTheHeldBlueprintPlacesItsPiecesTurnedAndUsesTheItem() {
        ServerLevel level = HOST.server.overworld();
        BlockPos anchor = new BlockPos(6050, 64, 0);
        ServerPlayer player = builder(anchor);
        // At rotation 1 the piece at the anchor faces east, and the piece drawn one block east of
        // the anchor turns to lie one block south.
        ServerPlayNetworking.receive(player, new CBuildBlueprint("world_hut", false, anchor, 1));

        BlockState first = level.getBlockState(anchor), second = level.getBlockState(anchor.offset(0, 0, 1));
        assertEquals(ModuleBlocks.DECOBLOCKS.get("world_stool"), first.getBlock());
        assertEquals(Direction.EAST, first.getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertEquals(ModuleBlocks.DECOBLOCKS.get("world_stool"), second.getBlock(), "offset east turned once lies south");
        assertEquals(Direction.SOUTH, second.getValue(BlockStateProperties.HORIZONTAL_FACING));
        // One of the two held blueprints is used up by the build.
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals("Built", player.lastOverlayMessage.getString());
        HOST.leave();
    }

    @Test
    void aBlockOrAPlayerInTheWayIsNamedAndNothingIsBuilt() {
        ServerLevel level = HOST.server.overworld();
        BlockPos anchor = new BlockPos(6050, 64, 10);
        ServerPlayer player = builder(anchor);
        // With no rotation the hut has a piece one block east of the anchor, so a stool there
        // blocks the build and is counted in the message.
        level.setBlock(anchor.offset(1, 0, 0), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        ServerPlayNetworking.receive(player, new CBuildBlueprint("world_hut", false, anchor, 0));
        assertEquals("1 block is in the way", player.lastOverlayMessage.getString());

        // Moving the player onto the anchor cell means a player, not a block, stops the second
        // attempt at rotation 2.
        player.setPos(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5);
        ServerPlayNetworking.receive(player, new CBuildBlueprint("world_hut", false, anchor, 2));
        assertEquals("A player is in the way", player.lastOverlayMessage.getString());
        // Neither refused attempt placed anything or used up an item.
        assertTrue(level.getBlockState(anchor).isAir());
        assertEquals(2, player.getMainHandItem().getCount());
        HOST.leave();
    }

    @Test
    void aRequestForAnotherBlueprintOrOutOfReachDoesNothing() {
        ServerLevel level = HOST.server.overworld();
        BlockPos anchor = new BlockPos(6050, 64, 20);
        ServerPlayer player = builder(anchor);
        ServerPlayNetworking.receive(player, new CBuildBlueprint("other", false, anchor, 0));
        // An anchor sixty blocks east is out of reach, so this request is dropped silently too.
        ServerPlayNetworking.receive(player, new CBuildBlueprint("world_hut", false, anchor.offset(60, 0, 0), 0));
        assertTrue(level.getBlockState(anchor).isAir() && level.getBlockState(anchor.offset(60, 0, 0)).isAir());
        // There is no overlay message at all, because ignored requests are not reported, unlike
        // blocked ones.
        assertNull(player.lastOverlayMessage);
        assertEquals(2, player.getMainHandItem().getCount());
        HOST.leave();
    }
}
