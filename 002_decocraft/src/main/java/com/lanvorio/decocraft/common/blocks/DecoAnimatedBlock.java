/*
 * Defines a furniture block built from a JSON entry and its model, whose block entity
 * (AnimatedTileEntity) holds the per-position state: sub-rotation, animation, display items,
 * chairs and stacks. Because the state definition is built inside the Block constructor, the entry
 * reaches it through two thread-locals that getProperties sets and the constructor clears.
 * Collision and pick shapes are rotated once per 45° step and cached per block instance, then
 * lifted by DecoLift and rested on the block below for each query. Right clicks run through fixed
 * priority chains in useItemOn and useWithoutItem. In those chains the client mostly returns
 * SUCCESS at once, while the server changes the block entity and then syncs it with
 * sendBlockUpdated.
 */
package com.lanvorio.decocraft.common.blocks;

import com.mojang.serialization.MapCodec;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DecoAnimatedBlock extends Block implements EntityBlock, DecoPickShape, DecoWaterloggable {

    /** These blocks are built from JSON entries, never from a codec. */
    public static final MapCodec<DecoAnimatedBlock> CODEC =
            MapCodec.unit(() -> {
                // Decoding this block from data always fails here, because a unit codec carries no
                // entry or model to build one from.
                throw new UnsupportedOperationException("DecoAnimatedBlock cannot be created from codec");
            });
    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** True for entries whose block entity needs ticking: belts, music, or sit/stand scripts. */
    public static boolean ticksFor(JsonContainer.Entry meta) {
        // Of the script hooks only on_sit and on_stand count, so an entry with just on_use and no
        // belt or music gives false.
        return meta.belt != null || meta.music != null
                || (meta.script != null && (meta.script.on_sit != null || meta.script.on_stand != null));
    }

    /**
     * Source entry for every behaviour below; most interaction branches read its optional fields
     * and skip themselves when they are null.
     */
    public final JsonContainer.Entry meta;

    /**
     * May be null, which getProperties guards against before reading display slots.
     */
    public final BBModel model;

    /** Seating on this block itself; null when the entry does not want seating. */
    @Nullable
    private final DecoSeating seating;

    /** Conveyor belt; null when the entry has none. */
    @Nullable
    public final DecoBelt belt;

    // Hands the entry to createBlockStateDefinition, which runs inside the super
    // constructor before the instance fields are assigned.
    private static final ThreadLocal<JsonContainer.Entry> CONSTRUCTING = new ThreadLocal<>();

    // Whether the entry being constructed has display slots, so DISPLAY_LIGHT is added.
    private static final ThreadLocal<Boolean> CONSTRUCTING_SLOTS = new ThreadLocal<>();

    /** Light level (0-15) emitted by the items on this block's display slots. */
    public static final IntegerProperty DISPLAY_LIGHT = IntegerProperty.create("display_light", 0, 15);

    // One collision shape per 45° yaw step, computed lazily from the JSON hitboxes.
    private final VoxelShape[] shapeByStep = new VoxelShape[8];

    // One pick shape per 45° yaw step, from pick_box or the thickened collision shape.
    private final VoxelShape[] pickByStep = new VoxelShape[8];

    /**
     * NaN marks "not yet computed". The value is recomputed from the same hitboxes on a race, so
     * concurrent first calls only repeat work, and volatile makes the stored result visible across
     * threads.
     */
    private volatile double modelBottom = Double.NaN;

    /**
     * Keyed weakly by table block entity, so a cached merged pick shape goes away with its table.
     * The synchronizedMap wrapper keeps get and put from corrupting the WeakHashMap under
     * concurrent access.
     */
    private static final Map<AnimatedTileEntity, ChairPick> CHAIR_PICKS = Collections.synchronizedMap(new WeakHashMap<>());

    public DecoAnimatedBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        // getProperties runs as the argument to super, so it fills CONSTRUCTING and
        // CONSTRUCTING_SLOTS before the Block constructor calls createBlockStateDefinition.
        super(getProperties(meta, model, blockKey));
        // Cleared as soon as super returns, so a block constructed later on the same thread cannot
        // pick up this entry's properties.
        CONSTRUCTING.remove();
        CONSTRUCTING_SLOTS.remove();
        this.meta = meta;
        this.model = model;
        // Seating is loaded only when the entry wants it, with the model's seat positions scaled
        // by the entry's scale.
        this.seating = DecoSeating.wanted(meta) ? DecoSeating.load(model, meta.scale) : null;
        this.belt = meta.belt != null ? DecoBelt.load(meta, model) : null;

        // Runs after the state definition exists and fields are set; entry defaults fill the
        // properties that addEntryProperties declared.
        registerDefaultState(DecocraftBlock.entryDefaults(stateDefinition.any(), meta));

    }

    /**
     * Builds the Block properties from the entry and, as a side effect, records the entry and its
     * display-slot flag for createBlockStateDefinition. It must therefore run before super's body.
     */
    private static Properties getProperties(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        CONSTRUCTING.set(meta);
        // True only when the model exists and lists at least one display slot. That flag decides
        // whether DISPLAY_LIGHT joins the state.
        boolean slots = model != null && model.displaySlots != null && !model.displaySlots.isEmpty();
        CONSTRUCTING_SLOTS.set(slots);
        Properties settings;
        // Passable entries get no collision at all. Solid ones keep collision but turn off
        // occlusion, so neighbouring faces stay visible around the irregular model.
        if (meta.passable) {
            settings = Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(DecocraftBlock.BREAK_STRENGTH)
                    .noCollision()
                    .setId(blockKey);
        } else {
            settings = Properties.of()
                    .mapColor(MapColor.STONE)
                    .strength(DecocraftBlock.BREAK_STRENGTH)
                    .noOcclusion()
                    .setId(blockKey);
        }
        // The entry's own light, or the display-slot light when that is brighter.
        // DISPLAY_LIGHT exists only on blocks with display slots.
        if (meta.lighting > 0 || slots) {
            // The state's light is the larger of the entry's emission and the display slots'
            // light. For example, an emission of 7 with DISPLAY_LIGHT at 12 gives 12, and an
            // emission of 7 with no DISPLAY_LIGHT property gives 7.
            settings = settings.lightLevel(state ->
                    Math.max(DecoLight.emission(meta, state),
                            state.hasProperty(DISPLAY_LIGHT) ? state.getValue(DISPLAY_LIGHT) : 0));
        }
        // The shape depends on the block below.
        if (meta.rest_on_below) {
            // dynamicShape stops the game from caching shapes per state. That is needed because
            // restOffset changes with the block below, not with this block's state.
            settings = settings.dynamicShape();
        }
        if (DecocraftBlock.multiCell(meta, model)) {
            // Blocks whose footprint spans several cells refuse pistons, which keeps the master
            // and its filler cells from being separated.
            settings = settings.pushReaction(PushReaction.BLOCK);
        }
        return settings;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Reads the entry from the thread-local, because the meta field is still unassigned while
        // the super constructor runs this method.
        DecocraftBlock.addEntryProperties(builder, CONSTRUCTING.get());
        if (Boolean.TRUE.equals(CONSTRUCTING_SLOTS.get())) {
            builder.add(DISPLAY_LIGHT);
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // When DecoLift.correct reports true, super.onPlace is skipped for this placement.
        if (DecoLift.correct(state, level, pos)) {
            return;
        }
        super.onPlace(state, level, pos, oldState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's horizontal look direction, so a player looking
        // north places a block facing south, toward them. DecoWaterloggable then adjusts the state
        // for water at the spot.
        return DecoWaterloggable.placed(
                defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite()), 
                context
            );
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        FluidState water = DecoWaterloggable.fluid(state);
        // A fluid from DecoWaterloggable takes priority; otherwise the default (normally empty)
        // fluid is used.
        return water != null ? water : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction dir, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Schedules water flow for waterlogged states before the normal neighbour update runs.
        DecoWaterloggable.flow(state, level, ticks, pos);
        return super.updateShape(state, level, ticks, pos, dir, neighborPos, neighborState, random);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        if (meta != null && meta.bouncy) {
            // Passes a damage multiplier of 0, so landing on a bouncy block deals no fall damage
            // and skips the default fall handling in super.
            entity.causeFallDamage((float) fallDistance, 0f, entity.damageSources().fall());
        } else {
            super.fallOn(level, state, pos, entity, fallDistance);
        }
    }

    @Override
    public float getBounceRestitution() {
        // Bouncy entries return 1.1, above the default.
        return (meta != null && meta.bouncy) ? 1.1f : super.getBounceRestitution();
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        // Turns only HORIZONTAL_FACING; the block entity's sub-rotation is left as it is.
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that mirror derives from the current facing, and
        // then goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only rotatable entries with a known placer store a 45° sub-rotation; others keep the
        // block entity's default.
        if (meta.rotatable && placer != null) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AnimatedTileEntity te) {
                te.setSubRotation(subRotationFor(placer.getYRot()));
            }
        }
        // Fill the spare cells of the block's footprint.
        DecoFootprint.refill(level, pos);
    }

    /** The nearest of eight 45° steps, stored as 1..8. */
    public static int subRotationFor(float yRot) {
        // Shifts yaw by 180 before bucketing. For example, yRot 100 gives 280, and 280/45 = 6.22
        // rounds to 6, stored as 7. yRot 170 gives 350, which rounds to 8, wraps to 0 and is
        // stored as 1.
        float yaw = (yRot + 180F) % 360F;
        // Java's % keeps the dividend's sign, so -300 yields -120 here and is shifted to 240.
        if (yaw < 0F) {
            yaw += 360F;
        }
        return (Math.round(yaw / 45F) % 8) + 1;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Neighbours are notified first, then the footprint's filler cells are removed.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Clear the footprint cells this block filled.
        DecoFootprint.remove(level, pos);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state of this block gets the same AnimatedTileEntity type, which getTicker also
        // checks against.
        return new AnimatedTileEntity(ModuleTileEntities.ANIMATED_TE, pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // No baked block model is drawn for this block.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        // Uses the entry's loot stack for pick-block when lootStack yields one, and otherwise the
        // default item.
        ItemStack base = DecocraftBlock.lootStack(this.meta);
        return base != null ? base : super.getCloneItemStack(level, pos, state, includeData);
    }

    /** This block's own (unrotated) collision shape, from its JSON hitboxes. */
    public VoxelShape northShape() {
        // Parses the hitboxes on every call and keeps only the first shape; an entry without
        // hitboxes gets a full cube. Callers cache what they derive from it.
        VoxelShape[] shapes = DecocraftBlock.parseHitBox(this.meta, this.model);
        return shapes != null && shapes.length > 0 ? shapes[0] : Shapes.block();
    }

    @Override
    public VoxelShape pickShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Converts the combined facing and sub-rotation yaw into a step 0..7. For example, yaw 135
        // gives step 3, and yaw 350 rounds to 8, which & 7 wraps to 0. A yaw of -45 gives -1,
        // which & 7 also maps to 7.
        int step = Math.round(DecoFootprint.yaw(state, DecoFootprint.subRotation(world, pos)) / 45F) & 7;
        VoxelShape cached = this.pickByStep[step];
        if (cached == null) {
            // pick_box wins; failing that, the collision shape thickened.
            VoxelShape[] pick = DecocraftBlock.parsePickBox(this.meta, this.model);
            VoxelShape north = pick != null && pick.length > 0 ? pick[0] : DecoPickShape.thicken(this.northShape());
            // The unrotated pick shape is turned by the step's angle and stored. Two threads
            // filling the same slot compute equal shapes, so the last write wins harmlessly.
            cached = DecoFootprint.rotated(north, step * 45F);
            this.pickByStep[step] = cached;
        }
        // The lift offset is applied before the rest offset, matching getShape, so pick and
        // collision shapes move together.
        VoxelShape shape = rested(DecoLift.shape(state, cached), world, pos);
        // Tables also cover the boxes of their chairs; the merged shape is cached per table.
        if (this.meta != null && this.meta.table_play != null
                && world.getBlockEntity(pos) instanceof AnimatedTileEntity table) {
            // Chair boxes are in world coordinates. They are shifted into this block's local space
            // before merging.
            List<AABB> boxes = TablePlay.chairBoxes(table);
            if (boxes.isEmpty()) {
                return shape;
            }
            Vec3 lift = DecoLift.offset(state);
            double rest = restOffset(world, pos);
            ChairPick was = CHAIR_PICKS.get(table);
            // A cache hit requires the same rotated shape instance (compared by reference), the
            // same lift, the same rest offset and an equal list of chair boxes. Any change
            // rebuilds the merge.
            if (was != null && was.turn() == cached && Objects.equals(was.lift(), lift)
                    && was.rest() == rest && was.boxes().equals(boxes)) {
                return was.shape();
            }
            VoxelShape merged = shape;
            for (AABB box : boxes) {
                // Joins unoptimized in the loop and optimizes once afterward, which avoids
                // simplifying the shape after every chair.
                merged = Shapes.joinUnoptimized(merged,
                        Shapes.create(box.move(-pos.getX(), -pos.getY(), -pos.getZ())), BooleanOp.OR);
            }
            merged = merged.optimize();
            CHAIR_PICKS.put(table, new ChairPick(cached, lift, rest, boxes, merged));
            return merged;
        }
        return shape;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Uses the same rotation step, lift and rest as pickShape, but starts from the collision
        // hitboxes.
        VoxelShape shape = rested(DecoLift.shape(state, stepShape(state, world, pos)), world, pos);
        // Stack With: the shape includes what is stacked on this block.
        if (this.meta != null && this.meta.stack != null && this.meta.stack.with != null
                && world != null && world.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
            // Only entries with a stack-with setting, and only where the block entity exists,
            // extend the shape over the stacked pieces.
            return DecoStack.withStacked(te, shape);
        }
        return shape;
    }

    /**
     * Vertical offset (in blocks) that settles rest_on_below furniture onto the collision top
     * of the block below, measured from the model's lowest point and clamped to one block;
     * 0 when the entry does not rest on the block below or there is nothing to rest on.
     */
    public double restOffset(BlockGetter world, BlockPos pos) {
        // A null world or position, or an entry that does not rest on the block below, yields no
        // offset.
        if (this.meta == null || !this.meta.rest_on_below || world == null || pos == null) {
            return 0;
        }
        BlockPos below = pos.below();
        VoxelShape support = world.getBlockState(below).getCollisionShape(world, below);
        if (support.isEmpty()) {
            // Nothing to rest on.
            return 0;
        }
        // Subtracting 1 moves the support top into this block's frame. For example, a bottom slab
        // below (max Y 0.5) becomes -0.5; with a model bottom of 0, the furniture drops half a
        // block.
        double topOfSupport = support.max(Direction.Axis.Y) - 1;
        // Keep the offset within one block either way.
        return Math.max(-1, Math.min(1, topOfSupport - this.modelBottom()));
    }

    /** Lowest point of the model's own collision box, in block units from its model origin. */
    private double modelBottom() {
        double bottom = this.modelBottom;
        if (Double.isNaN(bottom)) {
            VoxelShape north = this.northShape();
            // An empty hitbox shape counts as a bottom of 0. Computed once, then read from the
            // volatile field.
            bottom = north.isEmpty() ? 0 : north.min(Direction.Axis.Y);
            this.modelBottom = bottom;
        }
        return bottom;
    }

    /** Shift a rotated collision shape so it sits on the ground it is resting on. */
    private VoxelShape rested(VoxelShape shape, BlockGetter world, BlockPos pos) {
        double rest = this.restOffset(world, pos);
        // A zero offset returns the shape unchanged, so the cached step shapes are shared without
        // a copy.
        return rest == 0 ? shape : shape.move(0, rest, 0);
    }

    private VoxelShape stepShape(BlockState state, BlockGetter world, BlockPos pos) {
        // Same yaw-to-step bucketing as pickShape, but filled from the collision shape into its
        // own cache array.
        int step = Math.round(DecoFootprint.yaw(state, DecoFootprint.subRotation(world, pos)) / 45F) & 7;
        VoxelShape cached = this.shapeByStep[step];
        if (cached == null) {
            cached = DecoFootprint.rotated(this.northShape(), step * 45F);
            this.shapeByStep[step] = cached;
        }
        return cached;
    }

    /**
     * Yaw for an item placed on one of this block's display slots, from the block's
     * facing and the placing player's yaw.
     */
    public static float displayItemYaw(Direction facing, float playerYRot) {
        return switch (facing) {
            // Direction.toYRot gives 0 for south, 90 for west, 180 for north and 270 for east. For
            // example, facing south with player yaw 30 gives 30 + 0 + 180 = 210. East and west
            // skip the extra half turn.
            case EAST, WEST -> playerYRot + facing.toYRot();
            default -> playerYRot + facing.toYRot() + 180F;
        };
    }

    /** Whether the item's entry, looked up by its registry path, is marked displayable. */
    public static boolean displayable(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Lookup uses only the path of the item's registry key, ignoring the namespace; items with
        // no entry are never displayable.
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        return entry != null && entry.displayable;
    }

    /**
     * Resolve the clicked position to the block entity holding display slots: follows a
     * filler block to its master and accepts Animated/Connecting blocks with slots.
     */
    @Nullable
    public static AnimatedTileEntity displayHolder(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DecoFillerBlock) {
            // A click on a filler cell is redirected to its master's position, and the state is
            // re-read there.
            pos = DecoFillerBlock.masterOf(state, pos);
            state = level.getBlockState(pos);
        }
        // Returns the holder only when the block is one of these two kinds and its
        // AnimatedTileEntity actually has display slots; otherwise null.
        return (state.getBlock() instanceof DecoAnimatedBlock || state.getBlock() instanceof DecoConnectingBlock)
                && level.getBlockEntity(pos) instanceof AnimatedTileEntity te && te.hasDisplaySlots() ? te : null;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The model switch tool handles its own clicks.
        if (ModelSwitchTool.claims(stack, this.meta)) {
            return InteractionResult.PASS;
        }
        // Sneaking skips stacking, chair and display placement.
        if (!player.isSecondaryUseActive()) {
            // Stack With: dock onto the stack.
            InteractionResult docked = DecoStack.dock(level, pos, player);
            if (docked != null) {
                return docked;
            }
            // Stack With: add the held item to the stack.
            InteractionResult stacked = DecoStack.add(level, pos, player, stack);
            if (stacked != null) {
                return stacked;
            }
            // Tables take chairs placed from the hand.
            if (this.meta.table_play != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity table) {
                InteractionResult chair = TablePlay.placeChair(table, player, stack);
                if (chair != null) {
                    return chair;
                }
            }
            // Place the held item into the aimed display slot.
            InteractionResult placed = placeDisplay(level, pos, player, stack);
            if (placed != null) {
                return placed;
            }
        }
        // Anything not handled above goes to the base Block behaviour.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Place one of the held item onto the aimed display slot. Null unless the held item
     * is displayable and a free slot is aimed at, so other clicks fall through.
     */
    @Nullable
    public static InteractionResult placeDisplay(Level level, BlockPos pos, Player player, ItemStack stack) {
        // The displayable check runs first, so non-displayable items never trigger a holder
        // lookup.
        AnimatedTileEntity te = displayable(stack) ? displayHolder(level, pos) : null;
        // Passing true here, and false in takeDisplay, selects between a free aimed slot and a
        // filled one.
        String slot = te == null ? null : te.aimedDisplaySlot(player, true);
        if (slot == null) {
            return null;
        }
        // The client returns SUCCESS without changing anything, so the arm swings while the server
        // makes the change.
        if (!level.isClientSide()) {
            // Slots hold one item.
            ItemStack toPlace = stack.copyWithCount(1);
            // Facing is read from the holder's own state, which is the master block when a filler
            // cell was clicked.
            Direction facing = te.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
            te.setDisplayItem(slot, toPlace, displayItemYaw(facing, player.getYRot()));
            stack.consume(1, player); // not consumed in creative
        }
        return InteractionResult.SUCCESS;
    }

    /** Take the item in the aimed display slot back into the inventory. Null when no
     * filled slot is aimed at. */
    @Nullable
    public static InteractionResult takeDisplay(Level level, BlockPos pos, Player player) {
        AnimatedTileEntity te = displayHolder(level, pos);
        String slot = te == null ? null : te.aimedDisplaySlot(player, false);
        if (slot == null) {
            return null;
        }
        if (!level.isClientSide()) {
            // removeDisplayItem may hand back an empty stack, which is then simply not given to
            // the player.
            ItemStack removed = te.removeDisplayItem(slot);
            if (!removed.isEmpty()) {
                // placeItemBackInInventory drops the stack into the world when the inventory has
                // no room.
                player.getInventory().placeItemBackInInventory(removed);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Whether the player rides a seat of this block, or one within the music's seat reach. */
    private static boolean seatedAt(Player player, BlockPos pos, JsonContainer.Music music) {
        if (player.getVehicle() instanceof DecoSeatEntity seat) {
            if (pos.equals(seat.sourcePos())) return true;
            // Reach is squared to compare with distanceToSqr; a seat_reach of 3 allows a squared
            // distance up to 9.
            double reach = music.seat_reach * music.seat_reach;
            // Uses the player's own Y for the distance, so it is horizontal only, while the
            // separate check limits height to under 2 blocks.
            return Math.abs(player.getY() - pos.getY()) < 2
                    && player.distanceToSqr(pos.getX() + 0.5, player.getY(), pos.getZ() + 0.5) <= reach;
        }
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Dances start on a plain click.
        if (meta.dance != null && !player.isSecondaryUseActive()) {
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
                te.playDance(player);
            }
            return InteractionResult.SUCCESS; // client-side too, so the arm swings
        }

        // Music actions: on_use, or shift_on_use when sneaking.
        JsonContainer.Action musical = meta.script == null ? null
                : (player.isSecondaryUseActive() ? meta.script.shift_on_use : meta.script.on_use);
        // Only actions that name a song or a note start music; other on_use actions fall through
        // to the later branches.
        if (meta.music != null && musical != null && (musical.song != null || musical.note != null)) {
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
                te.playMusic(musical, player);
            }
            return InteractionResult.SUCCESS;
        }
        // Seated players can play the seated_use action.
        if (meta.music != null && meta.music.seated_use != null && !player.isSecondaryUseActive()
                && seatedAt(player, pos, meta.music)) {
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
                te.playMusic(meta.music.seated_use, player);
            }
            return InteractionResult.SUCCESS;
        }

        // Tables: sneaking takes a chair back; a plain click sits unless already riding a seat.
        if (meta.table_play != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity table) {
            if (player.isSecondaryUseActive()) {
                InteractionResult taken = TablePlay.takeChair(table, player);
                if (taken != null) {
                    return taken;
                }
            } else if (!(player.getVehicle() instanceof DecoSeatEntity)) {
                InteractionResult sat = TablePlay.sit(table, player);
                return sat != null ? sat : InteractionResult.PASS;
            }
        }

        // Stacking runs before display use, so a stacked block answers the plain click with its
        // stack first.
        if (!player.isSecondaryUseActive()) {
            // Stack With: dock or take the top of the stack.
            InteractionResult docked = DecoStack.dock(level, pos, player);
            if (docked != null) {
                return docked;
            }
            InteractionResult taken = DecoStack.take(level, pos, player);
            if (taken != null) {
                return taken;
            }
        }

        // A plain click uses the item in the pointed display slot.
        if (!player.isSecondaryUseActive()) {
            InteractionResult used = useDisplay(level, pos, player);
            if (used != null) {
                return used;
            }
        }
        if (player.isSecondaryUseActive()) {
            // Sneaking takes the aimed display item back first, then runs shift_on_use.
            InteractionResult taken = takeDisplay(level, pos, player);
            if (taken != null) {
                return taken;
            }
            if (meta.script != null && meta.script.shift_on_use != null) {
                // An unlinked animation action just cycles; linked actions go through script().
                if (meta.script.shift_on_use.animations != null && meta.script.shift_on_use.link == null) {
                    if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
                        te.cycleAnimation(meta.script.shift_on_use);
                    }
                    return InteractionResult.SUCCESS;
                }
                DecocraftBlock.script(level, pos, state, meta.script.shift_on_use);
                return InteractionResult.SUCCESS;
            }
        } else {
            // Seating takes the plain click.
            if (seating != null) {
                // The block entity's sub-rotation turns the seat.
                int subRotation = level.getBlockEntity(pos) instanceof AnimatedTileEntity te ? te.getSubRotation() : 0;
                return seating.sit(level, pos, player,
                        DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), subRotation),
                        DecoLift.offset(state));
            }
            // A linked on_use goes through DecocraftBlock.script before any light toggle or
            // animation cycle.
            if (meta.script != null && meta.script.on_use != null && meta.script.on_use.link != null) {
                DecocraftBlock.script(level, pos, state, meta.script.on_use);
                return InteractionResult.SUCCESS;
            }
            if (meta.script != null && meta.script.on_use != null && meta.script.on_use.toggle_light) {
                return toggleLamp(level, pos, state);
            }
        }
        // This branch is reached by a sneaking click when the entry has no shift_on_use, so a
        // toggle_light action answers sneaking clicks too.
        if (meta.script != null && meta.script.on_use != null && meta.script.on_use.toggle_light) {
            return toggleLamp(level, pos, state);
        }
        // Tables only react when someone is seated near them.
        if (meta.table_play != null && !DecoSeatEntity.seatedNear(level, pos, meta.table_play.reach)) {
            return InteractionResult.PASS;
        }
        if (meta.script != null && meta.script.on_use != null) {
            // Cycle the animation unless something is in the way.
            if (!level.isClientSide()) {
                BlockEntity blockEntity = level.getBlockEntity(pos);
                // When standBlocked reports the player in the way, only the message is shown and
                // the animation is not cycled.
                if (blockEntity instanceof AnimatedTileEntity te && te.standBlocked(player)) {
                    player.sendOverlayMessage(Component.translatableWithFallback(
                        "actionbar.decocraft.something_is_in_the_way",
                        "Something is in the way"));
                } else if (blockEntity instanceof AnimatedTileEntity te) {
                    String wasPlaying = te.getAnimationName();
                    te.cycleAnimation();
                    // Only a changed animation counts as played.
                    if (!java.util.Objects.equals(wasPlaying, te.getAnimationName())) {
                        te.played(player);
                        te.act(player);
                    }
                    // The click message is shown whether or not the animation changed.
                    showClickMessage(player, te);
                }
            }
            // The server returns CONSUME and the client returns SUCCESS.
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Toggle this block's light through its on_use script and, when the action has
     * animations, let the model animation follow the new light state.
     */
    private InteractionResult toggleLamp(Level level, BlockPos pos, BlockState state) {
        // On the client the toggle is left entirely to the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        boolean hasLit = state.hasProperty(DecoLight.LIT);
        // lit is the negation of LIT as read before the script runs. A state without LIT gives
        // false here, and followLight then works it out from the animation.
        boolean lit = hasLit && !state.getValue(DecoLight.LIT);
        DecocraftBlock.script(level, pos, state, meta.script.on_use);
        if (meta.script.on_use.animations != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
            // The animation follows the light only when the on_use action lists animations.
            followLight(te, hasLit, lit);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Drive the model animation after a light toggle: lit picks a random non-default
     * animation, unlit returns to the default one. The change is synced to clients.
     * @param hasLit whether the block has a LIT property; when false, {@code lit} follows
     *               whether the default animation is playing.
     */
    private static void followLight(AnimatedTileEntity te, boolean hasLit, boolean lit) {
        JsonContainer.Entry meta = te.getMeta();
        BBModel model = te.getModel();
        Level level = te.getLevel();
        // Without an entry or a level there is nothing to drive or sync, so the method returns.
        if (meta == null || level == null) {
            return;
        }
        String current = te.getAnimationName();
        // A null animation or the default animation both count as resting.
        boolean resting = current == null || java.util.Objects.equals(current, meta.default_animation);
        if (!hasLit) {
            // Without LIT, the toggle is inferred: a resting model is treated as switched on, and
            // a playing one as switched off.
            lit = resting;
        }
        String next = null;
        // Only the mismatched cases change anything: lit while resting picks an animation, and
        // unlit while animating returns to the default. Matching states are left alone.
        if (lit && resting) {
            // Lit: any non-default animation of the model.
            List<String> others = new ArrayList<>();
            if (model != null && model.animationPerName != null) {
                for (String name : model.animationPerName.keySet()) {
                    if (!java.util.Objects.equals(name, meta.default_animation)) {
                        others.add(name);
                    }
                }
            }
            // A model with no animation other than the default leaves next null, so nothing
            // changes.
            if (!others.isEmpty()) {
                // Picks uniformly with the level's random among the model's other animation names.
                next = others.get(level.getRandom().nextInt(others.size()));
            }
        } else if (!lit && !resting) {
            next = meta.default_animation; // off: back to the default animation
        }
        if (next != null) {
            te.setAnimationName(next, current);
            te.setChanged();
            BlockState now = level.getBlockState(te.getBlockPos());
            // Flag 3 notifies neighbours and sends the update to clients, so the new animation is
            // rendered there.
            level.sendBlockUpdated(te.getBlockPos(), now, now, 3);
        }
    }

    /** Show the block's last click message on the action bar. The translation key is
     * derived from the text — lowercased, non-alphanumeric runs to "_", edges trimmed —
     * and the text itself is the fallback. */
    private static void showClickMessage(Player player, AnimatedTileEntity te) {
        String message = te.lastMessage;
        if (message == null || message.isEmpty()) {
            return;
        }
        // For example, "Door Opened!" lowercases to "door opened!", and both non-alphanumeric runs
        // become "_", giving "door_opened_". Trimming then yields the key
        // "actionbar.decocraft.door_opened".
        String key = "actionbar.decocraft." + message.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
        player.sendOverlayMessage(Component.translatableWithFallback(key, message));
    }

    /**
     * Use the item in the pointed display slot through its own on_use action:
     * toggle_light flips its LIT (and lets its animation follow); otherwise its
     * animations cycle. Null when no slot is pointed at or its item has no on_use,
     * so the caller falls through to the block's own action.
     */
    @Nullable
    public static InteractionResult useDisplay(Level level, BlockPos pos, Player player) {
        AnimatedTileEntity holder = displayHolder(level, pos);
        String slot = holder == null ? null : holder.pointedDisplaySlot(player);
        // The displayed item is itself an AnimatedTileEntity held by the holder. Its entry
        // supplies the on_use action used here.
        AnimatedTileEntity item = slot == null ? null : holder.displayState(slot);
        JsonContainer.Action onUse = item == null || item.getMeta() == null || item.getMeta().script == null
                ? null : item.getMeta().script.on_use;
        // No pointed slot, no item, or an item without on_use all yield null, so the caller can go
        // on to the block's own action.
        if (onUse == null) {
            return null;
        }
        // Client returns SUCCESS and leaves every change to the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (onUse.toggle_light) {
            BlockState was = item.getBlockState();
            boolean hasLit = was.hasProperty(DecoLight.LIT);
            boolean lit = hasLit && !was.getValue(DecoLight.LIT);
            if (hasLit) {
                // Only the displayed item's stored state is changed; the world block at this
                // position keeps its state.
                item.setBlockState(was.setValue(DecoLight.LIT, lit));
            }
            if (onUse.sound != null) {
                // The sound plays at the holder's position, where the item is displayed.
                DecocraftBlock.blockSound(level, holder.getBlockPos(), onUse.sound);
            }
            if (onUse.animations != null) {
                followLight(item, hasLit, lit);
            }
            // After a light toggle, DISPLAY_LIGHT on the holder is recomputed so the block's
            // emitted light matches the items.
            refreshDisplayLight(level, holder.getBlockPos());
        } else if (onUse.animations != null) {
            // A non-light action with animations cycles the displayed item's animation and shows
            // its click message. An action with neither still syncs below.
            item.cycleAnimation(onUse);
            showClickMessage(player, item);
        }
        holder.setChanged();
        BlockState now = level.getBlockState(holder.getBlockPos());
        // Marks the holder changed and pushes its data to clients, since the displayed item's
        // state lives in the holder's block entity.
        level.sendBlockUpdated(holder.getBlockPos(), now, now, 3);
        return InteractionResult.SUCCESS;
    }

    /** Sync DISPLAY_LIGHT with the light of the items on display, server-side. */
    public static void refreshDisplayLight(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Runs only on the server, only for states that have DISPLAY_LIGHT, and only where an
        // AnimatedTileEntity holds the items.
        if (level.isClientSide() || !state.hasProperty(DISPLAY_LIGHT)
                || !(level.getBlockEntity(pos) instanceof AnimatedTileEntity te)) {
            return;
        }
        int light = te.displayLight();
        // Writes the block only when the value differs, which avoids a block update when the light
        // is unchanged.
        if (state.getValue(DISPLAY_LIGHT) != light) {
            level.setBlock(pos, state.setValue(DISPLAY_LIGHT, light), 3);
        }
    }

    /** Display slot items drop when the block is broken. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof AnimatedTileEntity te && !level.isClientSide()) {
            // Each non-empty displayed stack is dropped at the block's position on the server
            // before the normal destroy handling runs.
            for (ItemStack stack : te.getDisplayItems().values()) {
                if (!stack.isEmpty()) {
                    popResource(level, pos, stack);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker applies only to the ANIMATED_TE type, and the lambda reads this block's meta.
        return checkType(type, ModuleTileEntities.ANIMATED_TE, (lvl, pos, st, te) -> {
            // Legacy lit blocks are converted on the server instead of ticking.
            if (meta.legacy_lit_of != null && !lvl.isClientSide()) {
                DecoLight.convertLegacy(lvl, pos, st, meta.legacy_lit_of);
                return;
            }
            te.tick();
        });
    }

    private static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> checkType(
        BlockEntityType<A> givenType, BlockEntityType<E> expectedType, BlockEntityTicker<E> ticker) {
        // Returns the ticker cast to the requested type only when the two block entity types are
        // the same object, and null otherwise, so no other type is ticked.
        return expectedType == givenType ? (BlockEntityTicker<A>) ticker : null;
    }

    /** Run the script action bound to a model switch key, if any. */
    public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
        // A missing entry or script, or no action for the key, leaves cycle null and nothing runs.
        JsonContainer.Action cycle = this.meta != null && this.meta.script != null
                ? this.meta.script.modelSwitch(switchKey) : null;
        if (cycle != null) {
            DecocraftBlock.script(level, pos, state, cycle);
        }
    }

    /**
     * Cache entry for a table's merged pick shape. It holds the rotated base shape, lift and rest
     * offsets and chair boxes it was built from, plus the merged result.
     */
    private record ChairPick(VoxelShape turn, Vec3 lift, double rest, List<AABB> boxes, VoxelShape shape) {
    }
}
