/*
 * Defines the decoration bench block, which creates a DecobenchTileEntity and ticks it through
 * checkType. On the server, using the bench opens a menu built by getMenuProvider. That menu sends
 * the bench id to the client and creates a DecobenchScreenHandler bound to the block's level and
 * position. Hopper and other side-container access goes to DecoHopperInput.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.containers.DecoHopperInput;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Decoration bench block: opens the bench menu on use and accepts hopper input through {@link DecoHopperInput}.
 */
public class DecobenchBlock extends DecocraftBlock implements WorldlyContainerHolder {
	public DecobenchBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		super(meta, model, blockKey);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new DecobenchTileEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// A ticker is returned only when the asked-for type is DECOBENCH. Any other type gets null
		// and does not tick.
		return checkType(type, ModuleTileEntities.DECOBENCH, (l, p, s, be) -> DecobenchTileEntity.tick(l, p, s, be));
	}

	@SuppressWarnings("unchecked")
	protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> checkType(BlockEntityType<A> givenType, BlockEntityType<E> expectedType, BlockEntityTicker<E> ticker) {
		// The cast holds because identical type objects mean A and E are the same block entity
		// type.
		return expectedType == givenType ? (BlockEntityTicker<A>) ticker : null;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client reports success right away; only the server opens the menu.
		if (level.isClientSide()) return InteractionResult.SUCCESS;
		player.openMenu(getMenuProvider(state, level, pos));
		// CONSUME on the server marks the click as handled.
		return InteractionResult.CONSUME;
	}

	/**
	 * Offers the bench as an {@link ExtendedMenuProvider} that sends the bench id to the client and creates a
	 * {@link DecobenchScreenHandler} for it.
	 */
	public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
		/* The bench id comes from DecoBenches, falling back to "decobench"; the plain decobench uses the translated container title,
		any other bench uses the block's own name. */
		String metaId = DecoBenches.idOf(meta);
		// A null id from DecoBenches falls back to the plain "decobench".
		String id = metaId != null ? metaId : "decobench";
		// For example, an unknown bench gets id "decobench" and the translated title
		// "container.decobench", while any other id shows the block's name.
		Component title = "decobench".equals(id) ? Component.translatable("container.decobench") : getName();
		return new ExtendedMenuProvider<String>() {
			@Override
			public String getScreenOpeningData(ServerPlayer player) {
				// The id is sent to the client when the screen opens, so both sides build the menu
				// for the same bench.
				return id;
			}

			@Override
			public Component getDisplayName() {
				return title;
			}

			@Override
			public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
				// ContainerLevelAccess ties the menu to this level and position, which is where
				// the handler reaches the bench block.
				return new DecobenchScreenHandler(syncId, inventory, ContainerLevelAccess.create(level, pos), id);
			}
		};
	}

	@Override
	public WorldlyContainer getContainer(BlockState state, LevelAccessor level, BlockPos pos) {
		// Containers are resolved on every query from the level and position, not held by the
		// block.
		return DecoHopperInput.at(level, pos);
	}
}
