/*
 * Registers eight block entity types under the decocraft namespace. Each one is tied to a block
 * array from ModuleBlocks, so those arrays must be filled before initialize runs; the blocks are
 * passed in when each type is built. Every type is created through safeFabricBuilder, which warns
 * about missing blocks but builds the type anyway. Each factory turns a position and a block state
 * into the matching tile entity.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;
import com.lanvorio.decocraft.common.tileentities.GrowableTileEntity;
import com.lanvorio.decocraft.common.tileentities.MirrorTileEntity;
import com.lanvorio.decocraft.common.tileentities.RecordPlayerTileEntity;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class ModuleTileEntities {
    public static BlockEntityType<DecocraftTileEntity> DECOCRAFT;
    public static BlockEntityType<AnimatedTileEntity> ANIMATED_TE;
    public static BlockEntityType<RecordPlayerTileEntity> JUKEBOX_TE;
    public static BlockEntityType<DecoStorageTileEntity> DECO_STORAGE;
    public static BlockEntityType<DecobenchTileEntity> DECOBENCH;
    public static BlockEntityType<DecomposerTileEntity> DECOMPOSER;
    public static BlockEntityType<GrowableTileEntity> GROWABLE;
    public static BlockEntityType<MirrorTileEntity> MIRROR;

    /**
     * Makes a FabricBlockEntityTypeBuilder, logging a warning when the blocks
     * array is null or empty.
     */
    private static <T extends BlockEntity> FabricBlockEntityTypeBuilder<T> safeFabricBuilder(
            FabricBlockEntityTypeBuilder.Factory<T> factory,
            Block[] blocks,
            String typeName) {
        // A null or empty array only produces a warning. Registration still goes ahead with
        // whatever was passed.
        if (blocks == null || blocks.length == 0) {
            Decocraft.LOGGER.warn("BlockEntityType '{}' has no valid blocks - this may cause issues if blocks are added later", typeName);
        }
        return FabricBlockEntityTypeBuilder.create(factory, blocks);
    }

    public static void initialize() {
        // The lambda reads DECOCRAFT when a block entity is created, not when the type is built.
        // It therefore gets the registered type, provided no such block entity is made during this
        // register call.
        DECOCRAFT = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "decocraft"),
            safeFabricBuilder(
                (pos, state) -> new DecocraftTileEntity(DECOCRAFT, pos, state),
                ModuleBlocks.SCRIPT_FLIPBOOK_TE_NEEDED,
                "decocraft"
            ).build()
        );

        // The constructor references here take (pos, state) and presumably supply their own type.
        ANIMATED_TE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "animated"),
            safeFabricBuilder(
                AnimatedTileEntity::new,
                ModuleBlocks.ANIMATED_TE_NEEDED,
                "animated"
            ).build()
        );

        JUKEBOX_TE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "jukebox"),
            safeFabricBuilder(
                RecordPlayerTileEntity::new,
                ModuleBlocks.JUKEBOX_TE_NEEDED,
                "jukebox"
            ).build()
        );

        DECO_STORAGE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "deco_storage"),
            safeFabricBuilder(
                (pos, state) -> {
                    // The storage size comes from the block's script: on_use.storage must hold
                    // exactly two numbers. For example, [9, 3] is passed on as 9 and 3.
                    Block block = state.getBlock();
                    if (block instanceof DecoStorageBlock decoBlock) {
                        if (decoBlock.meta != null && decoBlock.meta.script != null
                                && decoBlock.meta.script.on_use != null
                                && decoBlock.meta.script.on_use.storage != null
                                && decoBlock.meta.script.on_use.storage.length == 2) {
                            return new DecoStorageTileEntity(pos, state,
                                    decoBlock.meta.script.on_use.storage[0],
                                    decoBlock.meta.script.on_use.storage[1]);
                        }
                    }
                    // Anything else uses 3 and 7: a storage array like [5], a missing meta or
                    // script at any level, or a block that is not a DecoStorageBlock.
                    return new DecoStorageTileEntity(pos, state, 3, 7);
                },
                ModuleBlocks.STORAGE_TE_NEEDED,
                "deco_storage"
            ).build()
        );

        DECOBENCH = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "decobench"),
            safeFabricBuilder(
                DecobenchTileEntity::new,
                ModuleBlocks.DECOBENCH_TE_NEEDED,
                "decobench"
            ).build()
        );

        DECOMPOSER = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "decomposer"),
            safeFabricBuilder(
                DecomposerTileEntity::new,
                ModuleBlocks.DECOMPOSER_TE_NEEDED,
                "decomposer"
            ).build()
        );

        GROWABLE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "growable"),
            safeFabricBuilder(
                GrowableTileEntity::new,
                ModuleBlocks.GROWABLE_TE_NEEDED,
                "growable"
            ).build()
        );

        // The mirror type is the last one registered; nothing else runs after it in initialize.
        MIRROR = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "mirror"),
            safeFabricBuilder(
                MirrorTileEntity::new,
                ModuleBlocks.MIRROR_TE_NEEDED,
                "mirror"
            ).build()
        );

    }
}
