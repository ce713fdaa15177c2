/*
 * Defines the client-to-server packet that reports which item was clicked in a Decobench. On the
 * server, the handler finds the player's open Decobench menu and reaches the block entity at that
 * menu's position. It stores a one-item copy of the clicked stack as the bench's pending craft,
 * but only when the item belongs to that same bench.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public record CDecobenchClick(ItemStack itemStack) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecobenchClick> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_click"));

    /**
     * Uses a RegistryFriendlyByteBuf because ItemStack's codec writes registry-backed item and
     * component data. This codec also rejects an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CDecobenchClick> STREAM_CODEC = StreamCodec.composite(
            ItemStack.STREAM_CODEC, CDecobenchClick::itemStack,
            CDecobenchClick::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CDecobenchClick message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            if (player == null) return;
            AbstractContainerMenu screenHandler = player.containerMenu;
            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) return;

            // Runs the lambda with the menu's own world and position, so the lookup always targets
            // the bench block behind the open menu and never a position sent in the packet.
            decobench.getContext().execute((world, pos) -> {
                BlockEntity blockEntity = world.getBlockEntity(pos);
                if (!(blockEntity instanceof DecobenchTileEntity tileEntity)) return;
                // The clicked item's bench must equal the block entity's bench id, so an item from
                // another bench leaves the pending craft unchanged.
                boolean benchMatch = DecoBenches.benchOf(message.itemStack).equals(tileEntity.benchId());

                if (!benchMatch) return;
                // copyWithCount(1) stores a new single-item stack, so a clicked stack of 64 is
                // kept with a count of 1 and the message's own stack is not changed.
                tileEntity.setPendingCrafting(message.itemStack.copyWithCount(1));
            });
        });

    }
}
