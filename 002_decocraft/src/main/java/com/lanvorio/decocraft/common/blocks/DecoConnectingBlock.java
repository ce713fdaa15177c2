/*
 * Defines a connecting deco block that keeps its state in step with same-group neighbours and
 * picks its model piece and hitbox from that state. The json entry decides which properties exist
 * (side booleans, a piece variant, or a rule shape with a hand-pick flag). They are added while
 * the super constructor builds the state definition, then found again by name in this constructor.
 * Placement chooses a facing from nearby blocks, and withConnections fills in sides or the rule
 * shape; onPlace and updateShape keep that current as neighbours change. Hitboxes come from piece
 * models or per-mask sets, clipped to a tall column and cached in static maps.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.common.properties.ConnectMask;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBConnectCondition;
import com.lanvorio.decocraft.models.bbmodel.BBHitBox;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A deco block whose model and hitbox change with its same-group neighbours.
 *
 * there are two planners and a block takes whichever its json names:
 *
 * <ul>
 * <li><b>connect shapes</b> &mdash; one boolean property per side; the piece drawn is picked from the
 * connected sides, the facing and an optional chosen variant.</li>
 * <li><b>connect rules</b> &mdash; no side properties; a rule picks a shape index from the joined and
 * solid neighbours, turned into the block's facing.</li>
 * </ul>
 *
 * the side properties are the vanilla {@code north,east,south,west[,up,down]} ones, so rotate/mirror
 * and block updates work as they do for fences.
 */
public class DecoConnectingBlock extends DecocraftBlock {

	/**
	 * the json entry being constructed. {@link #createBlockStateDefinition} runs inside the super
	 * constructor, before any field is set, so it reads the entry from here.
	 */
	private static final ThreadLocal<JsonContainer.Entry> CONSTRUCTING = new ThreadLocal<>();

	/**
	 * iteration order matters: the facing and line searches below take the first match, so north
	 * wins over east, south and west.
	 */
	private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
	private static final Direction[] ALL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN};
	/** the horizontal sides plus up, for a block that can be covered from above. */
	private static final Direction[] COVERED = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP};

	/**
	 * compared with equals against other blocks' groups; two blocks join only when these strings
	 * match exactly.
	 */
	private final String group;
	/**
	 * lets a side join a non-deco block whose facing face is sturdy; a deco block of another group
	 * never joins through this.
	 */
	private final boolean connectSolid;
	/**
	 * set only when connects_sides is "all"; then covered and acrossOnly are both forced false in
	 * the constructor.
	 */
	private final boolean vertical;
	private final boolean covered;
	/**
	 * the seat handler, loaded only when the entry asks for seating; null makes plain use fall
	 * through to the base block.
	 */
	@Nullable
	private final DecoSeating seating;
	/**
	 * the model's connection conditions only name the bits in {@code 0xa}, so the block joins only
	 * across its facing and lines up with the neighbours it joins.
	 */
	private final boolean acrossOnly;
	/** the model declares display slots, held by an {@link AnimatedTileEntity}. */
	private final boolean displaySlots;
	/** the chosen variant of a connect-shapes block; the model switch tool cycles it. */
	@Nullable
	private final IntegerProperty piece;
	/** the block uses connect rules instead of side properties. */
	private final boolean ruled;
	/**
	 * the rule shape index, 0 to count-1; null unless the block is ruled.
	 */
	@Nullable
	private final IntegerProperty shape;
	/** set when the shape was chosen by hand; {@link #withConnections} then leaves it alone. */
	@Nullable
	private final BooleanProperty picked;

	/** resolved hitboxes, cached per model, scale and mask and shared by all blocks. */
	private static final Map<String, VoxelShape[]> SHAPES = new ConcurrentHashMap<>();
	/** a ruled block carries no side properties. */
	private static final Direction[] NO_SIDES = new Direction[0];
	/**
	 * these names are the link between createBlockStateDefinition and the constructor, which finds
	 * the properties again by name.
	 */
	public static final String SHAPE = "shape";
	public static final String PICKED = "picked";
	public static final String PIECE = "piece";

	/** pick shapes, cached per piece model and scale. */
	private static final Map<String, VoxelShape[]> PICKS = new ConcurrentHashMap<>();

	/** the column a shape is clipped to: this block's cell, from four blocks below to five above. */
	private static final VoxelShape OWN_CELL = Shapes.box(0, -4, 0, 1, 5, 1);

	/**
	 * use this rather than the constructor, so the entry is visible to createBlockStateDefinition
	 * during construction.
	 */
	public static DecoConnectingBlock create(final JsonContainer.Entry meta, final BBModel model, final ResourceKey<Block> blockKey) {
		CONSTRUCTING.set(meta);
		try {
			return new DecoConnectingBlock(meta, model, blockKey);
		} finally {
			// cleared in finally so a failed construction cannot leave a stale entry for the next
			// block built on this thread.
			CONSTRUCTING.remove();
		}
	}

	/**
	 * super runs first and builds the state definition, so piece, shape and picked can only be
	 * looked up after it returns.
	 */
	protected DecoConnectingBlock(final JsonContainer.Entry meta, final BBModel model, final ResourceKey<Block> blockKey) {
		super(meta, model, blockKey);
		this.group = meta.connects;
		this.connectSolid = meta.connects_solid;
		this.vertical = isVertical(meta);
		this.covered = !this.vertical && ConnectShapes.covers(meta);
		// each property lookup returns null when the definition lacks that name, which is how the
		// rest of the class tells the planners apart.
		this.piece = pieceProperty(this.stateDefinition);
		this.ruled = ConnectRules.has(meta);
		this.shape = this.stateDefinition.getProperty(SHAPE) instanceof IntegerProperty p ? p : null;
		this.picked = this.stateDefinition.getProperty(PICKED) instanceof BooleanProperty p ? p : null;
		this.seating = DecoSeating.wanted(meta) ? DecoSeating.load(model, meta.scale) : null;
		// across-only applies only to a plain horizontal block with neither planner, and only when
		// the model's conditions stay within 0xa.
		this.acrossOnly = !this.vertical && !this.ruled && !ConnectShapes.has(meta) && joinsAcrossOnly(model);
		this.displaySlots = model != null && model.displaySlots != null && !model.displaySlots.isEmpty();
		// default: facing north, no sides joined, first piece, and the rule chosen for no neighbours
		BlockState defaultState = this.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
		// every property that sides() names was added by createBlockStateDefinition, so
		// propertyFor is never null here.
		for (final Direction side : sides()) defaultState = defaultState.setValue(propertyFor(side), false);
		// a block with no piece, shape or picked property carries only its facing and sides.
		if (this.piece != null) defaultState = defaultState.setValue(this.piece, 0);
		if (this.shape != null && this.picked != null)
			defaultState = defaultState.setValue(this.shape, Math.min(ConnectRules.choose(meta, 0, 0), this.shape.getPossibleValues().size() - 1)).setValue(this.picked, false);
		registerDefaultState(defaultState);
	}

	/**
	 * order of use: display slots, then seating, then the base block.
	 */
	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hitResult) {
		// display slots come first: sneaking takes an item out, otherwise the slot is used
		if (this.displaySlots) {
			final InteractionResult result = player.isSecondaryUseActive()
					? DecoAnimatedBlock.takeDisplay(level, pos, player)
					: DecoAnimatedBlock.useDisplay(level, pos, player);
			// a null result means the slot code did not handle the click, so seating or the base
			// block get their turn.
			if (result != null) return result;
		}
		// a block without seating behaves as the base block for an empty hand.
		if (this.seating == null) return super.useWithoutItem(state, level, pos, player, hitResult);
		if (player.isSecondaryUseActive()) {
			// sneaking on a seat runs on_use when no shift_on_use script is set
			if (this.meta.script != null && this.meta.script.shift_on_use == null && this.meta.script.on_use != null) {
				this.script(level, pos, state, this.meta.script.on_use);
				return InteractionResult.SUCCESS;
			}
			return super.useWithoutItem(state, level, pos, player, hitResult);
		}
		// the seat yaw comes from the block's facing with no extra turn, and the height from any
		// lift on the state.
		return this.seating.sit(level, pos, player,
				DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), 0), DecoLift.offset(state));
	}

	/**
	 * sneaking or holding this block's own switch tool skips the display slot so the tool or the
	 * base handling can act.
	 */
	@Override
	protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hitResult) {
		// a held item goes into a display slot, unless it is the model switch tool for this block
		if (this.displaySlots && !player.isSecondaryUseActive() && !ModelSwitchTool.claims(stack, this.meta)) {
			final InteractionResult result = DecoAnimatedBlock.placeDisplay(level, pos, player, stack);
			if (result != null) return result;
		}
		return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// only a block with display slots gets the animated tile entity that stores them; others
		// keep the base block entity.
		return this.displaySlots ? new AnimatedTileEntity(ModuleTileEntities.ANIMATED_TE, pos, state) : super.newBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state, final BlockEntityType<T> blockEntityType) {
		// checkType returns a ticker only when the entity type is the animated one, so other block
		// entities are never ticked here.
		return this.displaySlots ? checkType(blockEntityType, ModuleTileEntities.ANIMATED_TE, (lvl, pos, st, te) -> te.tick()) : super.getTicker(level, state, blockEntityType);
	}

	/** drops the displayed items when the block is broken. */
	@Override
	public BlockState playerWillDestroy(final Level level, final BlockPos pos, final BlockState state, final Player player) {
		// runs on the server only, so items are dropped once; empty slots are skipped.
		if (this.displaySlots && !level.isClientSide() && level.getBlockEntity(pos) instanceof AnimatedTileEntity te)
			for (final ItemStack carried : te.getDisplayItems().values()) if (!carried.isEmpty()) popResource(level, pos, carried);
		return super.playerWillDestroy(level, pos, state, player);
	}

	/** true when the model's connection groups name some sides and only those in {@code 0xa}. */
	private static boolean joinsAcrossOnly(@Nullable final BBModel model) {
		// no model or no outliner means no conditions, so the block is not across-only.
		if (model == null || model.outlinerFlatList == null) return false;
		int named = 0;
		for (final BBModelParts.ElementBase element : model.outlinerFlatList)
			if (element instanceof BBModelParts.OutlinerGroup g) {
				final BBConnectCondition condition = BBConnectCondition.parse(g.name);
				// both required and forbidden bits count as named; a condition that forbids a side
				// still ties the block to that side.
				if (condition != null) named |= condition.required | condition.forbidden;
			}
		// named 0b0010 gives true; 0b0011 gives false because bit 0 lies outside 0b1010; 0 gives
		// false because nothing is named.
		return named != 0 && (named & ~0b1010) == 0;
	}

	/** is this entry a connecting deco? (a plain entry has no group.) */
	public static boolean isConnecting(final JsonContainer.Entry entry) {
		// a missing, null or blank group means a plain entry.
		return entry != null && entry.connects != null && !entry.connects.trim().isEmpty();
	}

	/** connects on all six sides only when {@code connects_sides} is "all". */
	public static boolean isVertical(final JsonContainer.Entry entry) {
		// the match ignores case, so "ALL" counts too; any other value, or none, means horizontal.
		return entry != null && "all".equalsIgnoreCase(entry.connects_sides);
	}

	/** the number of connection masks for this entry's side set. */
	public static int maskCount(final JsonContainer.Entry entry) {
		// four horizontal sides give 16 masks, covered five give 32, all six give 64, and a ruled
		// entry gives 1.
		return 1 << sidesOf(entry).length;
	}

	/** the side properties an entry's block carries; a ruled block has none. */
	public static Direction[] sidesOf(final JsonContainer.Entry entry) {
		// ruled wins over vertical, and vertical over covered, matching the instance flags used by
		// sides().
		if (ConnectRules.has(entry)) return NO_SIDES;
		if (isVertical(entry)) return ALL;
		return ConnectShapes.covers(entry) ? COVERED : HORIZONTAL;
	}

	@Nullable
	public static BooleanProperty propertyFor(final Direction direction) {
		// all six directions are mapped, so the null branch is never reached for a real direction.
		return switch (direction) {
			case NORTH -> BlockStateProperties.NORTH;
			case EAST -> BlockStateProperties.EAST;
			case SOUTH -> BlockStateProperties.SOUTH;
			case WEST -> BlockStateProperties.WEST;
			case UP -> BlockStateProperties.UP;
			case DOWN -> BlockStateProperties.DOWN;
			default -> null;
		};
	}

	public String getConnectGroup() {
		return this.group;
	}

	/** the side properties this particular block carries. */
	private Direction[] sides() {
		// same choice as sidesOf but from the cached flags; covered is already false when
		// vertical, so the order agrees.
		return this.ruled ? NO_SIDES : this.vertical ? ALL : this.covered ? COVERED : HORIZONTAL;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// the instance fields are not set yet here, so every decision is made from the entry held
		// in CONSTRUCTING.
		final JsonContainer.Entry meta = CONSTRUCTING.get();
		for (final Direction side : sidesOf(meta)) builder.add(propertyFor(side));
		// the piece runs 0 to choices-1, and onToolModelSwitch cycles through that same range.
		if (ConnectShapes.switchable(meta)) builder.add(IntegerProperty.create(PIECE, 0, ConnectShapes.choices(meta) - 1));
		if (ConnectRules.has(meta)) {
			// a rule count of 0 is raised to 1 before the top value is taken, so the range is
			// still based at 0.
			builder.add(IntegerProperty.create(SHAPE, 0, Math.max(1, ConnectRules.count(meta)) - 1));
			builder.add(BooleanProperty.create(PICKED));
		}
	}

	/** the rule shape index of this state, 0 when there is none. */
	public int shapeOf(final BlockState state) {
		// the hasProperty check lets this accept a state from another block and answer 0.
		return this.shape != null && state.hasProperty(this.shape) ? state.getValue(this.shape) : 0;
	}

	private static @Nullable IntegerProperty pieceProperty(final StateDefinition<Block, BlockState> definition) {
		return definition.getProperty(PIECE) instanceof IntegerProperty p ? p : null;
	}

	/** which variant this block draws, 0 when it has no variants. */
	public int pieceOf(final BlockState state) {
		return this.piece != null && state.hasProperty(this.piece) ? state.getValue(this.piece) : 0;
	}

	/**
	 * true when the change from {@code before} to {@code after} is a hand pick: a new piece, or a
	 * picked shape being set, changed or cleared.
	 */
	public boolean isHandPick(final BlockState before, final BlockState after) {
		// a change of piece decides alone; a state with a piece is never judged by the picked
		// flag.
		if (this.piece != null && before.hasProperty(this.piece) && after.hasProperty(this.piece))
			return !before.getValue(this.piece).equals(after.getValue(this.piece));
		if (this.picked != null && this.shape != null && before.hasProperty(this.picked) && after.hasProperty(this.picked)) {
			final boolean was = before.getValue(this.picked);
			final boolean is = after.getValue(this.picked);
			// two unpicked states never count, even when the computed shape changed; picked true
			// on both sides counts only if the shape moved.
			return (was || is) && (was != is || !before.getValue(this.shape).equals(after.getValue(this.shape)));
		}
		return false;
	}

	/**
	 * With the block's {@code connect_switch} key, a ruled block steps through its shapes by hand and
	 * then falls back to the computed one, and a connect-shapes block cycles its piece. Any other key
	 * switches the model and carries a hand-picked shape or piece over to the new block.
	 */
	@Override
	public void onToolModelSwitch(final BlockState state, final Level level, final BlockPos pos, final String switchKey) {
		// with three shapes the own key steps: computed, 0, 1, 2, then back to computed.
		if (this.ruled && this.shape != null && this.picked != null && this.meta.connect_switch != null && this.meta.connect_switch.equals(switchKey)) {
			if (!level.isClientSide()) {
				// the client changes nothing here but still returns, so it does not go on to a
				// model switch.
				final int n = this.shape.getPossibleValues().size();
				final BlockState next;
				if (!state.getValue(this.picked)) next = state.setValue(this.picked, true).setValue(this.shape, 0); // the first switch picks shape 0
				else if (state.getValue(this.shape) < n - 1) next = state.setValue(this.shape, state.getValue(this.shape) + 1);
				else next = this.withConnections(state.setValue(this.picked, false), level, pos); // back to the computed shape
				level.setBlock(pos, next, Block.UPDATE_ALL);
			}
			return;
		}
		// a hand-picked ruled block switched by another key has its shape index carried over.
		if (this.ruled && this.shape != null && this.picked != null && state.getValue(this.picked)) {
			final int kept = state.getValue(this.shape);
			super.onToolModelSwitch(state, level, pos, switchKey);
			// keep the picked shape if the new block is ruled and has that many shapes
			final BlockState now = level.getBlockState(pos);
			// now != state shows that the switch replaced the state; the index is kept only if the
			// new block has at least kept+1 shapes.
			if (now != state && now.getBlock() instanceof DecoConnectingBlock switched
					&& switched.shape != null && switched.picked != null && kept < switched.shape.getPossibleValues().size())
				level.setBlock(pos, now.setValue(switched.picked, true).setValue(switched.shape, kept), Block.UPDATE_ALL);
			return;
		}
		// a block without pieces, or a key that is not its own, goes to a plain model switch.
		if (this.piece == null || this.meta.connect_switch == null || !this.meta.connect_switch.equals(switchKey)) {
			// keep the chosen piece if the new block has that many pieces
			final int picked = pieceOf(state);
			super.onToolModelSwitch(state, level, pos, switchKey);
			final BlockState now = level.getBlockState(pos);
			// only a piece above 0 is carried over, and only when the new block has that piece;
			// with three pieces, 2 fits and 3 does not.
			if (picked > 0 && now != state && now.getBlock() instanceof DecoConnectingBlock switched
					&& switched.piece != null && picked <= switched.piece.getPossibleValues().size() - 1)
				level.setBlock(pos, now.setValue(switched.piece, picked), Block.UPDATE_ALL);
			return;
		}
		// the piece wraps around; with three choices, piece 2 goes to 0.
		if (!level.isClientSide()) level.setBlock(pos, state.setValue(this.piece, (state.getValue(this.piece) + 1) % ConnectShapes.choices(this.meta)), Block.UPDATE_ALL);
	}

	@Override
	@Nullable
	public BlockState getStateForPlacement(final BlockPlaceContext context) {
		final BlockState state = super.getStateForPlacement(context);
		// null from super means placement was refused, so no connections are worked out.
		if (state == null) return null;
		final LevelReader level = context.getLevel();
		final BlockPos pos = context.getClickedPos();
		// an across-only block follows the line it joins; others take a same-group neighbour's facing
		final Direction inherited = this.acrossOnly
				? lineFacing(level, pos, state.getValue(BlockStateProperties.HORIZONTAL_FACING))
				: inheritedFacing(level, pos);
		// with no neighbour to copy from, the facing chosen by super is kept.
		final BlockState faced = inherited != null ? state.setValue(BlockStateProperties.HORIZONTAL_FACING, inherited) : state;
		return this.withConnections(faced, level, pos);
	}

	/**
	 * the facing of a same-group neighbour lying across its own side; else, beside a lone neighbour,
	 * the placed facing unless it points along that side; else the inherited facing.
	 */
	private @Nullable Direction lineFacing(final LevelReader level, final BlockPos pos, final Direction looked) {
		// first pass: a neighbour whose facing lies across the line to it already runs across, so
		// its facing is taken.
		for (final Direction dir : HORIZONTAL) {
			final BlockState neighbour = level.getBlockState(pos.relative(dir));
			if (this.sameGroup(neighbour) && neighbour.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis() != dir.getAxis())
				return neighbour.getValue(BlockStateProperties.HORIZONTAL_FACING);
		}
		for (final Direction dir : HORIZONTAL) {
			final BlockState neighbour = level.getBlockState(pos.relative(dir));
			// second pass: beside a lone end, if the placer looks along the line to it, the
			// neighbour's facing turned clockwise is used instead; a neighbour facing north gives
			// east.
			if (this.sameGroup(neighbour) && lone(neighbour, dir.getOpposite()))
				return looked.getAxis() != dir.getAxis() ? looked : neighbour.getValue(BlockStateProperties.HORIZONTAL_FACING).getClockWise();
		}
		// with no same-group neighbour on the four sides this falls back to the wider search.
		return inheritedFacing(level, pos);
	}

	/** turns lone same-group neighbours on either side to this block's facing. */
	private void alignLoneNeighbours(final BlockState state, final Level level, final BlockPos pos) {
		final Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		// only the two sides across this block's facing are checked, since an across-only block
		// joins nowhere else.
		for (final Direction dir : new Direction[]{facing.getClockWise(), facing.getCounterClockWise()}) {
			final BlockPos at = pos.relative(dir);
			final BlockState neighbour = level.getBlockState(at);
			// only a neighbour whose facing points along the line to this block, and which joins
			// nothing but this block, is turned.
			if (this.sameGroup(neighbour) && neighbour.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis() == dir.getAxis() && lone(neighbour, dir.getOpposite()) && neighbour.getBlock() instanceof DecoConnectingBlock them)
				level.setBlock(at, them.withConnections(neighbour.setValue(BlockStateProperties.HORIZONTAL_FACING, facing), level, at), Block.UPDATE_ALL);
		}
	}

	private boolean sameGroup(final BlockState state) {
		// the facing check lets callers read HORIZONTAL_FACING from a matching state without a
		// further guard.
		return state.getBlock() instanceof DecoConnectingBlock other && this.group.equals(other.group)
				&& state.hasProperty(BlockStateProperties.HORIZONTAL_FACING);
	}

	/** nothing joined on any horizontal side but {@code except} &mdash; a block at the end of its line. */
	private static boolean lone(final BlockState state, final Direction except) {
		for (final Direction dir : HORIZONTAL) {
			final BooleanProperty property = propertyFor(dir);
			// a state without side properties, such as a ruled block, always counts as lone.
			if (dir != except && property != null && state.hasProperty(property) && state.getValue(property)) return false;
		}
		return true;
	}

	/** the facing of the first same-group neighbour; a ruled block looks on all six sides. */
	private @Nullable Direction inheritedFacing(final LevelReader level, final BlockPos pos) {
		// a ruled block has no sides of its own, so all six neighbours are searched; the first
		// match in array order wins.
		for (final Direction direction : this.ruled ? ALL : sides()) {
			final BlockPos other = pos.relative(direction);
			final BlockState state = level.getBlockState(other);
			// unlike sameGroup this is also reached for up and down, so a block above or below can
			// hand down its facing.
			if (state.getBlock() instanceof DecoConnectingBlock decoConnectingBlock && this.group.equals(decoConnectingBlock.group) && state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
				return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		}
		return null;
	}

	@Override
	public void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
		// all connection work happens on the server; the client keeps whatever state it receives.
		if (!level.isClientSide()) {
			// the neighbour alignment runs only when the block is newly placed, not when its own
			// state changes.
			if (this.acrossOnly && !oldState.is(this)) this.alignLoneNeighbours(state, level, pos);
			final BlockState pointed = this.withConnections(state, level, pos);
			// block states are shared instances, so != means a value changed; setBlock then calls
			// onPlace again with this block as the old state, where super runs.
			if (pointed != state) { level.setBlock(pos, pointed, Block.UPDATE_ALL); return; }
		}
		super.onPlace(state, level, pos, oldState, movedByPiston);
	}

	/**
	 * a ruled block picks its shape from the joined and solid neighbours, unless it was picked by hand;
	 * any other block sets one property per side.
	 */
	public BlockState withConnections(BlockState state, final LevelReader level, final BlockPos pos) {
		if (this.ruled && this.shape != null && this.picked != null) {
			// a hand-picked shape never moves with neighbours until the switch tool clears picked.
			if (state.getValue(this.picked)) return state;
			// sides are read in world terms, the rules in the block's own frame
			int links = 0;
			int solid = 0;
			for (final Direction direction : ALL) {
				final BlockPos other = pos.relative(direction);
				final BlockState neighbour = level.getBlockState(other);
				// any same-group block counts here, even one without a facing.
				if (neighbour.getBlock() instanceof DecoConnectingBlock model && this.group.equals(model.group)) links |= ConnectMask.bit(direction);
				// solid is judged by the neighbour's face toward this block, for any block,
				// including same-group ones.
				if (neighbour.isFaceSturdy(level, other, direction.getOpposite())) solid |= ConnectMask.bit(direction);
			}
			final Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
			// both masks go into the block's own frame, so the rules are written once and work for
			// every facing.
			final int rule = ConnectRules.choose(this.meta, ConnectMask.toLocal(links, facing), ConnectMask.toLocal(solid, facing));
			return state.setValue(this.shape, Math.min(rule, this.shape.getPossibleValues().size() - 1));
		}
		for (final Direction direction : sides()) {
			final BlockPos other = pos.relative(direction);
			// a block without rules rebuilds every side at once; updateShape later changes one
			// side at a time.
			state = state.setValue(propertyFor(direction), this.connectsTo(state, level, other, level.getBlockState(other), direction));
		}
		return state;
	}

	@Override
	protected BlockState updateShape(BlockState state, final LevelReader world, final ScheduledTickAccess tickAccess, final BlockPos pos, final Direction dir, final BlockPos neighborPos, final BlockState neighborState, final RandomSource random) {
		// a ruled block recomputes from all sides on any neighbour change
		if (this.ruled) return this.withConnections(super.updateShape(state, world, tickAccess, pos, dir, neighborPos, neighborState, random), world, pos);
		final BooleanProperty property = propertyFor(dir);
		// the hasProperty guard skips up and down on a block that carries only horizontal sides.
		if (property != null && state.hasProperty(property)) state = state.setValue(property, this.connectsTo(state, world, neighborPos, neighborState, dir));
		return super.updateShape(state, world, tickAccess, pos, dir, neighborPos, neighborState, random);
	}

	private boolean connectsTo(final BlockState self, final LevelReader level, final BlockPos neighborPos, final BlockState neighborState, final Direction dir) {
		// a covered block joins upward only to a block whose group covers it
		if (this.covered && dir == Direction.UP) return neighborState.getBlock() instanceof DecoConnectingBlock that && ConnectShapes.coveredBy(this.meta, that.group);
		if (neighborState.getBlock() instanceof DecoConnectingBlock other) {
			// an across-only block joins only across its facing, to a neighbour on the same axis
			if (this.acrossOnly && self.hasProperty(BlockStateProperties.HORIZONTAL_FACING) && this.sameGroup(neighborState)) {
				final var axis = self.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
				// for a block facing north, east and west join only to a neighbour that also faces
				// north or south; north and south never join.
				if (dir.getAxis() == axis || neighborState.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis() != axis) return false;
			}
			// keepsArm is asked of the neighbour, from its own side facing this block.
			return this.group.equals(other.group) && other.keepsArm(neighborState, dir.getOpposite());
		}
		// a deco block of another group has already returned false above and never reaches this
		// solid check.
		return this.connectSolid && neighborState.isFaceSturdy(level, neighborPos, dir.getOpposite());
	}

	/** does this block keep its arm toward {@code side}? a corner that counts as an end keeps only its own arm. */
	private boolean keepsArm(final BlockState neighborState, final Direction side) {
		// all arms are kept unless the entry treats corners as ends and the neighbour has a
		// facing.
		if (this.ruled || !ConnectShapes.cornerIsEnd(this.meta) || !neighborState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return true;
		// horizontal sides only
		final int links = worldMask(neighborState) & 0xf;
		// a corner keeps only the arm chosen for its facing; any other state keeps every arm.
		return !ConnectShapes.isCorner(links) || (ConnectShapes.cornerArm(links, neighborState.getValue(BlockStateProperties.HORIZONTAL_FACING)) & ConnectMask.bit(side)) != 0;
	}

	/** which sides this block joins, one {@link ConnectMask#bit} per side in world directions. */
	public int worldMask(final BlockState state) {
		int mask = 0;
		// a ruled block has no sides, so its mask is always 0.
		for (final Direction direction : sides()) {
			final BooleanProperty property = propertyFor(direction);
			// each joined side adds its ConnectMask bit; the bit values come from ConnectMask.
			if (state.hasProperty(property) && state.getValue(property)) mask |= ConnectMask.bit(direction);
		}
		return mask;
	}

	/** the world mask turned into the model's own (facing-relative) frame. */
	public int localMask(final BlockState state) {
		// this mask picks the hitbox set in shapesFor, while the facing turns it.
		return ConnectMask.toLocal(worldMask(state), state.getValue(BlockStateProperties.HORIZONTAL_FACING));
	}

	@Override
	public BlockState rotate(final BlockState state, final Rotation rotation) {
		BlockState result = super.rotate(state, rotation);
		// a ruled block has no side properties to move; its shape follows the rotated facing.
		if (this.ruled) return result;
		for (final Direction direction : HORIZONTAL)
			result = result.setValue(propertyFor(rotation.rotate(direction)), state.getValue(propertyFor(direction)));
		return result;
	}

	@Override
	public BlockState mirror(final BlockState state, final Mirror mirror) {
		BlockState result = super.mirror(state, mirror);
		// a ruled block has no side properties to move.
		if (this.ruled) return result;
		for (final Direction direction : HORIZONTAL)
			result = result.setValue(propertyFor(mirror.mirror(direction)), state.getValue(propertyFor(direction)));
		return result;
	}

	/** the pick shape of the drawn piece, or else the thickened collision shape. */
	@Override
	protected VoxelShape pickBase(final BlockState blockState, final BlockGetter world, final BlockPos blockPos, final CollisionContext context) {
		final Piece piece = drawnPiece(blockState);
		// a piece with no loaded model falls back to the thickened base shape.
		final var model = piece != null ? ModuleBlocks.bbModel(piece.model()) : null;
		if (model != null) {
			final VoxelShape[] picks = pickShapes(piece.model(), model, this.meta.scale);
			// the four entries are indexed by the facing that the piece's quarter turns give.
			if (picks != null && picks.length == 4) return picks[facingIndex(ConnectShapes.facingOf(piece.steps()))];
		}
		return DecoPickShape.thicken(baseShape(blockState, world, blockPos, context));
	}

	/** the piece model drawn for this state and the quarter turns it is drawn at. */
	private @Nullable Piece drawnPiece(final BlockState blockState) {
		final Direction facing = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
		if (this.ruled) {
			final int rule = shapeOf(blockState);
			final String name = ConnectRules.modelOf(this.meta, rule);
			// the quarter turns are the facing's steps plus the rule's own turn, as in baseShape.
			return name == null ? null : new Piece(name, ConnectMask.facingSteps(facing) + ConnectRules.turnOf(this.meta, rule));
		}
		if (ConnectShapes.has(this.meta)) {
			final ConnectShapes.Pick pick = ConnectShapes.pick(this.meta, worldMask(blockState), facing, pieceOf(blockState));
			return pick == null ? null : new Piece(pick.model(), pick.steps());
		}
		return null;
	}

	/**
	 * the model name to draw and its total quarter turns.
	 */
	private record Piece(String model, int steps) {}

	/**
	 * per facing: the piece's collision shape merged with its pick boxes clipped to the own cell, then
	 * thickened. null when the piece has no collision shapes.
	 */
	private static @Nullable VoxelShape[] pickShapes(final String name, final BBModel model, final float scale) {
		// scale 0 is treated as 1, so it shares cache entries with an explicit scale of 1.
		final float s = scale != 0 ? scale : 1;
		return PICKS.computeIfAbsent(name + '|' + s, k -> {
			final VoxelShape[] collision = shapes("piece:" + name, model, s, -1);
			final VoxelShape[] thin = ownCell(BBHitBox.parsePick(s, model));
			// ConcurrentHashMap does not store a null result, so a piece with no collision shape
			// is rebuilt on every call.
			if (collision == null) return null;
			final VoxelShape[] out = new VoxelShape[collision.length];
			for (int i = 0; i < out.length; i++) {
				// a pick box is merged only where one exists for that index; otherwise the
				// collision box alone is thickened.
				final VoxelShape both = thin != null && i < thin.length && thin[i] != null ? DecoPickShape.merged(collision[i], thin[i]) : collision[i];
				out[i] = DecoPickShape.thicken(both);
			}
			return out;
		});
	}

	@Override
	protected VoxelShape baseShape(final BlockState blockState, final BlockGetter world, final BlockPos blockPos, final CollisionContext context) {
		// a ruled block uses the hitbox of its rule's model, turned by facing plus the rule's turn
		if (this.ruled) {
			final int rule = shapeOf(blockState);
			final String name = ConnectRules.modelOf(this.meta, rule);
			final var model = ModuleBlocks.bbModel(name);
			if (model != null) {
				final VoxelShape[] pieces = shapes("piece:" + name, model, this.meta.scale, -1);
				// a piece set of any length other than four is not used, and lookup falls through
				// to the next source.
				if (pieces != null && pieces.length == 4) {
					final Direction facing = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
					final int steps = ConnectMask.facingSteps(facing) + ConnectRules.turnOf(this.meta, rule);
					// a facing that gives one step plus a rule turn of one gives two steps in all,
					// and the entry for that facing.
					return pieces[facingIndex(ConnectShapes.facingOf(steps))];
				}
			}
		}
		// a connect-shapes block uses the hitbox of the picked piece, cached under the piece's name
		if (ConnectShapes.has(this.meta)) {
			final ConnectShapes.Pick pick = ConnectShapes.pick(this.meta, worldMask(blockState), blockState.getValue(BlockStateProperties.HORIZONTAL_FACING), pieceOf(blockState));
			final BBModel piece = pick != null ? ModuleBlocks.bbModel(pick.model()) : null;
			if (piece != null) {
				final VoxelShape[] pieces = shapes("piece:" + pick.model(), piece, this.meta.scale, -1);
				// the piece's hitbox is shared with every block drawing the same piece model,
				// since the cache key has no block name.
				if (pieces != null && pieces.length == 4) return pieces[facingIndex(ConnectShapes.facingOf(pick.steps()))];
			}
		}
		// the mask is in the block's own frame, so the same mask set serves every facing.
		final VoxelShape[] shapes = shapesFor(localMask(blockState));
		// with no mask set the block uses the base block's shape.
		if (shapes == null) return super.baseShape(blockState, world, blockPos, context);
		return shapes[facingIndex(blockState.getValue(BlockStateProperties.HORIZONTAL_FACING))];
	}

	/** the hitboxes for a connection mask, from the entry's shape model when it names one. */
	private @Nullable VoxelShape[] shapesFor(final int localMask) {
		if (this.meta == null || this.model == null) return null;
		BBModel model = this.model;
		String cacheName = this.meta.model;
		if (this.meta.shape != null) {
			final BBModel filed = ModuleBlocks.MAT_TO_BB_MODEL.get(this.meta.shape);
			// the "shape:" prefix keeps a shape model's cache entries apart from a block model of
			// the same name.
			if (filed != null) { model = filed; cacheName = "shape:" + this.meta.shape; }
		}
		return shapes(cacheName, model, this.meta.scale, localMask);
	}

	/** the model's hitboxes for a mask, clipped to the own cell and cached per model, scale and mask. */
	private static VoxelShape[] shapes(final String name, final BBModel model, final float scale, final int mask) {
		final float s = scale != 0 ? scale : 1;
		// scale 0 is keyed as 1.0; pieces use mask -1, so they never share entries with a mask
		// set.
		return SHAPES.computeIfAbsent(name + '|' + s + '|' + mask, k -> ownCell(BBHitBox.parse(s, model, mask)));
	}

	/** the first shape, clipped to the own cell; null when there is none. */
	public @Nullable VoxelShape ownCellNorth() {
		// the shape array comes from the base block; only its first entry is clipped and returned.
		final VoxelShape[] shapes = getShape();
		return shapes == null || shapes.length == 0 ? null : ownCell(new VoxelShape[]{shapes[0]})[0];
	}

	/** clips each non-empty shape to {@link #OWN_CELL}. */
	private static VoxelShape[] ownCell(final VoxelShape[] shapes) {
		// null stays null, so callers can treat it as no hitbox.
		if (shapes == null) return null;
		final VoxelShape[] out = new VoxelShape[shapes.length];
		for (int i = 0; i < shapes.length; i++)
			out[i] = shapes[i] == null || shapes[i].isEmpty() ? shapes[i] : Shapes.join(shapes[i], OWN_CELL, BooleanOp.AND).optimize();
		return out;
	}

	/** builds the hitbox caches for an entry up front. */
	public static void prewarm(final JsonContainer.Entry meta, final BBModel model) {
		// ruled and connect-shapes entries warm their piece models under the same keys that
		// baseShape and pickBase later use.
		if (ConnectRules.has(meta)) {
			for (final String name : ConnectRules.models(meta)) {
				final var piece = ModuleBlocks.bbModel(name);
				if (piece != null) shapes("piece:" + name, piece, meta.scale, -1);
			}
			return;
		}
		if (ConnectShapes.has(meta)) {
			for (final String name : ConnectShapes.models(meta)) {
				final var piece = ModuleBlocks.bbModel(name);
				if (piece != null) shapes("piece:" + name, piece, meta.scale, -1);
			}
			return;
		}
		// an entry with its own shape model is not cached here
		if (meta == null || model == null || meta.shape != null) return;
		// one pass per mask from 0 to 15, or 0 to 63 when vertical, under the same model name that
		// shapesFor uses.
		final int count = isVertical(meta) ? 64 : 16;
		for (int mask = 0; mask < count; mask++) shapes(meta.model, model, meta.scale, mask);
	}
}
