/*
 * Defines the placeable decoration block, which is configured by a JSON meta entry and a BB model,
 * and everything it does in the world. Collision and pick shapes are parsed from the model once
 * per model, scale, shape and roof key, then kept in two static maps that all blocks share; pick
 * boxes for the north facing are also stored in HitBoxCache. Block state properties are chosen per
 * entry while the Block constructor runs, and the entry is handed over through a thread-local.
 * Use, place and tool events run the entry's script actions: swapping to a linked block, toggling
 * light and playing sounds. Block entities and tickers are created only for entries that need
 * them.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.BlockSounds;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBHitBox;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.HitBoxCache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DecocraftBlock extends Block implements EntityBlock, DecoPickShape, DecoWaterloggable {

    /**
     * Collision shapes, one per facing, keyed by model, scale, shape override and roof flag, so
     * blocks built from the same model share one array.
     */
    private static final Map<String, VoxelShape[]> CACHE_HIT_BOXES = new ConcurrentHashMap<>();
    /**
     * Pick shapes, keyed by model, scale and roof only, because entries with a shape override
     * never reach this map.
     */
    private static final Map<String, VoxelShape[]> CACHE_PICK_BOXES = new ConcurrentHashMap<>();

    public final JsonContainer.Entry meta;
    public final BBModel model;

    /**
     * Per-instance collision shapes, filled lazily on first lookup from the shared cache.
     */
    private VoxelShape[] shape;

    /**
     * The meta entry whose state definition is being built. The Block
     * constructor calls {@code createBlockStateDefinition()} before
     * {@code meta} is assigned, so the entry is handed over through here.
     */
    private static final ThreadLocal<JsonContainer.Entry> CONSTRUCTING = new ThreadLocal<>();

    /**
     * Break strength that every decoration block is built with, whatever its entry.
     */
    public static final float BREAK_STRENGTH = .5f;

    /** Receives ambient sound requests from {@link #animateTick}. */
    public static BiConsumer<BlockPos, String> ambientSounds;

    /**
     * Whether the entry's hit box, at the entry's scale, reaches past its own block cell; a scale
     * of 0 counts as 1. The shape override model is used when one is named and registered.
     */
    static boolean multiCell(JsonContainer.Entry meta, BBModel model)
    {
        try
        {
            if (meta == null || model == null)
                return false;
            BBModel hitboxModel = model;
            if (meta.shape != null)
            {
                BBModel customShape = ModuleBlocks.MAT_TO_BB_MODEL.get(meta.shape);
                if (customShape != null)
                    hitboxModel = customShape;
            }
            // A scale of 0 means the entry gives none, so the model is measured at its native
            // size.
            return BBHitBox.reachesBeyondCell((meta.scale != 0) ? meta.scale : 1, hitboxModel);
        }
        catch (RuntimeException ignored)
        {
            // A failing hit box parse counts as single-cell, so the block keeps its default piston
            // reaction.
            return false;
        }
    }

    /**
     * Builds the per-facing pick shapes: the collision shapes merged with the model's own pick
     * geometry, then thickened. Only four-facing collision arrays get the merged form; every other
     * case falls back to the thickened collision shapes.
     */
    public static VoxelShape[] parsePickBox(JsonContainer.Entry meta, BBModel model)
    {
        VoxelShape[] collision = parseHitBox(meta, model);
        // The merged pick path needs a model name, a collision shape and no shape override; with
        // any of these missing, the thickened collision shapes are used, or null when there are no
        // collision shapes at all.
        if (meta == null || (meta.model == null) || collision == null || (meta.shape != null) || model == null)
            return collision == null ? null : thickened(collision);
        float scale = (meta.scale != 0) ? meta.scale : 1;
        // For example, a model "chair" with scale 0 and roof set gives the key "chair_1.0_roof".
        String cacheKey = meta.model + "_" + scale + (meta.roof ? "_roof" : "");
        VoxelShape[] cached = CACHE_PICK_BOXES.get(cacheKey);
        if (cached != null)
            return cached;
        VoxelShape[] out = collision;
        List<AABB> north = pickNorth(meta, model, collision);
        // Rotated facings are only derived when the collision array holds all four facings and the
        // merged north box isn't empty; otherwise the plain collision array is cached as the pick
        // box.
        if (!north.isEmpty() && (collision.length == 4))
            out = BBHitBox.facings(north);
        // putIfAbsent makes threads that race on the same key all return the array that was stored
        // first.
        VoxelShape[] won = CACHE_PICK_BOXES.putIfAbsent(cacheKey, out);
        return won != null ? won : out;
    }

    /**
     * The thickened union pick box for the north facing, shared by
     * parsePickBox and prewarmPickBoxes and stored in the HitBoxCache.
     */
    private static List<AABB> pickNorth(JsonContainer.Entry meta, BBModel model, VoxelShape[] collision)
    {
        // The same scale rule as in parsePickBox, so both build identical disk keys.
        float scale = (meta.scale != 0) ? meta.scale : 1;
        String diskKey = HitBoxCache.key(
                model, "pickshape|" + scale + (meta.roof ? "|roof" : ""));
        // A hit in the disk-backed cache skips both the pick parse and the thickening.
        List<AABB> north = HitBoxCache.get(diskKey);
        if (north == null)
        {
            VoxelShape[] thin = BBHitBox.parsePick(scale, model);
            // Only the north entries (index 0) are merged; the other facings are later rotated
            // from this north result by BBHitBox.facings.
            VoxelShape both = (thin != null) && (thin.length > 0) ? DecoPickShape.merged(collision[0], thin[0]) : collision[0];
            // The merged shape is thickened and broken into boxes, so it can be stored as a plain
            // AABB list.
            north = DecoPickShape.thicken(both).toAabbs();
            HitBoxCache.put(diskKey, north);
        }
        return north;
    }

    /**
     * Precompute the north pick box of a block ahead of its first use.
     */
    public static void prewarmPickBoxes(JsonContainer.Entry meta, BBModel model)
    {
        // These guards match the merged path of parsePickBox, so only entries that would use that
        // path are warmed.
        if (meta == null || (meta.model == null) || (meta.shape != null) || model == null)
            return;
        VoxelShape[] collision = parseHitBox(meta, model);
        // Only fills HitBoxCache; CACHE_PICK_BOXES is still filled on the first parsePickBox call.
        if (collision != null && collision.length == 4)
            pickNorth(meta, model, collision);
    }

    /** A per-facing fallback (see parsePickBox): just the thickened collision shape. */
    private static VoxelShape[] thickened(VoxelShape[] shapes)
    {
        // The output keeps the input's length and order, so facingIndex still picks the right
        // entry.
        VoxelShape[] out = new VoxelShape[shapes.length];
        for (int i = 0; i < out.length; i++)
            out[i] = DecoPickShape.thicken(shapes[i]);
        return out;
    }

    /**
     * Returns the collision shapes indexed by facingIndex, parsing the model or the registered
     * shape override at the entry's scale. An entry without a model gets a single full block.
     */
    public static VoxelShape[] parseHitBox(JsonContainer.Entry meta, BBModel model)
    {
        // The one-element array has no entries for south, east or west; baseShape falls back to a
        // full block for those facings.
        if (meta == null || meta.model == null)
            return new VoxelShape[] { Shapes.block() };

        String cacheKey = meta.model + "_" + ((meta.scale != 0) ? meta.scale : 1) + "_" + (meta.shape != null ? meta.shape : "default") + (meta.roof ? "_roof" : "");
        VoxelShape[] cached = CACHE_HIT_BOXES.get(cacheKey);
        if (cached != null) return cached;

        BBModel hitboxModel = model;
        if (meta.shape != null)
        {
            BBModel customShape = ModuleBlocks.MAT_TO_BB_MODEL.get(meta.shape);
            if (customShape != null)
                hitboxModel = customShape;
        }

        float scale = (meta.scale != 0) ? meta.scale : 1;
        VoxelShape[] parsed = BBHitBox.parse(scale, hitboxModel, meta.roof);
        // A null parse isn't cached, so each later call for this key parses again.
        if (parsed == null)
            return null;
        VoxelShape[] won = CACHE_HIT_BOXES.putIfAbsent(cacheKey, parsed);
        return won != null ? won : parsed;
    }

    public DecocraftBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey)
    {
        // getProperties runs as the argument to super, so CONSTRUCTING is already set when the
        // Block constructor calls createBlockStateDefinition.
        super(getProperties(meta, model, blockKey));
        // Cleared as soon as the state definition exists, so no later block built on this thread
        // sees a stale entry.
        CONSTRUCTING.remove();
        this.meta = meta;
        this.model = model;

        // The default state can only be set after super returns, because the state definition is
        // built inside the Block constructor.
        registerDefaultState(entryDefaults(stateDefinition.any(), meta));
    }

    private static BlockBehaviour.Properties getProperties(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey)
    {
        // Must run before the Block constructor, which calls createBlockStateDefinition and reads
        // this value.
        CONSTRUCTING.set(meta);
        BlockBehaviour.Properties settings = BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(BREAK_STRENGTH)
                .setId(blockKey);
        // Blocks whose hit box reaches past their own cell can't be pushed by pistons.
        if (multiCell(meta, model))
            settings = settings.pushReaction(PushReaction.BLOCK);
        // Passable entries get no collision, but they still keep their outline and pick shapes.
        if (meta.passable)
            settings = settings.noCollision();
        if (meta.roof)
            settings = settings.forceSolidOn();
        // Applied to every decoration block, because its model doesn't fill the cell.
        settings = settings.noOcclusion();
        // The emission is worked out per state, so a toggled LIT value can change the light level.
        if (meta.lighting > 0)
            settings = settings.lightLevel(state -> DecoLight.emission(meta, state));
        // Transparent entries neither conduct redstone, nor suffocate entities, nor block vision.
        if (meta.transparency)
            settings = settings.isRedstoneConductor((state, world, pos) -> false).isSuffocating((state, world, pos) -> false).isViewBlocking((state, world, pos) -> false);
        return settings;
    }

    /**
     * Runs one script action. Its parts run in a fixed order: link swap, light toggle, sound,
     * animations, then storage. A null action does nothing.
     */
    public static void script(Level level, BlockPos blockPos, BlockState blockState, JsonContainer.Action action)
    {
        if (action == null) return;
        if (action.link != null) scriptLink(level, blockPos, blockState, action.link);
        if (action.toggle_light) DecoLight.toggle(level, blockPos, blockState);
        if (action.sound != null) scriptSound(level, blockPos, blockState, action.sound);
        if (action.animations != null) scriptAnimations(level, blockPos, blockState, action.animations);
        // Storage is only handled when exactly two numbers are given.
        if (action.storage != null && action.storage.length == 2) scriptStorage(level, blockPos, blockState, action.storage);
    }

    public static void scriptStorage(Level level, BlockPos blockPos, BlockState blockState, int[] storage)
    {
    }

    /**
     * Swaps without any extra rotation, keeping the current facing.
     */
    public static void scriptLink(Level level, BlockPos blockPos, BlockState blockState, String link)
    {
        scriptLink(level, blockPos, blockState, link, 0);
    }

    /**
     * Swap this block for the registry block named {@code link}, keeping its
     * facing (rotated {@code rotateQuarters} further clockwise) and, where both
     * blocks define them, its lighting, waterlogging, on-water, lift and door
     * mirror states, as well as its sub-rotation, animation, display items and
     * storage contents.
     */
    public static void scriptLink(Level level, BlockPos blockPos, BlockState blockState, String link, int rotateQuarters)
    {
        // A null or empty link leaves the block as it is.
        if (link == null || link.isEmpty())
        {
            return;
        }

        Block targetBlock = ModuleBlocks.DECOBLOCKS.get(link);
        // Names missing from DECOBLOCKS are skipped without effect.
        if (targetBlock != null)
        {
            NonNullList<ItemStack> savedItems = null;
            int savedWidth = 3, savedHeight = 6;
            BlockEntity oldEntity = level.getBlockEntity(blockPos);
            // -1 marks that the old block entity had no sub-rotation to carry over.
            int savedSubRotation = -1;
            String savedAnimation = null, savedDefault = null;
            if (oldEntity instanceof AnimatedTileEntity oldAnimated)
            {
                savedAnimation = oldAnimated.getAnimationName();
                savedDefault = (oldAnimated.getMeta() != null) ? oldAnimated.getMeta().default_animation : null;
                savedSubRotation = oldAnimated.getSubRotation();
            }
            else if (oldEntity instanceof DecocraftTileEntity oldDeco)
            {
                savedSubRotation = oldDeco.getSubRotation();
            }
            Map<String, ItemStack> savedDisplay = null;
            Map<String, Float> savedDisplayRotations = null;
            // Display items are copied before setBlock replaces the old block entity, which would
            // otherwise take them with it.
            if (oldEntity instanceof AnimatedTileEntity oldShelf
                    && !oldShelf.getDisplayItems().isEmpty())
            {
                savedDisplay = new LinkedHashMap<>();
                for (var entry : oldShelf.getDisplayItems().entrySet())
                {
                    savedDisplay.put(entry.getKey(), entry.getValue().copy());
                }
                savedDisplayRotations = new HashMap<>(oldShelf.getDisplayRotations());
            }

            if (oldEntity instanceof DecoStorageTileEntity oldStorage)
            {
                // Each stack is copied, so the saved contents stay apart from the old entity's
                // stacks.
                savedItems = NonNullList.withSize(oldStorage.getContainerSize(), ItemStack.EMPTY);
                int itemCount = 0;
                for (int i = 0; i < oldStorage.getContainerSize(); i++)
                {
                    ItemStack stack = oldStorage.getItem(i);
                    savedItems.set(i, stack.copy());
                    if (!stack.isEmpty())
                    {
                        itemCount++;
                    }
                }
                savedWidth = oldStorage.getWidth();
                savedHeight = oldStorage.getHeight();
            }

            // Flag the position as being swapped while the block is replaced.
            DecoStorageTileEntity.markSwapping(blockPos);
            // Turn the facing clockwise by the requested number of quarters.
            Direction facing = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // floorMod keeps the turn count between 0 and 3, so -1 quarter becomes 3 clockwise
            // turns: north ends up facing west.
            for (int i = 0, turns = Math.floorMod(rotateQuarters, 4); i < turns; i++)
                facing = facing.getClockWise();
            BlockState state = targetBlock.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            // Each state is carried over only when both the old and the new block define it, since
            // setValue on a missing property would throw.
            if (blockState.hasProperty(DecoLight.LIT) && state.hasProperty(DecoLight.LIT))
                state = state.setValue(DecoLight.LIT, blockState.getValue(DecoLight.LIT));
            if (blockState.hasProperty(BlockStateProperties.WATERLOGGED) && state.hasProperty(BlockStateProperties.WATERLOGGED))
                state = state.setValue(BlockStateProperties.WATERLOGGED, blockState.getValue(BlockStateProperties.WATERLOGGED));
            if (blockState.hasProperty(DecoWaterBlock.ON_WATER) && state.hasProperty(DecoWaterBlock.ON_WATER))
                state = state.setValue(DecoWaterBlock.ON_WATER, blockState.getValue(DecoWaterBlock.ON_WATER));
            if (blockState.hasProperty(DecoLift.LIFTED) && state.hasProperty(DecoLift.LIFTED))
                state = state.setValue(DecoLift.LIFTED, blockState.getValue(DecoLift.LIFTED));
            if (blockState.hasProperty(DecoDoor.MIRRORED) && state.hasProperty(DecoDoor.MIRRORED))
                state = state.setValue(DecoDoor.MIRRORED, blockState.getValue(DecoDoor.MIRRORED));
            // A connecting block works out its connections from the world around it.
            if (state.getBlock() instanceof DecoConnectingBlock connecting)
                state = connecting.withConnections(state, level, blockPos);
            level.setBlock(blockPos, state, 10);
            // Swapping is marked only around setBlock, so the new block entity is already in place
            // before the steps below run.
            DecoStorageTileEntity.clearSwapping(blockPos);
            // Sub-rotation is restored onto whichever entity type the new block created; the
            // update then sends the new entity data to clients.
            if (savedSubRotation >= 0)
            {
                BlockEntity rotEntity = level.getBlockEntity(blockPos);
                if (rotEntity instanceof AnimatedTileEntity newAnimated)
                {
                    newAnimated.setSubRotation(savedSubRotation);
                    newAnimated.setChanged();
                }
                else if (rotEntity instanceof DecocraftTileEntity newDeco)
                {
                    newDeco.setSubRotation(savedSubRotation);
                    newDeco.setChanged();
                }
                level.sendBlockUpdated(blockPos, state, state, 3);
            }
            // Keep the previous animation when the new model has one of the same
            // name and both share the same default animation.
            if (savedAnimation != null && level.getBlockEntity(blockPos) instanceof AnimatedTileEntity restyled
                    && restyled.getModel() != null && restyled.getModel().animationPerName != null
                    && restyled.getModel().animationPerName.containsKey(savedAnimation)
                    && Objects.equals(savedDefault,
                        (restyled.getMeta() != null) ? restyled.getMeta().default_animation : null)
                    && !savedAnimation.equals(restyled.getAnimationName()))
            {
                restyled.setAnimationName(savedAnimation);
                restyled.setChanged();
                level.sendBlockUpdated(blockPos, state, state, 3);
            }
            // Update the footprint for the new block.
            DecoFootprint.refill(level, blockPos);

            // Put carried display items back into slots of the same name on the
            // new block; items without a matching slot are dropped.
            if (savedDisplay != null)
            {
                BlockEntity shelf = level.getBlockEntity(blockPos);
                // When the new block has no animated entity, the slot list is empty, so every
                // carried display item is dropped.
                List<String> slots = shelf instanceof AnimatedTileEntity animated
                        ? animated.getDisplaySlotNames() : List.of();
                for (var entry : savedDisplay.entrySet())
                {
                    if (slots.contains(entry.getKey()))
                    {
                        ((AnimatedTileEntity) shelf).setDisplayItem(entry.getKey(),
                                entry.getValue(), savedDisplayRotations.getOrDefault(entry.getKey(), 0f));
                    }
                    else
                    {
                        // Items are dropped at the block's position, so nothing carried is lost.
                        DecocraftBlock.popResource(level, blockPos, entry.getValue());
                    }
                }
            }

            if (savedItems != null)
            {
                BlockEntity newEntity = level.getBlockEntity(blockPos);
                // When the new block has no storage entity, one is made with the old width and
                // height so the items have somewhere to go.
                if (!(newEntity instanceof DecoStorageTileEntity))
                {
                    DecoStorageTileEntity storageEntity = new DecoStorageTileEntity(blockPos, state, savedWidth, savedHeight);
                    level.setBlockEntity(storageEntity);
                    newEntity = storageEntity;
                }
                if (newEntity instanceof DecoStorageTileEntity newStorage)
                {
                    int restoredCount = 0;
                    // Slots are copied in order, up to the smaller of the two sizes.
                    for (int i = 0; i < Math.min(savedItems.size(), newStorage.getContainerSize()); i++)
                    {
                        newStorage.setItem(i, savedItems.get(i));
                        if (!savedItems.get(i).isEmpty())
                        {
                            restoredCount++;
                        }
                    }
                    newStorage.setChanged();
                    // Sends the restored contents to clients.
                    level.sendBlockUpdated(blockPos, state, state, 3);
                }
            }
        }
    }

    /**
     * The block state is not used; only the position and the sound name matter.
     */
    public static void scriptSound(Level level, BlockPos blockPos, BlockState blockState, String sound)
    {
        blockSound(level, blockPos, sound);
    }

    /**
     * Play a block sound through BlockSounds; only on the server.
     */
    public static void blockSound(Level level, BlockPos blockPos, String sound)
    {
        // Client levels are skipped, so a script that runs on both sides plays its sound once,
        // from the server.
        if(level instanceof ServerLevel server)
        {
            SoundEvent soundEvent = soundEvent(sound);
            if (soundEvent != null)
            {
                BlockSounds.play(server, blockPos, soundEvent, 1f, 1f);
            }
        }
    }

    /**
     * Unlike blockSound, this plays on whichever side calls it, through level.playSound with no
     * player to leave out, in the blocks category.
     */
    public static void scriptSound(Level level, BlockPos blockPos, String sound, float volume, float pitch)
    {
        if(level == null) return;

        SoundEvent soundEvent = soundEvent(sound);
        if (soundEvent != null)
        {
            level.playSound(null, blockPos, soundEvent, SoundSource.BLOCKS, volume, pitch);
        }
    }

    /**
     * Look up a sound event by name, creating and caching a variable-range
     * event when it isn't known yet. A name without a namespace is placed in
     * the decocraft namespace.
     */
    @Nullable
    public static SoundEvent soundEvent(String sound)
    {
        // For example, "door" becomes decocraft:door, while "minecraft:x" is parsed as given. The
        // cache is keyed by the raw string, so the two spellings of one sound are stored apart.
        if (sound == null || sound.isEmpty())
            return null;
        SoundEvent soundEvent = ModuleSounds.SOUNDS.get(sound);
        if (soundEvent == null)
        {
            Identifier id = (sound.indexOf(':') >= 0) ? Identifier.tryParse(sound)
                    : Identifier.fromNamespaceAndPath("decocraft", sound);
            // tryParse returns null for a malformed name; that returns null here, and nothing is
            // cached.
            if (id == null)
                return null;
            soundEvent = SoundEvent.createVariableRangeEvent(id);
            ModuleSounds.SOUNDS.put(sound, soundEvent);
        }
        return soundEvent;
    }

    public static void scriptAnimations(Level level, BlockPos blockPos, BlockState blockState, List<JsonContainer.Animation> animations)
    {
        if(!level.isClientSide()) { }
    }

    @Environment(EnvType.CLIENT)
    public float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos)
    {
        // Full brightness, so the model isn't darkened by the usual ambient-occlusion shading.
        return 1f;
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state)
    {
        // The block's shape is never used to block light.
        return false;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state)
    {
        return Shapes.empty(); // neighbouring faces don't cull against it
    }

    /**
     * Runs inside the Block constructor, so the entry comes from CONSTRUCTING, not from the meta
     * field, which is still null at that point.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
    {
        addEntryProperties(builder, CONSTRUCTING.get());
    }

    /**
     * Facing is always added; each other property is added only when its helper says the entry
     * uses it. Helpers receive null when there's no entry.
     */
    public static void addEntryProperties(StateDefinition.Builder<Block, BlockState> builder, @Nullable JsonContainer.Entry entry)
    {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
        if (DecoLight.toggles(entry))
            builder.add(DecoLight.LIT);
        if (DecoLift.applies(entry))
            builder.add(DecoLift.LIFTED);
        if (DecoWaterloggable.applies(entry))
            builder.add(DecoWaterloggable.WATERLOGGED);
        if (DecoDoor.applies(entry))
            builder.add(DecoDoor.MIRRORED);
    }

    /**
     * Only properties the state actually has are set, so the same call works for every mix that
     * addEntryProperties can build.
     */
    public static BlockState entryDefaults(BlockState state, @Nullable JsonContainer.Entry entry)
    {
        state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        if (state.hasProperty(DecoLight.LIT))
            state = state.setValue(DecoLight.LIT, DecoLight.startsLit(entry));
        if (state.hasProperty(DecoLift.LIFTED))
            state = state.setValue(DecoLift.LIFTED, false);
        if (state.hasProperty(DecoWaterloggable.WATERLOGGED))
            state = state.setValue(DecoWaterloggable.WATERLOGGED, false);
        if (state.hasProperty(DecoDoor.MIRRORED))
            state = state.setValue(DecoDoor.MIRRORED, false);
        return state;
    }

    /** Index into the per-facing shape arrays: north 0, south 1, east 2, west 3. */
    public static int facingIndex(Direction facing)
    {
        // Up and down also map to 0, though horizontal facing never holds them.
        switch (facing)
        {
            case SOUTH:
                return 1;
            case EAST:
                return 2;
            case WEST:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context)
    {
        // The block faces the player: a player looking north places it facing south. Waterlogging
        // is then set from the place context, and DecoDoor.at adjusts the state for its position.
        return DecoDoor.at(DecoWaterloggable.placed(defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite()),
                context), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected FluidState getFluidState(BlockState state)
    {
        // A null from DecoWaterloggable means the state holds no water, so the superclass fluid is
        // used.
        FluidState water = DecoWaterloggable.fluid(state);
        return water != null ? water : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction dir, BlockPos neighborPos, BlockState neighborState, RandomSource random)
    {
        // Water handling runs on every neighbour change, before the unchanged state is returned.
        DecoWaterloggable.flow(state, level, ticks, pos);
        return super.updateShape(state, level, ticks, pos, dir, neighborPos, neighborState, random);
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData)
    {
        // Pick-block gives the entry's loot block when one is named, otherwise the block's own
        // item.
        ItemStack base = lootStack(meta);
        return base != null ? base : super.getCloneItemStack(level, pos, state, includeData);
    }

    /** The item of the first block named in {@code meta.loot}, or null when there is none. */
    @Nullable
    public static ItemStack lootStack(@Nullable JsonContainer.Entry meta)
    {
        if (meta == null || meta.loot == null || meta.loot.isEmpty())
            return null;
        // Only the first name in the comma list counts: "a, b" uses "a". A name that isn't
        // registered, or a block with no item, returns null.
        Block base = ModuleBlocks.DECOBLOCKS.get(meta.loot.split(",")[0].trim());
        return base != null && base.asItem() != Items.AIR ? new ItemStack(base) : null;
    }

    public long getSeed(BlockState blockState, BlockPos blockPos)
    {
        // Seed taken from the packed position, so rendering variation stays the same at a given
        // spot.
        return BlockPos.asLong(blockPos.getX(), blockPos.getY(), blockPos.getZ());
    }

    @Override
    public VoxelShape getShape(BlockState blockState, BlockGetter world, BlockPos blockPos, CollisionContext context)
    {
        // Outline shape: the facing's collision shape, adjusted for door mirroring, then passed
        // through DecoLift for lifted states.
        return DecoLift.shape(blockState, baseShape(blockState, world, blockPos, context));
    }

    @Override
    public VoxelShape pickShape(BlockState blockState, BlockGetter world, BlockPos blockPos, CollisionContext context)
    {
        return DecoLift.shape(blockState, pickBase(blockState, world, blockPos, context));
    }

    /**
     * Uses the cached pick array for the current facing. When no array exists, or it has no entry
     * for this facing, the thickened base shape is used.
     */
    protected VoxelShape pickBase(BlockState blockState, BlockGetter world, BlockPos blockPos, CollisionContext context)
    {
        VoxelShape[] pick = parsePickBox(meta, model);
        if (pick == null)
            return DecoPickShape.thicken(baseShape(blockState, world, blockPos, context));
        int index = facingIndex(blockState.getValue(BlockStateProperties.HORIZONTAL_FACING));
        return pick.length > index ? DecoDoor.shape(blockState, pick[index])
                : DecoPickShape.thicken(baseShape(blockState, world, blockPos, context));
    }

    protected VoxelShape baseShape(BlockState blockState, BlockGetter world, BlockPos blockPos, CollisionContext context)
    {
        // The null check makes a failed parse run again on each call rather than be cached as
        // null.
        if (shape == null)
        {
            shape = parseHitBox(meta, model);
            if (shape == null)
                return Shapes.block();
        }
        int index = facingIndex(blockState.getValue(BlockStateProperties.HORIZONTAL_FACING));
        // A one-element array, such as the full block for an entry without a model, gives a full
        // block for every facing but north.
        return shape.length > index ? DecoDoor.shape(blockState, shape[index]) : Shapes.block();
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit)
    {
        // Returning PASS leaves the interaction to the item when the model switch tool claims this
        // block.
        if (ModelSwitchTool.claims(stack, meta))
            return InteractionResult.PASS;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState blockState, Level level, BlockPos blockPos, Player player,
            BlockHitResult blockHitResult)
    {
        // Sneaking uses shift_on_use. A sneaking player on a block with only on_use falls through
        // to PASS.
        if (player.isSecondaryUseActive() && meta.script != null && meta.script.shift_on_use != null)
        {
            script(level, blockPos, blockState, meta.script.shift_on_use);
            return InteractionResult.SUCCESS;
        }
        if (!player.isSecondaryUseActive() && meta.script != null && meta.script.on_use != null)
        {
            // The storage menu is opened only on the server, before the script runs; the script
            // still runs on both sides.
            if (meta.script.on_use.storage != null && meta.script.on_use.storage.length == 2 && !level.isClientSide())
            {
                BlockEntity blockEntity = level.getBlockEntity(blockPos);
                if (blockEntity instanceof Container)
                    player.openMenu((MenuProvider) blockEntity);
            }
            script(level, blockPos, blockState, meta.script.on_use);
            // SUCCESS on both sides stops any further item handling for this click.
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack)
    {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The footprint is worked out from the placed state's shape, so it follows facing and
        // lift.
        DecoFootprint.place(level, pos, state.getShape(level, pos));
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston)
    {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Runs after the block is gone, including when a piston moves it.
        DecoFootprint.remove(level, pos);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random)
    {
        // Called on the client for display ticks. The sound name goes to the ambientSounds hook,
        // and nothing plays while the hook is unset.
        String sound = (meta.script != null) ? meta.script.ambient_sound : null;
        if (sound != null && !sound.isEmpty() && DecocraftBlock.ambientSounds != null)
            DecocraftBlock.ambientSounds.accept(pos, sound);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving)
    {
        // Correct the lift state first; otherwise run the "added" script.
        if (DecoLift.correct(state, level, pos))
            return;
        script(level, pos, state, (meta.script != null) ? meta.script.added : null);
    }

    @Override
    public RenderShape getRenderShape(BlockState state)
    {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state)
    {
        // An entity is needed for mirror entries and for scripts with a trigger, on_use or
        // particles. All other blocks have no block entity.
        if (meta.mirror || (meta.script != null && (meta.script.trigger != null || meta.script.on_use != null || meta.script.particles != null)))
        {
            return new DecocraftTileEntity(ModuleTileEntities.DECOCRAFT, pos, state);
        }
        return null;
    }
    
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type)
    {
        // Unlike newBlockEntity, mirror alone doesn't count here, so a mirror-only block has an
        // entity but no ticker.
        if (meta.script != null && (meta.script.trigger != null || meta.script.on_use != null || meta.script.particles != null))
            return checkType(type, ModuleTileEntities.DECOCRAFT, (lvl, pos, st, be) -> DecocraftTileEntity.tick(lvl, pos, st, be));
        return null;
    }

    @SuppressWarnings("unchecked")
    protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> checkType(BlockEntityType<A> givenType,
            BlockEntityType<E> expectedType, BlockEntityTicker<E> ticker)
    {
        // The ticker is handed back only when the type asked for is the exact DECOCRAFT type, so
        // the ticker above is only given DecocraftTileEntity instances.
        return expectedType == givenType ? (BlockEntityTicker<A>) ticker : null;
    }

    public boolean hasTileEntity(BlockState state)
    {
        // True only for script entries with a trigger, a narrower test than newBlockEntity uses.
        return (meta != null && meta.script != null && meta.script.trigger != null);
    }

    public VoxelShape[] getShape()
    {
        // parseHitBox may return null when the model defines no hit box.
        if (shape == null) shape = parseHitBox(meta, model);
        return shape;
    }

    public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey)
    {
        // The script chooses the action for this switch key; a null result leaves the block as it
        // is.
        var cycle = (meta != null && meta.script != null) ? meta.script.modelSwitch(switchKey) : null;
        if (cycle != null) script(level, pos, state, cycle);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance)
    {
        // Bouncy blocks take the fall with a zero damage multiplier.
        if (meta != null && meta.bouncy)
        {
            // A damage multiplier of 0 gives no fall damage, while the fall is still passed to the
            // entity.
            entity.causeFallDamage((float) fallDistance, 0f, entity.damageSources().fall());
        }
        else
        {
            super.fallOn(level, state, pos, entity, fallDistance);
        }
    }

    @Override
    public float getBounceRestitution()
    {
        // Restitution above 1 sends bouncing entities back up a little faster than they landed.
        return (meta != null && meta.bouncy) ? 1.1f : super.getBounceRestitution();
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation)
    {
        // Only facing turns; other states such as door mirroring stay the same.
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror)
    {
        // Mirroring is turned into the rotation that mirror gives for the current facing, then
        // applied through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }
}
