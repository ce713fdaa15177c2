/*
 * Defines the client-to-server packet for switching tabs in the Decobench. It carries the tab name
 * together with a scroll offset, so the tab and the scroll position change in a single call. The
 * handler checks for an open DecobenchScreenHandler and calls selectTab with both values.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record CDecobenchSelectTab(String tabName, float scrollOffset) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecobenchSelectTab> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_select_tab"));

    /**
     * The name is written before the offset and read back in that order into the record
     * constructor, so both sides must keep this order.
     */
    public static final StreamCodec<ByteBuf, CDecobenchSelectTab> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CDecobenchSelectTab::tabName,
            ByteBufCodecs.FLOAT, CDecobenchSelectTab::scrollOffset,
            CDecobenchSelectTab::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CDecobenchSelectTab message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            if (player == null) return;
            AbstractContainerMenu screenHandler = player.containerMenu;

            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) return;

            // The tab name and the offset reach selectTab exactly as decoded, and this class does
            // not check the name against any list of tabs.
            decobench.selectTab(message.tabName, message.scrollOffset);
        });

    }
}
