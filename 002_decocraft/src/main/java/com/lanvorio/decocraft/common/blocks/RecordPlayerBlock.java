/*
 * Defines a horizontally facing block that holds one playable disc in a RecordPlayerTileEntity,
 * with its look left to a renderer rather than a block model. Placement, use and breaking keep the
 * HAS_RECORD property in step with whether the entity holds a disc, each time writing the state
 * and then sending a block update. The entity owns disc storage, animation name and playback, and
 * this block drives it through those calls on the server, while the ticker runs on both sides.
 * onToolModelSwitch replaces the block with another record player named by the meta script,
 * carrying disc, animation, sub-rotation and running playback across.
 */
package com.lanvorio.decocraft.common.blocks;

import com.mojang.serialization.MapCodec;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.RecordPlayerTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A block that renders its BBModel geometry and acts partly like a jukebox.
 *
 * <p>It has a HAS_RECORD blockstate and uses a {@link RecordPlayerTileEntity} for
 * the disc and its playback.</p>
 *
 * <p>Right-clicking with a record inserts it and starts playback. Right-clicking with
 * an empty hand cycles the animation; shift + right-click stops the music and ejects
 * the record.</p>
 */
public class RecordPlayerBlock extends Block implements EntityBlock {

	/**
	 * The unit codec always throws when asked to build a block, because a block here needs a meta
	 * entry, model and key that a unit codec carries no data for.
	 */
	public static final MapCodec<RecordPlayerBlock> CODEC = MapCodec.unit(() -> {
		throw new UnsupportedOperationException("RecordPlayerBlock cannot be created from codec");
	});

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	/**
	 * Read by getProperties (passable, lighting), the crouch reset (default_animation) and
	 * onToolModelSwitch (script).
	 */
	public final JsonContainer.Entry meta;
	public final BBModel model;

	public RecordPlayerBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		super(getProperties(meta, blockKey));
		this.meta = meta;
		this.model = model;

		// Starts facing north with no record; getStateForPlacement replaces the facing when the
		// block is placed.
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
				.setValue(BlockStateProperties.HAS_RECORD, false));
	}

	/**
	 * Both branches give stone map colour and strength 0.5; passable entries lose collision
	 * entirely, others keep collision and only drop occlusion. A positive lighting value becomes a
	 * constant light level for every state, e.g. lighting 7 emits 7 whether or not a record is
	 * loaded.
	 */
	private static BlockBehaviour.Properties getProperties(JsonContainer.Entry meta, ResourceKey<Block> blockKey) {
		BlockBehaviour.Properties settings;
		if (meta.passable) {
			settings = BlockBehaviour.Properties.of()
					.mapColor(MapColor.STONE)
					.strength(DecocraftBlock.BREAK_STRENGTH)
					.noCollision()
					.setId(blockKey);
		} else {
			settings = BlockBehaviour.Properties.of()
					.mapColor(MapColor.STONE)
					.strength(DecocraftBlock.BREAK_STRENGTH)
					.noOcclusion()
					.setId(blockKey);
		}

		if (meta.lighting > 0) {
			settings = settings.lightLevel(state -> meta.lighting);
		}

		return settings;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HAS_RECORD);
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Faces the placing player: someone looking north places a block facing south.
		return this.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite())
				.setValue(BlockStateProperties.HAS_RECORD, false);
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		// Mirroring becomes a rotation derived from the current facing, so only HORIZONTAL_FACING
		// changes and HAS_RECORD is kept.
		return state.rotate(mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Every variant of this block creates its entity with the same JUKEBOX_TE type.
		return new RecordPlayerTileEntity(ModuleTileEntities.JUKEBOX_TE, pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Ticks the record player on both client and server
		return (lvl, pos, st, be) -> {
			// The ticker is handed out for any entity type, so this check is what limits ticking
			// to record player entities.
			if (be instanceof RecordPlayerTileEntity recordPlayer) {
				recordPlayer.tick();
			}
		};
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		// Invisible block, the renderer owns the visual.
		return RenderShape.INVISIBLE;
	}

	// ------------------------------------------------------------------ //
	//  Interaction                                                        //
	// ------------------------------------------------------------------ //

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Without a record player entity at pos the click passes to other handling.
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (!(blockEntity instanceof RecordPlayerTileEntity recordPlayer)) {
			return InteractionResult.PASS;
		}

		// Shift + right-click with empty hand: remove the record and stop playing
		if (player.isCrouching()) {
			// Crouching on the server with a disc loaded stops playback before ejecting, so
			// nothing keeps playing from an empty player; crouching with no disc changes nothing.
			if (!level.isClientSide() && recordPlayer.hasDisc()) {
				recordPlayer.stopPlaying();
				ItemStack ejected = recordPlayer.ejectDisc();
				if (!ejected.isEmpty()) {
					player.getInventory().placeItemBackInInventory(ejected);
				}
				// Reset animation back to the default one, or "idle"
				String defaultAnim = meta.default_animation != null ? meta.default_animation : "idle";
				recordPlayer.setAnimationName(defaultAnim);
				recordPlayer.setChanged();
				// The state is written first and then read back, so sendBlockUpdated gets the old
				// state and the new one with HAS_RECORD false.
				level.setBlock(pos, state.setValue(BlockStateProperties.HAS_RECORD, false), Block.UPDATE_ALL);
				level.sendBlockUpdated(pos, state, level.getBlockState(pos), Block.UPDATE_ALL);
				return InteractionResult.SUCCESS;
			}
			return level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS;
		}

		// A plain click moves the entity to its next animation; music runs only when that
		// animation equals getPlayingAnimationName and a disc is loaded. E.g. with a playing
		// animation "play", landing on "play" with a disc starts playback, and moving on to any
		// other name stops it.
		if (!level.isClientSide()) {
			// Cycle to the next animation
			recordPlayer.cycleAnimation();

			// Sync playback state with animation
			String currentAnim = recordPlayer.getAnimationName();
			String playingAnim = recordPlayer.getPlayingAnimationName();
			if (playingAnim != null && playingAnim.equals(currentAnim)) {
				// This animation should have music playing
				if (recordPlayer.hasDisc()) {
					recordPlayer.startPlaying();
				}
			} else {
				recordPlayer.stopPlaying();
			}

			// Sync blockstate
			level.setBlock(pos, state.setValue(BlockStateProperties.HAS_RECORD, recordPlayer.hasDisc()), Block.UPDATE_ALL);
			level.sendBlockUpdated(pos, state, level.getBlockState(pos), Block.UPDATE_ALL);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (!(blockEntity instanceof RecordPlayerTileEntity recordPlayer)) {
			// Without a record player entity, or with an item lacking JUKEBOX_PLAYABLE, the normal
			// item-on-block handling runs instead.
			return super.useItemOn(stack, state, level, pos, player, hand, hit);
		}
		// Only playable records (JUKEBOX_PLAYABLE) can be inserted
		if (!stack.has(DataComponents.JUKEBOX_PLAYABLE)) {
			return super.useItemOn(stack, state, level, pos, player, hand, hit);
		}

		// The client returns before touching the held stack; only the server changes the disc and
		// stack.
		if (level.isClientSide()) {
			return InteractionResult.CONSUME;
		}

		// Insert the record (swap if one is already loaded)
		ItemStack ejected = recordPlayer.swapDisc(stack.copy());
		if (!ejected.isEmpty()) {
			player.getInventory().placeItemBackInInventory(ejected);
		}
		stack.shrink(1);

		// Set playing animation and start playback
		String playingAnim = recordPlayer.getPlayingAnimationName();
		// When no playing animation is defined the current animation is left as is.
		if (playingAnim != null) {
			recordPlayer.setAnimationName(playingAnim);
		}
		recordPlayer.setChanged();
		level.setBlock(pos, state.setValue(BlockStateProperties.HAS_RECORD, true), Block.UPDATE_ALL);
		level.sendBlockUpdated(pos, state, level.getBlockState(pos), Block.UPDATE_ALL);
		// Playback starts after the entity and state are synced, whatever animation is shown.
		recordPlayer.startPlaying();

		return InteractionResult.SUCCESS;
	}

	/**
	 * Switches to the record player linked by the model switch for {@code switchKey},
	 * keeping the disc, animation, sub-rotation and running playback.
	 */
	public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
		// Runs only on the server and returns silently when there is no script, no model switch
		// for switchKey, an empty link, or a link that is not another record player.
		if (level.isClientSide()) {
			return;
		}

		JsonContainer.Action cycle =
				meta != null && meta.script != null ? meta.script.modelSwitch(switchKey) : null;
		if (cycle == null) {
			return;
		}

		String link = cycle.link;
		if (link == null || link.isEmpty()) {
			return;
		}

		// The link is a key into ModuleBlocks.DECOBLOCKS.
		Block target = ModuleBlocks.DECOBLOCKS.get(link);
		if (!(target instanceof RecordPlayerBlock)) {
			return;
		}

		// Save old state (including running music)
		ItemStack savedDisc = ItemStack.EMPTY;
		boolean wasPlaying = false;
		String savedAnim = null;
		int savedSubRotation = -1;

		BlockEntity oldEntity = level.getBlockEntity(pos);
		if (oldEntity instanceof RecordPlayerTileEntity oldPlayer) {
			wasPlaying = oldPlayer.isShouldBePlaying();
			savedAnim = oldPlayer.getAnimationName();
			savedSubRotation = oldPlayer.getSubRotation();
			// Playback stops and the disc is taken out of the old entity before setBlock replaces
			// the block, so savedDisc holds it across the swap.
			oldPlayer.stopPlaying();
			savedDisc = oldPlayer.ejectDisc();
		}

		Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		// HAS_RECORD is copied from the old state rather than recomputed from the disc.
		boolean hasRecord = state.getValue(BlockStateProperties.HAS_RECORD);
		BlockState newState = target.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
				.setValue(BlockStateProperties.HAS_RECORD, hasRecord);
		level.setBlock(pos, newState, Block.UPDATE_ALL);

		// The entity is looked up again after setBlock, giving the one belonging to the new block.
		BlockEntity newEntity = level.getBlockEntity(pos);
		if (newEntity instanceof RecordPlayerTileEntity newPlayer) {
			if (!savedDisc.isEmpty()) {
				newPlayer.insertDisc(savedDisc);
			}
			if (savedAnim != null) {
				newPlayer.setAnimationName(savedAnim);
			}
			if (savedSubRotation >= 0) {
				newPlayer.setSubRotation(savedSubRotation);
			}
			// Playback resumes only if it was running before and a disc actually came across.
			if (wasPlaying && !savedDisc.isEmpty()) {
				newPlayer.startPlaying();
			}
			newPlayer.setChanged();
		}

		// Both state arguments are newState, since the old block is already gone at this point.
		level.sendBlockUpdated(pos, newState, newState, Block.UPDATE_ALL);
		// A null player makes the sound play for everyone nearby, including whoever switched the
		// model.
		level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.5f, 1.2f);
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Drop the record disc when the block is broken
		BlockEntity blockEntity = level.getBlockEntity(pos);
		// On the server the disc is taken from the entity and dropped as an item at pos before the
		// normal destroy handling runs.
		if (blockEntity instanceof RecordPlayerTileEntity recordPlayer && !level.isClientSide()) {
			ItemStack disc = recordPlayer.ejectDisc();
			if (!disc.isEmpty()) {
				net.minecraft.world.level.block.Block.popResource(level, pos, disc);
			}
		}
		return super.playerWillDestroy(level, pos, state, player);
	}

}
