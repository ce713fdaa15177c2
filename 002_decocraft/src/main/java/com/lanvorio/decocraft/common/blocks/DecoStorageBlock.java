/*
 * Handles use of blocks whose scripts may declare storage. A storage use swaps the block for its
 * linked variant and opens the block entity's menu only when the target is an open variant. A
 * sneak-click runs shift_on_use, and a plain on_use script runs otherwise. A storage block entity
 * is created only for entries whose on_use storage has exactly two values. A tool model switch
 * replaces the block with its linked variant, keeping the facing, and DecoStorageTileEntity is
 * told about the swap while it happens.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Block whose use script may declare storage; such blocks toggle between a closed and an
 * {@code _open} variant and open their block entity's menu when switched to the open one.
 */
public class DecoStorageBlock extends DecocraftBlock {
	public DecoStorageBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		super(meta, model, blockKey);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState blockState, Level level, BlockPos blockPos, Player player, BlockHitResult blockHitResult) {
		/* A sneak-click runs the entry's `shift_on_use` action when it has one. */
		if (player.isCrouching() && meta.script != null && meta.script.shift_on_use != null) {
			// Scripts run on the server only; the client still returns SUCCESS so the hand swing
			// shows.
			if (!level.isClientSide()) script(level, blockPos, blockState, meta.script.shift_on_use);
			return InteractionResult.SUCCESS;
		}

		if (!player.isCrouching()) {
			// Uses the same two-value storage test as newBlockEntity and hasTileEntity, so a block
			// that opens a menu is also one that gets a storage entity.
			boolean hasStorage = meta != null && meta.script != null && meta.script.on_use != null && meta.script.on_use.storage != null && meta.script.on_use.storage.length == 2;
			if (hasStorage) {
				if (!level.isClientSide()) {
					/*
					 * The on_use `link` names the toggle pair. When the entry doesn't declare one it is derived from the block name
					 * (`foo_bar_open` ↔ `foo_bar`).
					 */
					String linkName = meta.script.on_use.link;
					if (linkName == null) {
						String blockName = getBlockName();
						// For example, "foo_bar_open" links to "foo_bar" and "foo_bar" links to
						// "foo_bar_open". An empty name gives "_open".
						linkName = blockName.endsWith("_open") ? blockName.substring(0, blockName.length() - 5) : blockName + "_open";
					}
					// When no block is registered under the link name, there is no swap and no
					// sound, but the menu step below still runs.
					Block target = ModuleBlocks.DECOBLOCKS.get(linkName);
					if (target != null) {
						scriptLink(level, blockPos, blockState, linkName);
						// The state is read again after the link, because scriptLink may have
						// replaced the block and the sound should play for the new state.
						var newState = level.getBlockState(blockPos);
						if (meta.script.on_use.sound != null) scriptSound(level, blockPos, newState, meta.script.on_use.sound);
					}
					/* Open the inventory ONLY when the link target is the open variant; when linking to closed we just swap and exit. */
					boolean targetIsOpen = linkName.endsWith("_open") || linkName.contains("_open_");
					if (targetIsOpen) {
						BlockEntity blockEntity = level.getBlockEntity(blockPos);
						// The block entity is looked up after the swap, and a menu opens only if
						// it is a MenuProvider.
						if (blockEntity instanceof MenuProvider menuProvider) player.openMenu(menuProvider);
					}
				}
				return InteractionResult.SUCCESS;
			} else if (meta != null && meta.script != null && meta.script.on_use != null) {
				if (!level.isClientSide()) script(level, blockPos, blockState, meta.script.on_use);
				return InteractionResult.SUCCESS;
			}
		}
		// A sneak without shift_on_use, or a click with no on_use script, passes through.
		return InteractionResult.PASS;
	}

	/** Block name from the entry's decoref or material (e.g. `foo_bar_open`), or "" when unknown. */
	private String getBlockName() {
		if (meta == null) return "";
		// decoref takes priority over material.
		return meta.decoref != null ? meta.decoref : (meta.material != null ? meta.material : "");
	}

	/** Closed variant name (the `_open` suffix stripped), or `null` if this block isn't an open variant. */
	public String getClosedVariantName() {
		String name = getBlockName();
		// For example, "foo_bar_open" gives "foo_bar", and "foo_bar" gives null.
		return name.endsWith("_open") ? name.substring(0, name.length() - 5) : null;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		if (meta.script != null && meta.script.on_use != null && meta.script.on_use.storage != null && meta.script.on_use.storage.length == 2) {
			// The two storage values are passed to the tile entity in order.
			return new DecoStorageTileEntity(
					ModuleTileEntities.DECO_STORAGE, pos, state,
					meta.script.on_use.storage[0], meta.script.on_use.storage[1]
			);
		} else return super.newBlockEntity(pos, state);
	}

	/**
	 * Only entries whose on_use script declares a two-value storage get a storage block entity;
	 * everything else falls back to the inherited rule.
	 */
	@Override
	public boolean hasTileEntity(BlockState state) {
		if (meta != null && meta.script != null && meta.script.on_use != null
				&& meta.script.on_use.storage != null && meta.script.on_use.storage.length == 2) return true;
		return super.hasTileEntity(state);
	}

	/*
	 * Tool model switch: swap to the linked variant keeping the facing. The swap is
	 * marked on DecoStorageTileEntity while the block is replaced.
	 */
	@Override
	public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
		var cycle = meta != null && meta.script != null ? meta.script.modelSwitch(switchKey) : null;
		// Without a model-switch entry for this key, or without a link, nothing happens.
		if (cycle == null || cycle.link == null) return;

		var link = cycle.link;
		var target = ModuleBlocks.DECOBLOCKS.get(link);
		if (target == null) return;

		var facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		// Only the facing is carried over. The rest of the new state comes from the target's
		// default state, and both states must have HORIZONTAL_FACING.
		var newState = target.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);

		// The position is marked just before the replacement and cleared right after, so the mark
		// covers only this one setBlock.
		DecoStorageTileEntity.markSwapping(pos);
		// Flags 10 are 2|8: clients are updated and re-rendering is immediate, with no
		// neighbour-update flag.
		level.setBlock(pos, newState, 10);
		DecoStorageTileEntity.clearSwapping(pos);

		// The sound and animations run against the new state.
		if (cycle.sound != null) scriptSound(level, pos, newState, cycle.sound);
		if (cycle.animations != null) scriptAnimations(level, pos, newState, cycle.animations);
	}
}
