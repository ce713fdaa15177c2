/*
 * Makes the invisible cells that fill out a multi-block model around its master block. Each cell
 * stores its offset to the master in three 0..8 properties. Shape, collision, pick, use, fall,
 * break-speed, clone-item and container queries all find the master through masterOf and master()
 * and hand the work to it, with shapes and hit positions moved between the two positions. A cell
 * whose master is gone falls back to simple defaults. Two static pieces of state are shared by all
 * cells: the cleanupDepth counter, which stops a removed cell from tearing down its master, and
 * the MOVED cache of translated shapes.
 */
package com.lanvorio.decocraft.common.blocks;

import com.mojang.serialization.MapCodec;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible cell that fills the remaining cells of a multi-block DecoCraft model footprint.
 * Carries the cell's offset from the master so it can find its master and delegate shapes,
 * interactions, falls, breaking, pick results and container access to it.
 *
 * <p>Which cells belong to a footprint and whether a state is a master is decided by
 * {@link DecoFootprint}; this class is only about the cell's behavior on its own.
 */
public class DecoFillerBlock extends Block implements SimpleWaterloggedBlock, DecoPickShape, WorldlyContainerHolder {

    /**
     * Decoding a filler through this codec throws UnsupportedOperationException, so cells are made
     * only through the constructors below.
     */
    public static final MapCodec<DecoFillerBlock> CODEC = MapCodec.unit(() -> { throw new UnsupportedOperationException("DecoFillerBlock cannot be created from codec"); });

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Offset to the master, stored shifted by 4 so the range 0..8 covers -4..4. */
    public static final IntegerProperty OFFSET_X = IntegerProperty.create("dx", 0, 8);
    /**
     * Same shift as OFFSET_X: a stored value v means a master offset of v - 4, and a setValue
     * outside 0..8 is rejected by the property.
     */
    public static final IntegerProperty OFFSET_Y = IntegerProperty.create("dy", 0, 8);
    public static final IntegerProperty OFFSET_Z = IntegerProperty.create("dz", 0, 8);
    /**
     * The shared vanilla waterlogged property, so SimpleWaterloggedBlock's fill and drain logic
     * finds it on the cell.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** The {@code roof} variant is forced solid; the plain one is not. */
    public DecoFillerBlock(ResourceKey<Block> key) {
        // The plain filler is the non-roof variant.
        this(key, false);
    }

    public DecoFillerBlock(ResourceKey<Block> key, boolean roof) {
        // The roof flag adds forceSolidOn to the properties.
        super(roof(Properties.of()
                .mapColor(MapColor.NONE)
                .setId(key)
                .strength(1.0f)
                .pushReaction(PushReaction.BLOCK)
                // The cell draws nothing, so neighbours must not cull their faces against it.
                .noOcclusion()
                .noLootTable()
                .dynamicShape(),
                roof));
        // A stored 4 on every axis is a zero offset, so a cell in its default state names its own
        // position as its master.
        registerDefaultState(stateDefinition.any()
                .setValue(OFFSET_X, 4)
                .setValue(OFFSET_Y, 4)
                .setValue(OFFSET_Z, 4)
                .setValue(WATERLOGGED, false)
        );
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All four properties must be registered here, or the setValue calls in the constructor
        // and in stateFor would fail.
        builder.add(OFFSET_X, OFFSET_Y, OFFSET_Z, WATERLOGGED);
    }

    private static Properties roof(Properties properties, boolean roof) {
        // forceSolidOn makes the roof variant count as solid even though it draws nothing.
        return roof ? properties.forceSolidOn() : properties;
    }

    /** Whether the master is a DecoCraft block flagged as a roof. */
    public static boolean isRoof(Block masterBlock) {
        // Guards against a null meta so that a DecocraftBlock without metadata counts as non-roof.
        return masterBlock instanceof DecocraftBlock d && d.meta != null && d.meta.roof;
    }

    /** Filler state at a known offset from the master, in usual (non-roof) mode. */
    public static BlockState stateFor(BlockPos offset, boolean waterlogged) {
        return stateFor(offset, waterlogged, false);
    }

    /** Filler state at a known offset from the master; uses {@link ModuleBlocks#ROOF_FILLER}
     *  for a roof master when it is registered, else {@link ModuleBlocks#FILLER}. */
    public static BlockState stateFor(BlockPos offset, boolean waterlogged, boolean roof) {
        // `offset` is the cell's position minus the master's, and it is stored negated so that it
        // points back at the master. For example, offset (1,0,-2) is stored as dx=3, dy=4, dz=6,
        // and masterOf then adds (-1,0,2) to the cell's position. If ROOF_FILLER is null, roof
        // cells quietly use FILLER.
        return (roof && ModuleBlocks.ROOF_FILLER != null ? ModuleBlocks.ROOF_FILLER : ModuleBlocks.FILLER).defaultBlockState()
                .setValue(OFFSET_X, 4 - offset.getX())
                .setValue(OFFSET_Y, 4 - offset.getY())
                .setValue(OFFSET_Z, 4 - offset.getZ())
                .setValue(WATERLOGGED, waterlogged);
    }

    /*
     * Rotating or mirroring a cell turns its stored horizontal offset along with it, so the cell
     * keeps pointing at its master after the whole footprint has been transformed.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Converts the stored values back to signed offsets in -4..4. Y is left alone because
        // rotation only turns the horizontal plane.
        int dx = state.getValue(OFFSET_X) - 4, dz = state.getValue(OFFSET_Z) - 4;
        int rx = dx, rz = dz;
        switch (rotation) {
            // Same mapping as a vanilla clockwise turn, (x,z) -> (-z,x). For example, a master one
            // block east (dx=1, dz=0) ends up one block south (rx=0, rz=1), which is stored as 4,
            // 5.
            case CLOCKWISE_90         -> { rx = -dz; rz = dx; }
            case CLOCKWISE_180        -> { rx = -dx; rz = -dz; }
            case COUNTERCLOCKWISE_90  -> { rx = dz; rz = -dx; }
            // NONE keeps the offset unchanged.
            default -> {}
        }
        // The result stays within 0..8 because rotation only swaps and negates components whose
        // size is already at most 4.
        return state.setValue(OFFSET_X, 4 + rx).setValue(OFFSET_Z, 4 + rz);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // FRONT_BACK flips the X offset and LEFT_RIGHT flips the Z offset. For example, a stored
        // dx of 6 (offset +2) becomes 2 (offset -2).
        int dx = state.getValue(OFFSET_X) - 4, dz = state.getValue(OFFSET_Z) - 4;
        return switch (mirror) {
            case FRONT_BACK -> state.setValue(OFFSET_X, 4 - dx);
            case LEFT_RIGHT -> state.setValue(OFFSET_Z, 4 - dz);
            default -> state;
        };
    }

    /** The master's absolute position, derived from this cell's own absolute position and its
     *  baked-in offset. */
    public static BlockPos masterOf(BlockState state, BlockPos pos) {
        // For example, a cell at (10,64,10) storing (5,4,3) has its master at (11,64,9).
        return pos.offset(state.getValue(OFFSET_X) - 4, state.getValue(OFFSET_Y) - 4, state.getValue(OFFSET_Z) - 4);
    }

    /*
     * While a {@link #beginCleanup()}/{@link #endCleanup()} pair is open, removing a cell does not
     * tear down its master (see {@link #affectNeighborsAfterRemoval}).
     */
    private static int cleanupDepth;
    /**
     * A counter rather than a flag, so begin/end pairs can nest. Every begin needs a matching end,
     * or master teardown stays switched off for all cells.
     */
    static void beginCleanup() { cleanupDepth++; }
    static void endCleanup() { cleanupDepth--; }

    /** The cell's {@link #masterOf(BlockState, BlockPos) master}'s state, or {@code null} when
     *  the cell is orphaned (master no longer present). Every cell-as-delegate path keys off this. */
    @Nullable
    private static BlockState master(BlockGetter level, BlockState state, BlockPos pos) {
        // The isMaster check means a cell whose offset now points at some other block is treated
        // as orphaned, not delegated to.
        BlockState master = level.getBlockState(masterOf(state, pos));
        return DecoFootprint.isMaster(master) ? master : null;
    }

    /* -- voxel shape: delegated to the master at the cell's baked-in absolute master position --
     *
     * The master's shape is translated onto the cell by the difference in absolute positions.
     * An orphaned cell falls back to a full block so it can still be targeted and broken.
     * The move is cached per (master shape, offset) so repeated shape queries hand back the
     * same {@link VoxelShape} instance instead of rebuilding it. -- */

    private static final Map<VoxelShape, Map<BlockPos, VoxelShape>> MOVED = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The outer WeakHashMap is keyed by the master's shape instance, so an entry goes away once
     * that shape is no longer referenced. The inner map holds one moved copy per offset.
     */
    private static VoxelShape moved(VoxelShape shape, BlockPos masterPos, BlockPos pos) {
        // An empty shape stays empty after any move, so it skips the cache.
        if (shape.isEmpty()) return shape;
        // The master's shape is in the master's local coordinates, so moving it by master minus
        // cell puts it in the cell's coordinates. For example, master (11,64,9) and cell
        // (10,64,10) give a move of (1,0,-1).
        BlockPos offset = masterPos.subtract(pos);
        return MOVED
                .computeIfAbsent(shape, s -> new ConcurrentHashMap<>())
                .computeIfAbsent(offset.immutable(), o -> shape.move(o.getX(), o.getY(), o.getZ()));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState master = master(level, state, pos);
        // An orphan returns a full block so it can still be aimed at and mined.
        return master == null ? Shapes.block() : moved(master.getShape(level, masterOf(state, pos), context), masterOf(state, pos), pos);
    }

    @Override
    public VoxelShape pickShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState master = master(level, state, pos);
        // The master's pick shape comes from DecoPickShape.of, then gets the same move as the
        // outline.
        return master == null ? Shapes.block() : moved(DecoPickShape.of(master, level, masterOf(state, pos), context), masterOf(state, pos), pos);
    }

    /** Collision follows the master's collision shape; an orphaned cell does not collide. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BlockState master = master(level, state, pos);
        return master == null ? Shapes.empty() : moved(master.getCollisionShape(level, masterOf(state, pos), context), masterOf(state, pos), pos);
    }

    @Override
    protected VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The interaction shape is the outline shape with an empty collision context, so
        // right-click targeting matches what the player sees outlined.
        return getShape(state, level, pos, CollisionContext.empty());
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The cell reports no visual shape.
        return Shapes.empty();
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // A shade brightness of 1 means the cell adds no ambient-occlusion darkening around the
        // model.
        return 1;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Skylight passes straight through, so the cell casts no shadow of its own.
        return true;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * A filler is an invisible proxy onto its master's footprint; it should
     * never appear as a real block on the path grid.
     */
    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return false;
    }

    /** A fall onto the cell lands on the master, which owns the model and its fall rules. */
    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        BlockState master = master(level, state, pos);
        if (master == null) {
            // Without a master, the entity gets the default block fall handling at the cell.
            super.fallOn(level, state, pos, entity, fallDistance);
            return;
        }
        // The master gets its own state and position, so its fall rules apply as if the entity had
        // landed on it.
        master.getBlock().fallOn(level, master, masterOf(state, pos), entity, fallDistance);
    }

    /** The block that decides the bounce after {@link #fallOn}: for a filler cell under the
     *  entity this is its master's block, otherwise the given block. */
    public static Block bounceBlock(Entity entity, Block block) {
        // Any block other than a filler decides its own bounce.
        if (!(block instanceof DecoFillerBlock)) return block;
        BlockGetter level = entity.level();
        BlockPos pos = entity.getOnPosLegacy();
        BlockState state = level.getBlockState(pos);
        // The master is looked up only when the block under the entity is this same filler.
        // Otherwise the given block is used unchanged.
        BlockState master = state.getBlock() == block ? master(level, state, pos) : null;
        return master == null ? block : master.getBlock();
    }

    /** Right clicks against a cell delegate to the master, with the hit moved to the master's
     *  position. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockState master = master(level, state, pos);
        // PASS lets the item use carry on as if nothing was here.
        if (master == null) return InteractionResult.PASS;
        return master.useItemOn(
                stack, level, player, hand,
                hit.withPosition(masterOf(state, pos))
        );
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockState master = master(level, state, pos);
        if (master == null) return InteractionResult.PASS;
        // The hit result is moved to the master's position, so the master sees the click as
        // landing on itself.
        return master.useWithoutItem(level, player, hit.withPosition(masterOf(state, pos)));
    }

    /** Break progress follows the master's hardness; an orphaned cell breaks instantly. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        BlockState master = master(level, state, pos);
        // A progress of 1 per tick finishes the break at once.
        return master == null ? 1 : master.getDestroyProgress(player, level, masterOf(state, pos));
    }

    /** The pick result is the master's; an orphaned cell yields nothing. */
    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        BlockState master = master(level, state, pos);
        // An orphan gives an empty stack, so pick-block on it yields nothing.
        return master == null ? ItemStack.EMPTY : master.getCloneItemStack(level, masterOf(state, pos), includeData);
    }

    /** Container access (e.g. hoppers) on a cell is served by the master's container. */
    @Override
    public WorldlyContainer getContainer(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockPos master = masterOf(state, pos);
        // The block at the master offset is read directly, without master(), so any container
        // holder there counts, not only a footprint master.
        BlockState there = level.getBlockState(master);
        // Never delegate to another filler cell; only a real container holder at the master offset counts.
        return there.getBlock() instanceof WorldlyContainerHolder h && !(there.getBlock() instanceof DecoFillerBlock)
                ? h.getContainer(there, level, master)
                : null;
    }

    /*
     * Mining the cell is mining the master: on the server the master gets its own
     * playerWillDestroy and is destroyed, dropping only when the player is not in creative.
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // All the master teardown happens on the server only; the client just runs the cell's own
        // super call.
        if (!level.isClientSide()) {
            BlockPos masterPos = masterOf(state, pos);
            BlockState master = master(level, state, pos);
            if (master != null) {
                // The master's own playerWillDestroy runs first, so its pre-break effects happen
                // before it is removed.
                master.getBlock().playerWillDestroy(level, masterPos, master, player);
                // The master drops its items only when the player is not in creative mode.
                level.destroyBlock(masterPos, !player.isCreative(), player);
            }
        }
        // The cell still goes through the usual player-destroy handling itself.
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Destroying a cell destroys the whole master, unless a cleanup is in progress.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Inside an open cleanup, removing a cell leaves its master alone.
        if (cleanupDepth > 0) return;
        BlockPos masterPos = masterOf(state, pos);
        // The master is checked again because it may already be gone. This path destroys it with
        // no drops.
        if (DecoFootprint.isMaster(level.getBlockState(masterPos))) level.destroyBlock(masterPos, false);
    }

    /*
     * A waterlogged cell reports still water, based on the cell's own WATERLOGGED bit.
     */
    @Override
    protected FluidState getFluidState(BlockState state) {
        // Returns a source block, not a flowing one, so the cell holds still water.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader levelReader, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource randomSource) {
        // Schedules a water tick when waterlogged, so the water in the cell can flow into
        // neighbours that have changed.
        if (state.getValue(WATERLOGGED)) scheduledTickAccess.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(levelReader));
        return super.updateShape(state, levelReader, scheduledTickAccess, pos, direction, neighbourPos, neighbourState, randomSource);
    }
}
