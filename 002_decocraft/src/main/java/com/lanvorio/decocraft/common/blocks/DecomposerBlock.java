/*
 * Defines the decomposer station block (also the sprouting table), which creates a
 * DecomposerTileEntity and ticks it. On the server, using it opens a menu that sends the station
 * id to the client and creates a DecomposerScreenHandler bound to the block's level and position,
 * as the decoration bench does.
 * Decision (the tree shows no choice): the menu is titled with the block's own name.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Decomposer station block: opens the decomposer menu on use.
 */
public class DecomposerBlock extends DecocraftBlock {
	public DecomposerBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		super(meta, model, blockKey);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new DecomposerTileEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		return checkType(type, ModuleTileEntities.DECOMPOSER, (l, p, s, be) -> DecomposerTileEntity.tick(l, p, s, be));
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client reports success right away; only the server opens the menu.
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		String metaId = DecoBenches.idOf(meta);
		// The same fallback as DecomposerTileEntity.stationId.
		String id = metaId != null ? metaId : "decomposer";
		Component title = getName();
		player.openMenu(new ExtendedMenuProvider<String>() {
			@Override
			public String getScreenOpeningData(ServerPlayer player) {
				return id;
			}

			@Override
			public Component getDisplayName() {
				return title;
			}

			@Override
			public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
				return new DecomposerScreenHandler(syncId, inventory, ContainerLevelAccess.create(level, pos), id);
			}
		});
		return InteractionResult.CONSUME;
	}
}
