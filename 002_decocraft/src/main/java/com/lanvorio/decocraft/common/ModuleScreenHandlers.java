/*
 * Registers three menu types through Fabric's ExtendedMenuType. Each one sends extra data from the
 * server when a screen opens, and the client decodes that data before building the screen handler.
 * The storage menu sends a StorageData holding its grid size and colour. The bench and the
 * decomposer each send a single UTF-8 string id. initialize must run before any of these screens
 * is opened, because the fields are null until then.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;

public class ModuleScreenHandlers {
    public static MenuType<DecoStorageScreenHandler> DECO_STORAGE;
    public static MenuType<DecobenchScreenHandler> DECOBENCH;
    public static MenuType<DecomposerScreenHandler> DECOMPOSER;

    /** Extra data sent to the client when the storage screen opens. */
    public record StorageData(int cols, int rows, String colour) {
        /**
         * The encoder writes cols, rows and then colour, and the decoder reads them back in that
         * same order. Changing the order on only one side would shift the values, for example
         * turning cols into rows.
         */
        public static final net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, StorageData> STREAM_CODEC =
                net.minecraft.network.codec.StreamCodec.of(
                        (buf, data) -> {
                            buf.writeInt(data.cols);
                            buf.writeInt(data.rows);
                            buf.writeUtf(data.colour);
                        },
                        buf -> new StorageData(buf.readInt(), buf.readInt(), buf.readUtf())
                );
    }

    public static void initialize() {
        // The factory gets a StorageData already decoded on the client and passes its three parts
        // to the handler.
        DECO_STORAGE = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("decocraft", "deco_storage"),
            new ExtendedMenuType<>((syncId, inventory, data) ->
                new DecoStorageScreenHandler(syncId, inventory, data.cols(), data.rows(), data.colour()),
                StorageData.STREAM_CODEC));
        // The string decoded here, benchId, is handed to the handler as it arrived, with no
        // checks.
        DECOBENCH = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("decocraft", "decobench"),
            new ExtendedMenuType<>((syncId, inventory, benchId) ->
                new DecobenchScreenHandler(syncId, inventory, benchId),
                net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8));
        DECOMPOSER = Registry.register(BuiltInRegistries.MENU,
            Identifier.fromNamespaceAndPath("decocraft", "decomposer"),
            new ExtendedMenuType<>((syncId, inventory, stationId) ->
                new DecomposerScreenHandler(syncId, inventory, stationId),
                net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8));
    }
}
