/*
 * Drives an animated block model: keyframe animations run on a wall-clock timer, overlays are
 * layered on top, changes between animations are blended, and the result is published as a flat
 * pose array for drawing. On the server it runs scripted transitions (use, start, end, sitting,
 * time of day), plays sounds, gives prize items, poses players and writes its state to the block's
 * saved data. On clients it runs particle cues, instrument and dance posing, and the walk to a
 * stand spot. tick() drives the whole cycle: updateTimer advances the clock and may call
 * onAnimationEnd, and setAnimationName swaps animations and calls onAnimationStart. Items on
 * display slots that are animated blocks get a child instance of this class, which ticks with its
 * holder and is placed at its slot.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.mojang.serialization.Codec;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.TablePlay;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.rig.Expr;
import com.lanvorio.decocraft.common.rig.RigExpressions;
import com.lanvorio.decocraft.models.bbmodel.BBAnimationSampler;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public class AnimatedTileEntity extends BlockEntity {

    /**
     * Keys in the saved data. The per-slot prefixes get the slot name appended, so each display
     * slot has its own set of keys.
     */
    private static final String NBT_ANIM_NAME = "animName";
    private static final String NBT_SUB_ROTATION = "sub_rotation";
    // Display slots: the stored item and its y-rotation per slot
    private static final String NBT_DISPLAY_PREFIX = "dslot_";
    private static final String NBT_DISPLAY_ROT_PREFIX = "drot_";
    // Mini-block on a display slot: its animation name and its lit state
    private static final String NBT_DISPLAY_ANIM_PREFIX = "danim_";
    private static final String NBT_DISPLAY_LIT_PREFIX = "dlit_";

    /**
     * Both come from the block, or from the four-argument constructor, and either can be null;
     * most methods check before reading them.
     */
    protected JsonContainer.Entry meta;
    protected BBModel model;
    /**
     * Looked up from animationName in the model's animationPerName. It stays null when the name
     * has no match, and sampling then yields an empty pose.
     */
    private BBModelParts.Animation animation;
    // Store the current animation name for easier access
    private String animationName;

    /**
     * Seconds into the current animation. lastUpdateTime holds wall-clock milliseconds from the
     * last updateTimer call; 0 means not started, so the first call only records the time.
     */
    private double timer = 0D;
    private long lastUpdateTime = 0;

    // Cache for keyframe data to avoid recalculating it every frame
    private final Map<UUID, Map<BBModelParts.Channel, float[]>> keyframeCache = new HashMap<>();

    // Reusable float arrays for common values to avoid allocations
    private final float[] tempRotation = new float[3];
    /**
     * These three scratch arrays only ever hold the rest values (0 for rotation and position, 1
     * for scale). sampleCurrent copies them into pooled arrays, so they never become part of the
     * pose themselves.
     */
    private final float[] tempPosition = new float[3];
    private final float[] tempScale = new float[3];
    
    // Pre-sorted keyframe lists for faster lookup
    private final Map<UUID, Map<BBModelParts.Channel, List<BBModelParts.Keyframe>>> sortedKeyframeCache = new HashMap<>();
    // Flag to track if the cache has been built for the current animation
    private boolean keyframeCacheValid = false;

    /**
     * An extra turn stored with the block. It is passed to DecoFootprint.yaw and to the belt's
     * tick, and setSubRotation saves and syncs it.
     */
    private int subRotation = 0; // 0 means no rotation

    // Reps left in the repeat of the current animation (from "repeat"); -1 = not started yet
    private int loopsLeft = -1;

    // Overlay animations, sampled on top of the main pose in getKeyframes()
    private double overlayClock = 0D;
    /**
     * overlays and overlayDuring are parallel arrays built once by overlays(). overlayDuring[i] is
     * null when overlay i is always active. overlayClock advances with timer but is never reset
     * when the animation changes.
     */
    private BBAnimationSampler[] overlays;
    private String[] overlayDuring;
    /**
     * Scratch map for one overlay group. getKeyframes clears it before each sampleInto call.
     */
    private final Map<BBModelParts.Channel, float[]> overlayScratch = new EnumMap<>(BBModelParts.Channel.class);

    /**
     * Stays null until music() finds a music section in the entry. It is saved and loaded only
     * once it exists.
     */
    @Nullable
    private MusicPlayer music;

    /** Created on demand — only entries that configure music carry one. */
    @Nullable
    public MusicPlayer music() {
        // Besides creating the player, callers use a non-null return as their null check and then
        // read the music field directly.
        if (music == null && meta != null && meta.music != null) music = new MusicPlayer();
        return music;
    }

    @Nullable
    private DancePlayer dance;

    /** Created on demand — only entries that configure a dance carry one. */
    @Nullable
    public DancePlayer dance() {
        // Same on-demand pattern as music(), keyed on the entry's dance section.
        if (dance == null && meta != null && meta.dance != null) dance = new DancePlayer();
        return dance;
    }

    /** World position of the dance pad's centre, or null when the model has none. */
    private Vec3 danceFloor() {
        // padCentre gives the pad centre in model space. Facing falls back to north when the state
        // has no horizontal facing, and a scale of 0 or less counts as 1.
        float[] c = DancePlayer.padCentre(model);
        if (c == null) return null;
        Direction facing = getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        return DancePlayer.world(worldPosition, facing,
                meta.scale > 0 ? meta.scale : 1, c[0], c[1], c[2]);
    }

    /** Right-click: toggles the dance; when it starts, the player is placed on the pad facing forward. */
    public void playDance(Player by) {
        // Server only. dance() also creates the player, which is why later lines can use the dance
        // field directly.
        if (level == null || level.isClientSide() || dance() == null) return;
        // Captured before the click, so the player is moved only on the step from stopped to
        // playing and not on every click.
        boolean was = dance.playing();
        if (!dance.click(meta.dance, level, by)) return;
        Vec3 floor = danceFloor();
        if (!was && dance.playing() && floor != null && by instanceof ServerPlayer sp
                && level instanceof ServerLevel sl && !sp.isPassenger()) {
            Direction facing = getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                    ? getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
            float scale = meta.scale > 0 ? meta.scale : 1;
            // The world points for model (0,0,16) and (0,0,0) are one block apart along the
            // model's forward axis, so their difference is the turned forward direction. atan2(-x,
            // z) turns it into a yaw: (0,0,1) gives 0 and (-1,0,0) gives 90.
            Vec3 ahead = DancePlayer.world(worldPosition, facing, scale, 0, 0, 16)
                    .subtract(DancePlayer.world(worldPosition, facing, scale, 0, 0, 0));
            float yaw = (float) Math.toDegrees(Math.atan2(-ahead.x, ahead.z));
            // The empty relative set makes the position, yaw and pitch absolute. The pitch is
            // fixed at 10 degrees.
            sp.teleportTo(sl, floor.x, floor.y, floor.z, Set.of(), yaw, 10f, false);
        }
        // Any accepted click saves and resends the block, so clients see the new dance state even
        // when nobody was moved.
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Right-click: passes the action to the instrument. */
    public void playMusic(JsonContainer.Action action, Player by) {
        if (level == null || level.isClientSide() || music() == null) return;
        // One instrument at a time per player
        if (by != null && music.starts(action)
                && MusicPlayer.playingElsewhere(level, worldPosition, meta.music, by) != null) {
            by.sendOverlayMessage(Component.translatableWithFallback(
                    "message.decocraft.one_instrument", "You are already playing an instrument"));
            return;
        }
        // Starting a standing instrument puts the player in front of its keys
        boolean was = music.playing();
        if (music.act(action, meta.music, level, worldPosition, by)) {
            if (!was && music.playing() && meta.music.stand_play && meta.music.held == null) standAtKeys(by);
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Standing instrument: put the player in front of the keys, facing them. Server side. */
    private void standAtKeys(Player by) {
        // Needs a server player who is not riding anything on a server level; otherwise nothing
        // happens.
        if (!(by instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl) || sp.isPassenger()) return;
        Direction facing = getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        // The player stands on the side opposite the facing direction and looks back towards the
        // block.
        Direction front = facing.getOpposite();
        float scale = meta.scale > 0 ? meta.scale : 1;
        float[] key = MusicPlayer.keyPos(model, 60);
        // Depth of the reference key in blocks: its z in model pixels minus 4, divided by 16 and
        // multiplied by the scale; 0 without a key. out = stand_back - keyDepth. With front
        // stepping +Z and out 1.0, z = block z + 0.5 - 1.0.
        double keyDepth = key == null ? 0 : (key[2] - 4.0) / 16.0 * scale;
        double out = meta.music.stand_back - keyDepth;
        double x = worldPosition.getX() + 0.5 - front.getStepX() * out;
        double z = worldPosition.getZ() + 0.5 - front.getStepZ() * out;
        // No room to stand there: don't teleport the player into a wall
        double y = sp.getY();
        // Tests the block at feet + 0.1 and at head height (+1). A full collision cube in either
        // one cancels the move.
        for (double up : new double[]{0.1, 1})
            if (sl.getBlockState(BlockPos.containing(x, y + up, z)).isCollisionShapeFullBlock(sl, BlockPos.containing(x, y + up, z))) return;
        // The yaw faces the keys, with a fixed pitch of 15 degrees.
        sp.teleportTo(sl, x, y, z, Set.of(), front.toYRot(), 15, false);
    }

    // Last seen day time, so a scheduled time crossing fires once
    private long lastDayTime = -1;

    /**
     * Variables for rig expressions. time_of_day shifts day time by 6000 and maps it into [0, 1):
     * day time 0 gives 0.25 and 18000 gives 0. life_time is wall-clock seconds mod 3600, so it
     * restarts every hour.
     */
    private final Expr.Vars vars = name -> switch (name) {
        case "time_of_day" -> java.lang.Math.floorMod(dayTime() + 6000L, 24000L) / 24000f;
        case "day_time" -> dayTime();
        case "anim_time" -> (float) timer;
        case "life_time" -> (float) ((System.nanoTime() / 1E9) % 3600.0);
        default -> 0; // an unknown name reads as 0
    };

    private long dayTime() {
        // floorMod keeps the result in [0, 24000) even for a negative clock; without a level it is
        // 0.
        return level == null ? 0 : java.lang.Math.floorMod(level.getDefaultClockTime(), 24000L);
    }
    /**
     * Keyed by the model's slot names. Insertion order is kept, so saving and iteration go in the
     * order the items were placed.
     */
    private final Map<String, ItemStack> displayItems = new LinkedHashMap<>();

    /**
     * Degrees per slot. Saved rounded to a whole number and read back as a float.
     */
    private final Map<String, Float> displayRotations = new LinkedHashMap<>();

    public AnimatedTileEntity(BlockPos pPos, BlockState pBlockState) {
        // Used by the block entity type; meta and model are then taken from the block itself.
        this(ModuleTileEntities.ANIMATED_TE, pPos, pBlockState);
    }

    /** Any block the animated block entity type accepts, borrowed when a model's own block isn't one. */
    private static Block standInBlock;

    /** Client hook for a block's constant state sound. */
    public static BiConsumer<BlockPos, String> stateSounds;

    /** Spawns one particle effect at a world point. */
    @FunctionalInterface
    public interface ParticleCue {
        void play(String effect, Vec3 modelPoint, int lifeTicks, @Nullable UnaryOperator<Vec3> orientation, BlockPos origin);
    }

    public static ParticleCue particleCues;
    private BBModelParts.Animation cueAnimation;

    private double cueAt;

    /** A held animation's cues re-fire every HELD_RUN ticks rather than every tick. */
    private int heldCue;
    private static final int HELD_RUN = 5;

    private BBModelParts.Animation sampledAnimation;

    private boolean sampled;

    private static final String NBT_ANIM_DONE = "anim_done";

    private boolean loading;
    private boolean restoredPending;
    private boolean restoredDone;
    private BBModel sampledModel;

    /** Message of the last transition picked by cycleAnimation. */
    public @Nullable String lastMessage;

    /**
     * Returns the state unchanged when the type accepts it. Otherwise it borrows the default state
     * of the first deco block the type accepts, caches that block in a static field, and copies
     * the horizontal facing over.
     */
    private static BlockState standIn(BlockState state) {
        BlockEntityType<?> type = ModuleTileEntities.ANIMATED_TE;
        if (type.isValid(state)) return state;
        // Its own block isn't valid for the type (a display-only model); borrow any block that is.
        if (standInBlock == null) for (Block b : ModuleBlocks.DECOBLOCKS.values())
            if (type.isValid(b.defaultBlockState())) { standInBlock = b; break; }
        // No block in the table is accepted, so the original state is passed through.
        if (standInBlock == null) return state;
        BlockState borrowed = standInBlock.defaultBlockState();
        EnumProperty<Direction> facing = BlockStateProperties.HORIZONTAL_FACING;
        if (borrowed.hasProperty(facing) && state.hasProperty(facing))
            borrowed = borrowed.setValue(facing, state.getValue(facing));
        return borrowed;
    }

    public AnimatedTileEntity(BlockPos pPos, BlockState pBlockState, JsonContainer.Entry meta, BBModel model) {
        // The delegated constructor reads meta and model from the borrowed block and already picks
        // that entry's animation. The lines below replace both with the real entry and pick the
        // animation again, so a display-only model keeps its own data on a borrowed state.
        this(ModuleTileEntities.ANIMATED_TE, pPos, standIn(pBlockState));
        this.meta = meta;
        this.model = model;

        // Initialize to default animation if available from meta
        if(meta != null && meta.default_animation != null) {
            // The entry's default animation is preferred; otherwise the first name that
            // animationPerName's key order yields.
            setAnimationName(meta.default_animation);
        } else if(model != null && model.animationPerName != null && !model.animationPerName.isEmpty()) {
            // Fallback to first animation if no default specified
            setAnimationName(model.animationPerName.keySet().iterator().next());
        }
    }

    /**
     * The block's class decides where meta and model come from. Any other block leaves both null,
     * and the entity then animates nothing unless loadAdditional finds a model later.
     */
    public AnimatedTileEntity(BlockEntityType<?> type, BlockPos pPos, BlockState pBlockState) {
        super(type, pPos, pBlockState);
        if(pBlockState.getBlock() instanceof DecoAnimatedBlock animatedBlock) {
            this.meta = animatedBlock.meta;
            this.model = animatedBlock.model;
        } else if(pBlockState.getBlock() instanceof DecoBedBlock bedBlock) {
            this.meta = bedBlock.meta;
            this.model = bedBlock.model;
        } else if(pBlockState.getBlock() instanceof DecoConnectingBlock connectingBlock) {
            this.meta = connectingBlock.meta;
            this.model = connectingBlock.model;
        } else {
            this.meta = null;
            this.model = null;
        }

        // Initialize to default animation if available from meta
        if(this.meta != null && this.meta.default_animation != null) {
            setAnimationName(this.meta.default_animation);
        } else if(this.model != null && this.model.animationPerName != null && !this.model.animationPerName.isEmpty()) {
            // Fallback to first animation if no default specified
            String firstAnimation = this.model.animationPerName.keySet().iterator().next();
            setAnimationName(firstAnimation);
        }
    }

    @Override
    protected void loadAdditional(ValueInput pInput) {
        super.loadAdditional(pInput);
        // While loading is set, setAnimationName skips onAnimationStart and
        // TablePlay.roundChanged. The finally block clears the flag even if that call throws.
        loading = true; // a load restores state; it does not run the start script
        try { pInput.getString(NBT_ANIM_NAME).ifPresent(this::setAnimationName); }
        finally { loading = false; }
        // The level may not be set during a load, so restore() is deferred to the first tick that
        // has an animation.
        restoredDone = pInput.getBooleanOr(NBT_ANIM_DONE, false);
        restoredPending = true; // finished on the next tick, see restore()
        pInput.getInt(NBT_SUB_ROTATION).ifPresent(i -> subRotation = i);
        // Decodes the seat list: "A,,C" gives [A, null, C], and with limit -1 a trailing comma
        // keeps its empty slot. A malformed id becomes null instead of failing the load.
        tableSeats = pInput.getString("table_seats").map(s -> {
            String[] p = s.split(",", -1);
            UUID[] a = new UUID[p.length];
            for (int i = 0; i < p.length; i++)
                try { a[i] = p[i].isEmpty() ? null : UUID.fromString(p[i]); }
                catch (IllegalArgumentException ex) { a[i] = null; }
            return a;
        }).orElse(new UUID[0]);
        tableDealt = pInput.getIntOr("table_dealt", 0);
        // An unparsable actor id is read as no actor.
        actor = pInput.getString("actor").map(s -> {
            try { return UUID.fromString(s); } catch (IllegalArgumentException e) { return null; }
        }).orElse(null);

        // No model yet: take it from the block
        if ((model == null) && getBlockState().getBlock() instanceof DecoAnimatedBlock b) {
            meta = b.meta;
            model = b.model;
        } else if ((model == null) && getBlockState().getBlock() instanceof DecoBedBlock b) {
            meta = b.meta;
            model = b.model;
        } else if ((model == null) && getBlockState().getBlock() instanceof DecoConnectingBlock b) {
            meta = b.meta;
            model = b.model;
        }
        // music() and dance() create their players when the entry configures them, so load always
        // reaches an instance.
        if (music() != null) music.load(pInput);
        if (dance() != null) dance.load(pInput);

        // Display contents: only the model's own slots are read
        displayItems.clear();
        displayRotations.clear();
        if (model != null && model.displaySlots != null) for (String slot : model.displaySlots.keySet()) {
            pInput.read(NBT_DISPLAY_PREFIX + slot, ItemStack.CODEC).ifPresent(s -> displayItems.put(slot, s));
            pInput.getInt(NBT_DISPLAY_ROT_PREFIX + slot).ifPresent(deg -> displayRotations.put(slot, (float) deg));
            // A mini-block's own state: its animation and whether it is lit
            AnimatedTileEntity s = displayState(slot);
            if (s != null) {
                pInput.getString(NBT_DISPLAY_ANIM_PREFIX + slot)
                        .filter(a -> !Objects.equals(a, s.getAnimationName())).ifPresent(s::setAnimationName);
                pInput.read(NBT_DISPLAY_LIT_PREFIX + slot, Codec.BOOL)
                        .filter(v -> s.getBlockState().hasProperty(DecoLight.LIT))
                        .ifPresent(v -> s.setBlockState(s.getBlockState().setValue(DecoLight.LIT, v)));
            }
        }
        // Drop mini-block states whose slot is now empty
        displayStates.keySet().retainAll(displayItems.keySet());
    }

    @Override
    public BlockEntityType<?> getType() {
        // Falls back to the animated type when the base class reports none.
        var t = super.getType();
        return t != null ? t : ModuleTileEntities.ANIMATED_TE;
    }

    @Override
    protected void saveAdditional(ValueOutput pOutput) {
        super.saveAdditional(pOutput);
        if(animationName != null) {
            pOutput.putString(NBT_ANIM_NAME, animationName);
        }
        // A finished non-looping animation is stored as done, so restore() keeps it at its end
        if (animation != null && animation.length > 0 && !loops(animation) && timer >= animation.length) {
            pOutput.putBoolean(NBT_ANIM_DONE, true);
        }
        // Always written, so a load restores 0 as well.
        pOutput.putInt(NBT_SUB_ROTATION, subRotation);
        if (actor != null) pOutput.putString("actor", actor.toString());
        if (tableSeats.length > 0) {
            // Slot i = seat i+1; empty tokens, so a missing seat does not shift the ones after it
            StringBuilder s = new StringBuilder();
            // Slot order is kept: seats [A, null, C] become "A,,C", and loadAdditional reads them
            // back into the same positions.
            for (int i = 0; i < tableSeats.length; i++) {
                if (i > 0) s.append(',');
                if (tableSeats[i] != null) s.append(tableSeats[i]);
            }
            pOutput.putString("table_seats", s.toString());
        }
        // Omitted at 0, which loadAdditional also uses as its default.
        if (tableDealt != 0) pOutput.putInt("table_dealt", tableDealt);
        if (music != null) music.save(pOutput);
        if (dance != null) dance.save(pOutput);

        // Empty stacks are skipped together with their rotation and child state. A rotation of
        // 37.6 is stored as 38.
        for (Map.Entry<String, ItemStack> e : displayItems.entrySet()) {
            if (!e.getValue().isEmpty()) {
                pOutput.store(NBT_DISPLAY_PREFIX + e.getKey(), ItemStack.CODEC, e.getValue());
                Float deg = displayRotations.get(e.getKey());
                if (deg != null) pOutput.putInt(NBT_DISPLAY_ROT_PREFIX + e.getKey(), Math.round(deg));
                AnimatedTileEntity s = displayStates.get(e.getKey());
                if (s != null && s.animationName != null)
                    pOutput.putString(NBT_DISPLAY_ANIM_PREFIX + e.getKey(), s.animationName);
                if (s != null && s.getBlockState().hasProperty(DecoLight.LIT))
                    pOutput.putBoolean(NBT_DISPLAY_LIT_PREFIX + e.getKey(), s.getBlockState().getValue(DecoLight.LIT));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registryLookup) {
        // The update tag is the full saved data without metadata, so clients receive everything
        // saveAdditional writes, including display items, table seats and the actor.
        return saveWithoutMetadata(registryLookup);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The entry's constant sound for the current animation, or null. */
    @Nullable
    public String stateSound() {
        // Null when the entry has no state sounds, no animation is set, or the current name has no
        // sound.
        return meta != null && meta.state_sounds != null && animationName != null
                ? meta.state_sounds.get(animationName) : null;
    }

    public void tick() {
        // Runs restore() once, on the first tick where an animation is set after a load.
        if (restoredPending && animation != null) {
            restoredPending = false;
            restore();
        }
        // Mini-blocks on display slots tick with their holder
        for (String slot : displayItems.keySet()) {
            AnimatedTileEntity s = displayState(slot);
            if (s != null) s.tick();
        }
        // Mini-blocks play no state sounds of their own
        if (displayParent == null && level != null && level.isClientSide() && stateSounds != null
                && meta != null && meta.state_sounds != null)
            stateSounds.accept(worldPosition, stateSound());
        holdActor();     // server: keep the posed player in place
        approachStand(); // client: walk the player to the stand spot
        // The running animation and both clocks are captured before updateTimer, because that call
        // can switch animations through onAnimationEnd, and the timeline sounds below need the
        // interval that actually played.
        BBModelParts.Animation before = animation;        // the animation that was running before this tick
        double oldTimer = timer;
        double oldOverlay = overlayClock;
        updateTimer();

        // Both sides tick the instrument. The server saves and resends only when serverTick
        // reports a change.
        if (level != null && music() != null) {
            if (level.isClientSide()) music.clientTick(meta.music, level, worldPosition);
            else if (music.serverTick(meta.music, level, worldPosition)) {
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
        }
        if (level != null && level.isClientSide() && meta != null && meta.table_play != null)
            TablePlay.clientTick(this);

        // Same pattern as the instrument: clients pose and preview, and the server resends only on
        // a change.
        if (level != null && dance() != null) {
            if (level.isClientSide()) dance.clientTick(meta.dance, level, worldPosition, model,
                    meta.scale > 0 ? meta.scale : 1);
            else if (dance.serverTick(meta.dance, level, worldPosition, danceFloor())) {
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
        }

        // The belt works from the current sub-rotation and animation name.
        if (level != null && getBlockState().getBlock() instanceof DecoAnimatedBlock a && a.belt != null)
            a.belt.tick(level, worldPosition, getBlockState(), subRotation, animationName);

        // Particle cues, client side, on the animation's own clock
        if (level != null && level.isClientSide() && particleCues != null) {
            // Particle cues keep their own cursor, cueAt, which restarts at 0 whenever the
            // animation object changes.
            if (animation != cueAnimation) { cueAnimation = animation; cueAt = 0; } // a new animation starts its cues from 0
            if (animation != null && animation.particleTimes != null) {
                // A timer below the cursor means a wrap. With cueAt 1.9 and timer 0.05 on a 2 s
                // animation, cues in [1.9, end) fire, then [0, 0.05).
                if (timer < cueAt) {
                    // The animation wrapped this tick: play out the end, then the beginning
                    particles(animation, cueAt, Double.MAX_VALUE);
                    cueAt = 0;
                }
                particles(animation, cueAt, timer);
                // A held animation replays its cues every HELD_RUN ticks
                if (holds(animation) && animation.length > 0 && timer >= animation.length) {
                    if (++heldCue >= HELD_RUN) { heldCue = 0; particles(animation, 0, Double.MAX_VALUE, HELD_RUN); }
                } else heldCue = HELD_RUN - 1;
            }
            cueAt = timer;
        }

        // Everything from here runs on the server only.
        if (level == null || level.isClientSide()) return;
        if (meta != null && meta.table_play != null) TablePlay.serverTick(this);
        // Seat scripts: poll whether someone sits near
        if (meta != null && meta.script != null && meta.script.seat_reach > 0) {
            // Adding the packed position staggers the polls, so blocks poll on different ticks;
            // each one polls every 10 ticks and fires on_sit or on_stand.
            if ((level.getGameTime() + worldPosition.asLong()) % 10 == 0)
                fire(DecoSeatEntity.seatedNear(level, worldPosition, meta.script.seat_reach) ? meta.script.on_sit : meta.script.on_stand);
        } else if (meta != null && meta.script != null && meta.script.on_stand != null
                && level.getGameTime() % 40 == 0 && !DecoSeatEntity.occupied(level, worldPosition)) {
            // Without a seat reach, on_stand fires every 40 game ticks while the block's own seat
            // is empty.
            fire(meta.script.on_stand);
        }

        // Timeline sounds of the animation that ran this tick; on a change or wrap the rest of it plays out
        if (before != null && before.soundTimes != null) {
            // Example: on a 3 s animation, oldTimer 2.9 and timer 0.1 play [2.9, end) and then [0,
            // 0.1). After a switch, only the rest of the old animation plays.
            if (animation != before || timer < oldTimer) {
                timeline(before, oldTimer, Double.MAX_VALUE);
                if (animation == before) timeline(before, 0, timer); // wrapped: the same animation again from 0
            } else timeline(before, oldTimer, timer);
        }

        // Overlay timeline sounds, on the overlay clock
        BBAnimationSampler[] ovs = overlays();
        for (int i = 0; i < ovs.length; i++) {
            BBModelParts.Animation ov = ovs[i].animation();
            if (ov.soundTimes != null && !(ov.length <= 0) && overlayActive(i)) {
                double a = oldOverlay % ov.length, b = overlayClock % ov.length;
                if (b < a) { timeline(ov, a, Double.MAX_VALUE); timeline(ov, 0, b); }
                else timeline(ov, a, b);
            }
        }

        // Scheduled time: fires once when the day time crosses it
        if (meta != null && meta.script != null && meta.script.at_time != null && meta.script.time >= 0) {
            long now = level == null ? 0 : level.getDefaultClockTime();
            // The period defaults to one day. It fires when floorDiv(t - first, every) increases
            // between ticks: with time 1000, last 24900 gives 0 and now 25100 gives 1, so it fires
            // on crossing 25000.
            long every = meta.script.time_every > 0 ? meta.script.time_every : 24000;
            long first = meta.script.time % every;
            // lastDayTime starts at -1, so the first tick only records the time. Going backwards
            // (now <= last) never fires.
            if (lastDayTime >= 0 && now > lastDayTime
                    && java.lang.Math.floorDiv(now - first, every) > java.lang.Math.floorDiv(lastDayTime - first, every)) {
                // An action with transitions goes through fire(). Otherwise its plain sound plays
                // only while the block is at its default animation or has none.
                if (meta.script.at_time.animations != null) fire(meta.script.at_time);
                else if (meta.script.at_time.sound != null && level != null && !level.isClientSide()
                        // A plain sound only plays while the block is at its default animation
                        && (getAnimationName() == null || Objects.equals(getAnimationName(), meta.default_animation)))
                    DecocraftBlock.blockSound(level, worldPosition, meta.script.at_time.sound);
            }
            lastDayTime = now;
        }
    }

    /** Plays an animation's timeline sounds in [from, to). */
    private void timeline(BBModelParts.Animation a, double from, double to) {
        // The interval is half-open, so a cue exactly at to plays in the next interval, never
        // twice.
        for (int i = 0; i < a.soundTimes.length; i++) {
            if (a.soundTimes[i] < from || a.soundTimes[i] >= to) continue;
            // A "#role" suffix limits the sound to the table seats it was dealt to
            String cue = a.soundNames[i];
            // For "bell#dealer", TablePlay.dealtTo decides on "dealer", and then "bell" is played.
            int mark = cue == null ? -1 : cue.indexOf('#');
            if (mark >= 0) {
                if (!TablePlay.dealtTo(this, cue.substring(mark + 1))) continue;
                cue = cue.substring(0, mark);
            }
            DecocraftBlock.blockSound(level, worldPosition, cue);
        }
    }

    /**
     * A cap of -1 lets each particle live until the animation's end.
     */
    private void particles(BBModelParts.Animation a, double from, double to) { particles(a, from, to, -1); }

    /**
     * Fires an animation's particle cues in [from, to) at their locators' current positions,
     * turned with the model; directions follow the locator's posed parents.
     */
    private void particles(BBModelParts.Animation a, double from, double to, int cap) {
        // Each cue in range is placed at its locator: the locator's model-pixel position goes
        // through its parents' current pose, is scaled to blocks, is turned by the model yaw and
        // is added to the model origin.
        for (int i = 0; i < a.particleTimes.length; i++) {
            if (a.particleTimes[i] < from || a.particleTimes[i] >= to) continue;
            BBModelParts.Locator loc = a.particleLocators[i] != null && model != null && model.locators != null
                    ? model.locators.get(a.particleLocators[i]) : null;
            float m = modelScale();
            double bx = 0, by = 0, bz = 0;
            Matrix4f pose = loc != null ? locatorPose(loc) : null;
            if (loc != null && loc.position != null) {
                Vector3f p = new Vector3f(loc.position.x, loc.position.y, loc.position.z);
                if (pose != null) pose.transformPosition(p);
                bx = p.x / 16.0 * m; by = p.y / 16.0 * m; bz = p.z / 16.0 * m;
            }
            float turn = modelYaw();
            // The pose is recomputed on each call, so directions follow the pose at the moment the
            // effect asks, not the moment the cue fired.
            UnaryOperator<Vec3> orientation = d -> {
                Matrix4f p = loc != null ? locatorPose(loc) : null;
                Vector3f v = new Vector3f((float) d.x, (float) d.y, (float) d.z);
                if (p != null) p.transformDirection(v);
                return DecoSeating.rotate(new Vec3(v.x, v.y, v.z), turn);
            };
            Vec3 off = DecoSeating.rotate(new Vec3(bx, by, bz), turn);
            // Lives until the animation's end, unless a tick count is given
            int life = cap > 0 ? cap : a.length > a.particleTimes[i] ? (int) Math.ceil((a.length - a.particleTimes[i]) * 20.0) : 20;
            particleCues.play(a.particleNames[i], modelOrigin().add(off), Math.max(1, life), orientation, worldPosition);
        }
    }

    /** The locator's pose from its parent groups' current rotations and positions, or null when none moves. */
    private @Nullable Matrix4f locatorPose(BBModelParts.Locator loc) {
        // Walks the chain by the groups' parent references
        Matrix4f result = null;
        // Walks from the locator's parent up to the root. Groups with no sampled channels, or with
        // zero rotation and zero position, add nothing.
        for (BBModelParts.OutlinerGroup g = loc.parent; g != null; g = g.parent) {
            Map<BBModelParts.Channel, float[]> ch = keyframeCache.get(g.uuid);
            if (ch == null) continue;
            float[] r = ch.get(BBModelParts.Channel.ROTATION);
            float[] p = ch.get(BBModelParts.Channel.POSITION);
            boolean turn = r != null && (r[0] != 0 || r[1] != 0 || r[2] != 0);
            boolean shift = p != null && (p[0] != 0 || p[1] != 0 || p[2] != 0);
            if (!turn && !shift) continue;
            // The pivot comes from the model's element for this id when there is one, otherwise
            // from the outliner group itself.
            BBModelParts.ElementBase b = model != null && model.uuidMap != null ? model.uuidMap.get(g.uuid) : null;
            Vector3 or = b != null ? b.origin : g.origin;
            // Rotate about the group's own pivot
            Matrix4f m = new Matrix4f();
            // Translates by the animated position first, then rotates about the pivot by moving it
            // to the origin and back.
            if (shift) m.translate(-p[0], p[1], p[2]); // x is negated
            m.translate(or.x, or.y, or.z);
            if (turn) {
                m.rotateZ((float) Math.toRadians(r[2]))   // Z·Y·X order
                        .rotateY((float) Math.toRadians(-r[1]))
                        .rotateX((float) Math.toRadians(-r[0]));
            }
            m.translate(-or.x, -or.y, -or.z);
            // Each parent multiplies on the left, so it is applied after its children. The result
            // is null when nothing in the chain moves, and callers then use the raw locator
            // position.
            result = result == null ? m : m.mul(result);
        }
        return result;
    }

    /** The entry's overlay animations, built once from their names. */
    private BBAnimationSampler[] overlays() {
        // Built once. An overlay whose animation isn't in the model is dropped together with its
        // during entry, which keeps both arrays aligned; later changes to meta or model don't
        // rebuild them.
        if (overlays == null) {
            List<BBAnimationSampler> samplers = new ArrayList<>();
            List<String> duringNames = new ArrayList<>();
            if (meta != null && meta.overlays != null && model != null && model.animationPerName != null)
                for (JsonContainer.Overlay o : meta.overlays) {
                    BBModelParts.Animation a = o == null || o.animation == null ? null
                            : model.animationPerName.get(o.animation);
                    if (a != null) { samplers.add(new BBAnimationSampler(a)); duringNames.add(o.during); }
                }
            overlays = samplers.toArray(new BBAnimationSampler[0]);
            overlayDuring = duringNames.toArray(new String[0]);
        }
        return overlays;
    }

    private boolean overlayActive(int i) {
        // An overlay with a during name is active only while the main animation has exactly that
        // name.
        return overlayDuring[i] == null || overlayDuring[i].equals(animationName);
    }

    /** One "from" clause against the animation name: "any", one name, or options split by "|". */
    static boolean fromMatches(String from, String current) {
        // Examples: ("open|closed", "closed") is true, with alternatives trimmed; ("any", null) is
        // true; (null, null) is true; (null, "x") is false.
        if (from == null) return current == null;
        if (from.equals(current) || from.equals("any")) return true;
        if (current == null || from.indexOf('|') < 0) return false;
        for (String alt : from.split("[|]")) if (alt.trim().equals(current)) return true;
        return false;
    }

    /** Follows the action's first transition out of the current animation. Server side. */
    public boolean fire(JsonContainer.Action action) {
        // Server only. With no current animation, the entry's default stands in for the from side.
        // The first matching transition wins, and its sound plays before the switch.
        if (action == null || action.animations == null || level == null || level.isClientSide()) return false;
        String current = getAnimationName() != null ? getAnimationName()
                : (meta != null ? meta.default_animation : null);
        for (JsonContainer.Animation t : action.animations)
            if (fromMatches(t.from, current)) {
                playTransitionSound(action, current, t.to);
                setAnimationName(t.to, current);
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
                return true;
            }
        return false;
    }

    public String getAnimationName() {
        return animationName;
    }

    public BBModel getModel() {
        return model;
    }

    public JsonContainer.Entry getMeta() {
        return meta;
    }

    public int getSubRotation() {
        return subRotation;
    }

    /**
     * Always saves; only the server sends the block update.
     */
    public void setSubRotation(int rotation) {
        this.subRotation = rotation;
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public void setAnimationName(String name) {
        setAnimationName(name, null);
    }

    public void setAnimationName(String name, String fromName) {
        // A null name falls back to the entry's default animation, or to "animation.default"
        // without an entry.
        if(name == null) {
            name = meta != null ? meta.default_animation : "animation.default";
        }

        if (model != null && model.animationPerName != null && !model.animationPerName.isEmpty()) {

            // No default animation to fall back to: use the model's first animation, as the
            // constructors do.
            if(name == null) {
                name = model.animationPerName.keySet().iterator().next();
            }
            // "a|b|c" picks one name uniformly at random. This happens only when the model has
            // animations.
            if(name.indexOf('|') >= 0) {
                String[] names = name.split("\\|");
                name = names[new Random().nextInt(names.length)].trim();
            }

            // "any" can pick the current animation again. "any_other" draws until it gets a
            // different one, and a model with a single animation just uses that one.
            if(Objects.equals(name, "any")) {
                String[] animations = model.animationPerName.keySet().toArray(String[]::new);
                name = animations[new Random().nextInt(animations.length)];
            } else if(Objects.equals(name, "any_other")) {
                // Get any animation but the current one
                String[] animations = model.animationPerName.keySet().toArray(String[]::new);
                if(animations.length > 1) {
                    String newAnimation = null;
                    do {
                        newAnimation = animations[new Random().nextInt(animations.length)];
                    } while(Objects.equals(newAnimation, animationName) || Objects.equals(newAnimation, "any_other"));
                    name = newAnimation;
                } else {
                    // If there's only one animation, use it
                    name = animations[0];
                }
            }
        }

        // Only reset timer and invalidate caches if animation actually changed
        boolean animationChanged = !Objects.equals(name, animationName);

        // Snapshot for blending. The current pose arrays are pooled and the next sample overwrites
        // them, so each channel is cloned. Hidden groups start from zero scale so they grow in.
        if (animationChanged && meta != null && meta.blend > 0 && !keyframeCache.isEmpty()) {
            blendFrom = new HashMap<>();
            for (Map.Entry<UUID, Map<BBModelParts.Channel, float[]>> e : keyframeCache.entrySet()) {
                Map<BBModelParts.Channel, float[]> copy = new EnumMap<>(BBModelParts.Channel.class);
                for (Map.Entry<BBModelParts.Channel, float[]> c : e.getValue().entrySet()) copy.put(c.getKey(), c.getValue().clone());
                // A hidden group blends from zero scale
                if (hiddenGroups.contains(e.getKey())) copy.put(BBModelParts.Channel.SCALE, new float[3]);
                blendFrom.put(e.getKey(), copy);
            }
            blendStart = System.nanoTime();
        }

        // A real change restarts the timer, forces a rebuild of the sorted keyframes and clears
        // the repeat count.
        if(animationChanged) {
            timer = 0D;
            // Force recalculation of keyframe cache
            keyframeCacheValid = false;
            loopsLeft = -1;
        }
        
        String oldAnimationName = this.animationName;
        this.animationName = name;
        setChanged();

        // A round change is reported to TablePlay only for real changes on the server, never
        // during a load.
        if (animationChanged && !loading && level != null && !level.isClientSide()
                && meta != null && meta.table_play != null) TablePlay.roundChanged(this);

        // animation becomes null when the model lacks the name, and sampling then returns an empty
        // pose.
        if (model != null && model.animationPerName != null) {
            animation = model.animationPerName.get(name);
        }

        // onAnimationStart can call setAnimationName again, so start transitions may chain.
        if (animationChanged && name != null) {
            onAnimationStart(oldAnimationName, name);
        }
    }

    /**
     * Splits each animator's keyframes by channel and sorts every list by time. Every channel gets
     * a list, possibly empty. It runs once per animation, until a change clears
     * keyframeCacheValid.
     */
    private void buildSortedKeyframeCache() {
        if (keyframeCacheValid || animation == null) return;
        sortedKeyframeCache.clear();

        for (Map.Entry<UUID, BBModelParts.Animator> entry : animation.animators.entrySet()) {
            UUID uuid = entry.getKey();
            List<BBModelParts.Keyframe> keyframes = entry.getValue().keyframes;
            if (keyframes == null) continue;

            Map<BBModelParts.Channel, List<BBModelParts.Keyframe>> channelMap =
                sortedKeyframeCache.computeIfAbsent(uuid, k -> new EnumMap<>(BBModelParts.Channel.class));

            for (BBModelParts.Channel channel : BBModelParts.Channel.values()) {
                List<BBModelParts.Keyframe> channelKeyframes = new ArrayList<>();
                for (BBModelParts.Keyframe kf : keyframes) {
                    if (kf.channel == channel) {
                        channelKeyframes.add(kf);
                    }
                }
                
                // Sort by time for binary search
                channelKeyframes.sort(Comparator.comparing(k -> k.time));
                channelMap.put(channel, channelKeyframes);
            }
        }

        keyframeCacheValid = true;
    }

    /**
     * Binary search to find keyframe before or at/after a given time
     * @param sortedKeyframes List of keyframes sorted by time
     * @param time Target time to search for
     * @param findLower If true, finds the latest keyframe < time, otherwise finds earliest keyframe >= time
     * @return The found keyframe or null if none exists
     */
    private BBModelParts.Keyframe findKeyframe(List<BBModelParts.Keyframe> sortedKeyframes, double time, boolean findLower) {
        // Example with times [0, 1, 2]: for time 1.5 the lower search gives 1 and the other gives
        // 2; for time 1 they give 0 (strictly before) and 1; for time 3 they give 2 and null.
        if (sortedKeyframes.isEmpty()) return null;
        
        int left = 0;
        int right = sortedKeyframes.size() - 1;
        BBModelParts.Keyframe result = null;
        
        while (left <= right) {
            int mid = (left + right) / 2;
            BBModelParts.Keyframe kf = sortedKeyframes.get(mid);
            
            if (findLower) {
                if (kf.time < time) {
                    result = kf; // This keyframe is before the target time, but could be the latest one
                    left = mid + 1; // Try finding a later keyframe
                } else {
                    right = mid - 1; // This keyframe is at or after target time, try finding an earlier one
                }
            } else {
                if (kf.time >= time) {
                    result = kf; // This keyframe is at or after target time, but could be earlier
                    right = mid - 1; // Try finding an earlier keyframe
                } else {
                    left = mid + 1; // This keyframe is before target time, try finding a later one
                }
            }
        }
        
        return result;
    }

    public double getTimer() {
        return timer;
    }

    /**
     * Advance the animation timer based on elapsed time since last update
     */
    public void updateTimer() {
        // Uses wall-clock time, so the speed doesn't depend on the tick rate. A long gap between
        // calls adds the whole gap at once; 50 ms adds 0.05 s.
        long currentTime = System.currentTimeMillis();

        // Initialize lastUpdateTime if it's the first update
        if (lastUpdateTime == 0) {
            lastUpdateTime = currentTime;
            return;
        }

        // Calculate delta in seconds
        double deltaTime = (currentTime - lastUpdateTime) / 1000.0;
        lastUpdateTime = currentTime;

        double oldTimer = timer;
        timer += deltaTime;
        overlayClock += deltaTime;

        // Reaching the end runs the end script; a held animation stays at its end, others wrap
        if (animation != null && animation.length > 0 && oldTimer < animation.length && timer >= animation.length) {
            BBModelParts.Animation mine = animation;
            onAnimationEnd();
            // If the end script switched animations, setAnimationName has already reset timer to
            // 0, and the wrap keeps it at 0. Otherwise a held animation stays at its length and
            // any other wraps: 2.03 on a 2 s animation becomes 0.03.
            if (animation == mine && holds(animation)) timer = animation.length;
            else timer = animation != null && animation.length > 0 ? timer % animation.length : 0;
        }
    }

    /**
     * Legacy method. Prefer {@link #updateTimer()} for time-based updates.
     * @param timer The delta time to add
     */
    @Deprecated
    public void addTimer(float timer) {
        // Adds directly, with no end check, so no end script runs and no wrap happens here.
        this.timer += timer;
    }

    /**
     * @return Map of keyframes grouped by UUID and channel
     */
    public Map<UUID, Map<BBModelParts.Channel, float[]>> getKeyframes() {
        // Reuse the last sample when only the cursor feeds the pose and the cursor has not moved
        double sampleAt = sampleTime();
        // A pure sample is reused only when this sample and the last one are both pure, the model
        // and animation objects are the same, and the cursor is bitwise equal.
        boolean pure = pureSample();
        if (pure && lastSamplePure && sampled && model == sampledModel && animation == sampledAnimation
                && java.lang.Double.compare(sampleAt, sampledAt) == 0) {
            // Even on the reuse path, a zero-length animation keeps its timer pinned at 0.
            holdZeroLengthTimer();
            return keyframeCache;
        }
        sampled = true;
        sampledModel = model;
        sampledAnimation = animation;
        sampledAt = sampleAt;
        lastSamplePure = pure;
        // Expressions are evaluated before each animation is sampled, so they read the current day
        // time and timer.
        RigExpressions.update(animation, vars);
        // sampleCurrent clears and refills keyframeCache itself, so base is the live pose and
        // everything below edits it in place.
        Map<UUID, Map<BBModelParts.Channel, float[]>> base = sampleCurrent();
        BBAnimationSampler[] ovs = overlays();
        for (int i = 0; i < ovs.length; i++) if (overlayActive(i)) {
            BBAnimationSampler ov = ovs[i];
            RigExpressions.update(ov.animation(), vars);
            // The overlay's sampler maps the shared overlay clock to its own time.
            float ot = ov.clock((float) overlayClock);
            for (UUID g : ov.groups()) {
                overlayScratch.clear();
                ov.sampleInto(g, ot, 1f, overlayScratch);
                // A channel the main pose lacks is cloned from the overlay. Otherwise scales
                // multiply (2 × 0.5 = 1) and rotations and positions add ((10,0,0) + (5,0,0) =
                // (15,0,0)).
                Map<BBModelParts.Channel, float[]> dst = base.computeIfAbsent(g, k -> new EnumMap<>(BBModelParts.Channel.class));
                for (Map.Entry<BBModelParts.Channel, float[]> e : overlayScratch.entrySet()) {
                    float[] d = e.getValue();
                    float[] cur = dst.get(e.getKey());
                    if (cur == null) dst.put(e.getKey(), d.clone());
                    else if (e.getKey() == BBModelParts.Channel.SCALE) {
                        // Scales multiply
                        cur[0] *= d[0]; cur[1] *= d[1]; cur[2] *= d[2];
                    } else {
                        cur[0] += d[0]; cur[1] += d[1]; cur[2] += d[2];
                    }
                }
            }
        }
        // The instrument writes rotations through poseRotation, creating group entries if needed;
        // the dance edits base directly.
        if (music() != null) music.pose(model, meta.music, level, poseRotation);
        if (dance() != null) dance.pose(model, meta.dance, level, base);
        // Every group any animation of the model moves gets a rotation entry
        for (UUID g : animatedGroups())
            base.computeIfAbsent(g, k -> new EnumMap<>(BBModelParts.Channel.class))
                    .computeIfAbsent(BBModelParts.Channel.ROTATION, k -> new float[3]);
        // The blend runs after overlays and posing, so it covers the whole pose. publishPose comes
        // last and copies the final values.
        easeIn();
        publishPose();
        return keyframeCache;
    }

    /** The cursor the last sample was taken at. */
    private double sampledAt = java.lang.Double.NaN;

    /** Whether the last sample depended on the cursor alone. */
    private boolean lastSamplePure;

    /** The cursor the sampler consults: held animations clamp at the length, others wrap. */
    private double sampleTime() {
        // Example on a 2 s animation with timer 5.3: a looping animation samples at 1.3 and a held
        // one at 2.
        if (animation == null || animation.length <= 0) return 0;
        return holds(animation) ? java.lang.Math.min(timer, animation.length)
                : timer % animation.length;
    }

    /**
     * True when the sampled pose is a function of the (animation, timer) cursor alone: no blend
     * in progress, no instrument or dancer, no dynamic expressions and no active overlay.
     */
    private boolean pureSample() {
        // Also impure when the animation's dynamic set is null, not only when it has entries.
        if (blendFrom != null || meta != null
                && (meta.music != null || meta.dance != null)) return false;
        if (animation != null && (animation.dynamic == null || !animation.dynamic.isEmpty())) return false;
        BBAnimationSampler[] ovs = overlays();
        for (int i = 0; i < ovs.length; i++)
            if (overlayActive(i)) return false;
        return true;
    }

    /** A zero-length animation with animators keeps its timer at 0. */
    private void holdZeroLengthTimer() {
        // Only an animation with length exactly 0 that still has animators is pinned.
        if (animation == null || animation.length != 0f || animation.animators == null || animation.animators.isEmpty()) return;
        this.timer = 0;
    }

    /** True when no sample was taken yet, or the model or animation changed since the last one. */
    public boolean poseStale() {
        // hideGroups clears sampled, so a change of hidden groups also makes the pose stale.
        return !sampled || model != sampledModel || animation != sampledAnimation;
    }

    /** The last sampled pose; samples once if none was taken yet. */
    public Map<UUID, Map<BBModelParts.Channel, float[]>> lastKeyframes() {
        // Returns the live pose, which the next sample overwrites.
        if (!sampled) return getKeyframes();
        holdZeroLengthTimer();
        return keyframeCache;
    }

    /** Slot order of the groups in a flat pose, per model. */
    public static final class PoseLayout {
        /**
         * Slot i covers values[i × 9] through values[i × 9 + 8] in the flat arrays.
         */
        private static final PoseLayout EMPTY = new PoseLayout(new UUID[0]);

        /** Animated groups first, then any other sampled groups appended. */
        private final UUID[] groups;

        private final Map<UUID, Integer> index;

        private PoseLayout(UUID[] groups) {
            this.groups = groups;
            // Group-to-slot index; slot() answers -1 for null or unknown groups.
            this.index = new HashMap<>(groups.length * 2);
            for (int i = 0; i < groups.length; i++) index.put(groups[i], i);
        }

        public int size() { return groups.length; }

        /** Slot of a group, or -1. */
        public int slot(@Nullable UUID group) {
            if (group == null) return -1;
            Integer s = index.get(group);
            return s == null ? -1 : s;
        }
    }

    /** The published pose: fixed-stride arrays (9 floats per group). */
    public static final class FlatPose {
        /** rx,ry,rz, px,py,pz, sx,sy,sz */
        public static final int STRIDE = 9;

        private PoseLayout layout = PoseLayout.EMPTY;

        private float[] values = new float[0];

        /** present[slot]: whether the slot has data this sample */
        private boolean[] present = new boolean[0];

        /** bumps whenever the published data changed */
        private int version;

        /**
         * Computed in publishPose over the present slots, in slot order.
         */
        private int partitionHash;

        public PoseLayout layout() { return layout; }
        public float[] values() { return values; }
        public boolean[] present() { return present; }
        public int version() { return version; }

        /** Hash of the present-slot set. */
        public int partitionHash() { return partitionHash; }
    }

    /** Layout per model identity. */
    private static final Map<BBModel, PoseLayout> LAYOUTS = new WeakHashMap<>();

    /**
     * One per entity. Its arrays are swapped, not edited, once published, so a reader holding the
     * old arrays keeps consistent data until the next swap reuses them.
     */
    private final FlatPose flatPose = new FlatPose();

    /**
     * The model the current layout was built for; a different model forces a new layout.
     */
    private BBModel layoutModel;

    public FlatPose flatPose() { return flatPose; }

    /**
     * Scratch arrays for the next publish; they trade places with the published ones on each
     * change.
     */
    private float[] spareValues = new float[0];
    private boolean[] sparePresent = new boolean[0];

    /**
     * The model's layout, with {@code groups} guaranteed in it — animated groups first, then
     * any other sampled groups appended.
     */
    private PoseLayout layoutFor(Set<UUID> groups) {
        // Layouts are shared per model and only grow by appending, so existing slots keep their
        // indices for every entity using that model. Each growth makes a new PoseLayout object.
        if (groups.isEmpty() && model == null) return PoseLayout.EMPTY;
        // Read outside the lock, so the two locks are never nested
        UUID[] animated = animatedGroups();
        synchronized (LAYOUTS) {
            PoseLayout cur = model != null ? LAYOUTS.get(model) : null;
            // A model seen for the first time starts with its animated groups in order.
            if (cur == null) cur = new PoseLayout(animated);
            List<UUID> missing = null;
            for (UUID g : groups) if (cur.slot(g) < 0) {
                if (missing == null) missing = new ArrayList<>();
                missing.add(g);
            }
            if (missing != null) {
                UUID[] grown = Arrays.copyOf(cur.groups, cur.groups.length + missing.size());
                for (int i = 0; i < missing.size(); i++) grown[cur.groups.length + i] = missing.get(i);
                cur = new PoseLayout(grown);
            }
            // Layouts for a null model are not cached.
            if (model != null) LAYOUTS.put(model, cur);
            return cur;
        }
    }

    /** Table state: the players per seat, and a bit mask of the seats dealt in. */
    private UUID[] tableSeats = new UUID[0];
    /**
     * Bit s set means seat s + 1 was dealt in: 5 (binary 101) means seats 1 and 3.
     */
    private int tableDealt;

    public UUID[] tableSeats() { return tableSeats; }
    public int tableDealt() { return tableDealt; }

    public void setTable(UUID[] seats, int dealt, boolean send) {
        // Equal contents skip the update. The array is stored as given, not copied.
        if (Arrays.equals(seats, tableSeats) && dealt == tableDealt) return;
        tableSeats = seats;
        tableDealt = dealt;
        setChanged();
        if (send && level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Groups drawn at zero scale. */
    private Set<UUID> hiddenGroups = Set.of();

    public Object tableHideKey;
    public Set<UUID> tableHide = Set.of();

    /** The pose a blend eases from. */
    private Map<UUID, Map<BBModelParts.Channel, float[]>> blendFrom;

    /** Sets the hidden groups; a change forces a new sample. */
    public void hideGroups(Set<UUID> hide) {
        // Set equality decides. Clearing sampled makes the next getKeyframes resample instead of
        // reusing the cache.
        if (!hide.equals(hiddenGroups)) { hiddenGroups = hide; sampled = false; }
    }

    /** When the current blend started (System.nanoTime). */
    private long blendStart;

    private void publishPose() {
        PoseLayout layout = flatPose.layout;
        // The current layout is kept only for the same model and only when it already has a slot
        // for every sampled group.
        boolean fits = model == layoutModel && layout != PoseLayout.EMPTY;
        for (UUID g : keyframeCache.keySet()) if (layout.slot(g) < 0) { fits = false; break; }
        if (!fits) { layout = layoutFor(keyframeCache.keySet()); layoutModel = model; }
        int n = layout.size();
        // Reusable arrays, swapped with the published ones only when the data changed
        if (spareValues.length != n * FlatPose.STRIDE) {
            spareValues = new float[n * FlatPose.STRIDE];
            sparePresent = new boolean[n];
        }
        float[] v = spareValues;
        boolean[] p = sparePresent;
        // Starts from zero rotation and position, scale 1 and nothing present, so groups missing
        // from this sample publish a rest pose.
        Arrays.fill(p, false);
        Arrays.fill(v, 0f);
        for (int i = 0; i < n; i++) {
            int o = i * FlatPose.STRIDE;
            v[o + 6] = v[o + 7] = v[o + 8] = 1f; // scale identity
        }
        for (Map.Entry<UUID, Map<BBModelParts.Channel, float[]>> e : keyframeCache.entrySet()) {
            int s = layout.slot(e.getKey());
            // The slot is never -1, because layoutFor added every sampled group.
            p[s] = true;
            Map<BBModelParts.Channel, float[]> ch = e.getValue();
            if (ch == null) continue;
            int o = s * FlatPose.STRIDE;
            copy3(ch.get(BBModelParts.Channel.ROTATION), v, o);
            copy3(ch.get(BBModelParts.Channel.POSITION), v, o + 3);
            copy3(ch.get(BBModelParts.Channel.SCALE), v, o + 6);
        }

        // On table clients, hiddenGroups is replaced with TablePlay's answer on every publish.
        if (level != null && level.isClientSide() && meta != null && meta.table_play != null)
            hiddenGroups = TablePlay.hiddenFor(this);
        // Hidden groups are scaled to zero whatever the animation does
        for (UUID g : hiddenGroups) {
            int s = layout.slot(g);
            if (s >= 0) {
                p[s] = true;
                // A hidden group counts as present even without sampled data, so drawing code sees
                // its zero scale.
                v[s * FlatPose.STRIDE + 6] = v[s * FlatPose.STRIDE + 7] = v[s * FlatPose.STRIDE + 8] = 0f;
            }
        }

        // With nothing changed, the old arrays and version stay and readers can skip work.
        if (layout == flatPose.layout && Arrays.equals(v, flatPose.values)
                && Arrays.equals(p, flatPose.present)) return;
        // Swap: the old arrays become the next sample's scratch
        spareValues = flatPose.values;
        sparePresent = flatPose.present;
        flatPose.values = v;
        flatPose.present = p;
        flatPose.layout = layout;
        flatPose.version++;
        int h = 1;
        boolean any = false;
        // Example with slots 0 and 2 present: h = (31 + hash(g0)) × 31 + hash(g2).
        for (int i = 0; i < n; i++) if (p[i]) { h = h * 31 + layout.groups[i].hashCode(); any = true; }
        flatPose.partitionHash = !any ? 0 : h == 0 ? 1 : h;
    }

    /**
     * A null channel leaves the defaults in place.
     */
    private static void copy3(float[] src, float[] values, int o) {
        if (src != null) {
            values[o] = src[0]; values[o + 1] = src[1]; values[o + 2] = src[2];
        }
    }

    /** Eases from the pose the animation change interrupted, with k = t²(3-2t). */
    private void easeIn() {
        if (blendFrom == null) return;
        // t is elapsed seconds over the blend time. With blend 0.5 and 0.25 s elapsed, t = 0.5 and
        // k = 0.25 × 2 = 0.5; at t = 0.2, k = 0.104.
        float t = meta == null || meta.blend <= 0 ? 1f : ((System.nanoTime() - blendStart) / 1e9f) / meta.blend;
        // Once the blend time has passed, the snapshot is dropped and pureSample can report true
        // again.
        if (t >= 1f) { blendFrom = null; return; }
        float k = t * t * (3f - 2f * t);
        // Works over the union of groups: a group on only one side eases from or to rest, which is
        // 0, or 1 for scale.
        Set<UUID> groups = new HashSet<>(blendFrom.keySet());
        groups.addAll(keyframeCache.keySet());
        for (UUID g : groups) {
            Map<BBModelParts.Channel, float[]> from = blendFrom.get(g);
            Map<BBModelParts.Channel, float[]> to = keyframeCache.computeIfAbsent(g, x -> new EnumMap<>(BBModelParts.Channel.class));
            for (BBModelParts.Channel c : BBModelParts.Channel.values()) {
                float[] a = from == null ? null : from.get(c);
                float[] b = to.get(c);
                if (a == null && b == null) continue;
                float rest = c == BBModelParts.Channel.SCALE ? 1f : 0f;
                float[] r = b != null ? b : new float[3];
                for (int i = 0; i < 3; i++) {
                    float av = a == null ? rest : a[i], bv = b == null ? rest : b[i];
                    float d = bv - av;
                    // Only gaps of a full turn or more are wrapped: from 0 to 400, d becomes 40;
                    // from 10 to 370, d becomes 0. Smaller gaps, such as 0 to 270, are kept.
                    if (c == BBModelParts.Channel.ROTATION && java.lang.Math.abs(d) >= 360f) {
                        d = ((d + 180f) % 360f + 360f) % 360f - 180f; // take the short way round
                    }
                    // r is the pose's own array when one exists, so the blended value is written
                    // into the pooled pose in place.
                    r[i] = av + d * k;
                }
                to.put(c, r);
            }
        }
    }

    /** The player posed by this block, if any. */
    private @Nullable UUID actor;
    /**
     * The actor may drift 0.1 blocks before counting as gone. APPROACH_TICKS is the length of the
     * client walk.
     */
    private static final double LEAVE_STEP = 0.1;
    private static final int APPROACH_TICKS = 6;
    /** Where the actor is expected to stay while posed. */
    private double @Nullable [] actorSpot;

    public @Nullable UUID actor() { return actor; }

    /** Seconds into the current animation. */
    public double animationTime() { return timer; }

    /** A held animation has reached its end. */
    public boolean animationDone() { return animation != null && animation.length > 0 && holds(animation) && timer >= animation.length; }

    /**
     * Where the actor stands for an animation, in world space, or null when there is none —
     * turned with the block. Index 3 is the yaw to face.
     */
    public @Nullable double[] standFor(String clip) {
        // A stand is (x, z, toX, toZ) in model pixels. Example: (0, 8, 0, 16) at scale 1 with no
        // turn gives a spot 0.5 blocks towards +Z and yaw atan2(0, 0.5) = 0. The height is the
        // block's y.
        if (meta == null || meta.player_poses == null || meta.player_poses.stands == null || clip == null) return null;
        float[] s = meta.player_poses.stands.get(clip);
        if (s == null || s.length < 4) return null;
        float m = meta.scale > 0 ? meta.scale : 1f;
        float r = DecoFootprint.yaw(getBlockState(), subRotation);
        Vec3 at = DecoSeating.rotate(new Vec3(s[0] / 16.0 * m, 0, s[1] / 16.0 * m), r);
        Vec3 to = DecoSeating.rotate(new Vec3(s[2] / 16.0 * m, 0, s[3] / 16.0 * m), r);
        double dx = to.x - at.x, dz = to.z - at.z;
        return new double[]{worldPosition.getX() + 0.5 + at.x, worldPosition.getY(), worldPosition.getZ() + 0.5 + at.z,
                java.lang.Math.toDegrees(java.lang.Math.atan2(-dx, dz))};
    }

    /** Keeps the posed player at the stand spot while the pose is locked. Server side. */
    private void holdActor() {
        // Runs only on a server level, and only while an actor is set.
        if (actor == null || meta == null || meta.player_poses == null || level == null || !(level instanceof ServerLevel sl)) return;
        var pose = meta.player_poses;
        boolean set = pose.poses != null && pose.poses.containsKey(animationName);
        ServerPlayer p = sl.getPlayerByUUID(actor) instanceof ServerPlayer sp ? sp : null;
        // Poses with a leave animation are handled by leaveWhenGone.
        if (set && pose.leave != null) { leaveWhenGone(pose, p); return; }
        // No pose for the animation, or a sneaking player, releases the actor. An offline or
        // riding player keeps the actor but isn't held.
        if (!set || p == null || p.isShiftKeyDown() || p.isPassenger()) {
            // No pose for this animation, or the player sneaks: release the actor
            if (!set || p != null && p.isShiftKeyDown()) {
                actor = null;
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            }
            return;
        }
        // lock 0 never holds; a positive lock holds for that many seconds (lock 2 holds the first
        // 2 s); a negative lock always holds.
        if (pose.lock == 0 || (pose.lock > 0 && timer >= pose.lock)) return; // not locked, or the lock has run out
        double[] s = standFor(animationName);
        // Animations without their own stand use the first stand listed.
        if (s == null && pose.stands != null && !pose.stands.isEmpty())
            s = standFor(pose.stands.keySet().iterator().next());
        if (s == null) return;
        double dx = p.getX() - s[0], dz = p.getZ() - s[2];
        double off = dx * dx + dz * dz;
        // Only pull back a player who is near
        if (off < 16 && off > 4e-4) {
            p.teleportTo(sl, s[0], p.getY(), s[2], Set.of(Relative.Y_ROT, Relative.X_ROT), 0f, 0f, false);
            p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
        }
    }

    /** Ticks spent walking to the spot, or -1 when not walking. */
    private int approachTicks = -1;

    /** The actor whose approach this client has started. */
    private @Nullable UUID approached;

    private int approachTick;

    /** Whether the player can't be placed at the stand spot right now. */
    public boolean standBlocked(Player by) {
        // Checked only for poses with a leave animation. When the current animation is already
        // posed, nothing blocks; otherwise it tests the first stand's room and requires the player
        // within 0.6 blocks of the block's height.
        if (meta == null || meta.player_poses == null || meta.player_poses.leave == null || level == null
                || meta.player_poses.stands == null || meta.player_poses.stands.isEmpty()) return false;
        if (meta.player_poses.poses != null && meta.player_poses.poses.containsKey(animationName)) return false;
        double[] s = standFor(meta.player_poses.stands.keySet().iterator().next());
        return s == null || !standFree(level, s, worldPosition.getY()) || java.lang.Math.abs(by.getY() - worldPosition.getY()) > 0.6;
    }

    /** Whether the stand spot has room for a player at height y. */
    private static boolean standFree(Level level, double[] s, double y) {
        // Same feet and head test as standAtKeys, at a chosen height.
        for (double dy : new double[]{0.1, 1})
            if (level.getBlockState(BlockPos.containing(s[0], y + dy, s[2])).isCollisionShapeFullBlock(level, BlockPos.containing(s[0], y + dy, s[2]))) return false;
        return true;
    }

    /** Walks the local player to the stand spot over a few ticks. Client side. */
    private void approachStand() {
        // Client side only, and only for leave poses.
        if (level == null || !level.isClientSide()) return;
        if (actor == null || meta == null || meta.player_poses == null || meta.player_poses.leave == null) { approached = null; return; }
        // A new actor restarts the walk; approachTick -1 means the walk for this actor is finished
        // or was abandoned.
        if (actor.equals(approached)) { if (approachTick < 0) return; }
        else { approached = actor; approachTick = 0; }
        Player p = level.getPlayerByUUID(actor);
        double[] s = standFor(animationName);
        // Only the local player walks. A missing player, a rider, no stand spot or no room ends
        // the walk.
        if (p == null || !p.isLocalPlayer() || p.isPassenger() || s == null || !standFree(level, s, p.getY())) { approachTick = -1; return; }
        double dx = s[0] - p.getX(), dz = s[2] - p.getZ();
        double dist = java.lang.Math.sqrt(dx * dx + dz * dz);
        if (dist > 4) { approachTick = -1; return; } // too far away to walk
        int left = APPROACH_TICKS - approachTick++;
        // Steps split the remaining distance by the ticks left, so the steps come out even: 1.2
        // blocks over 6 ticks moves 0.2 per tick, and the last one lands exactly.
        double step = left <= 1 ? dist : dist / left; // the last step lands on the spot
        if (dist > 1e-4) {
            p.setPos(p.getX() + dx / dist * step, p.getY(), p.getZ() + dz / dist * step);
            p.setDeltaMovement(0, p.getDeltaMovement().y, 0);
        }
        if (left <= 1) approachTick = -1;
    }

    /**
     * Ends the pose when the actor leaves the spot, sneaks, rides or is gone: the actor is
     * released and the entry's leave animation plays.
     */
    private void leaveWhenGone(JsonContainer.PlayerPoses pose, @Nullable ServerPlayer p) {
        // actorSpot is recorded on the first tick the player is present. While the server-side
        // approachTicks is counting, the player has up to 18 ticks to come within 0.1 blocks;
        // after that the spot follows wherever they stopped.
        boolean gone = p == null || p.isShiftKeyDown() || p.isPassenger();
        if (!gone && actorSpot == null) actorSpot = new double[]{p.getX(), p.getY(), p.getZ()};
        if (!gone) {
            double dx = p.getX() - actorSpot[0], dz = p.getZ() - actorSpot[2];
            boolean atSpot = dx * dx + dz * dz <= LEAVE_STEP * LEAVE_STEP;
            if (approachTicks >= 0) { // still walking to the spot
                if (atSpot) approachTicks = -1;
                else if (++approachTicks > APPROACH_TICKS * 3) { // the walk stopped short: track the player from here
                    actorSpot = new double[]{p.getX(), p.getY(), p.getZ()};
                    approachTicks = -1;
                }
                return;
            }
            // Gone means more than 0.1 blocks off horizontally or more than 0.5 vertically.
            gone = !atSpot || java.lang.Math.abs(p.getY() - actorSpot[1]) > 0.5;
        }
        if (!gone) return;
        // The actor is cleared before the leave animation, so holdActor stops handling this pose.
        actor = null;
        actorSpot = null;
        setAnimationName(pose.leave);
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** A hand's position for an animation at a time, in world space, or null when it has none. */
    public @Nullable Vec3 handFor(String clip, boolean back, double t) {
        if (meta == null || meta.player_poses == null || clip == null) return null;
        // The y coordinate is used unturned; only x and z are rotated with the block.
        var track = back ? meta.player_poses.back_hand : meta.player_poses.front_hand;
        float[] h = handPoint(track != null ? track.get(clip) : null, t);
        if (h == null) return null;
        float m = meta.scale > 0 ? meta.scale : 1f;
        float r = DecoFootprint.yaw(getBlockState(), subRotation);
        Vec3 at = DecoSeating.rotate(new Vec3(h[0] / 16.0 * m, 0, h[2] / 16.0 * m), r);
        return new Vec3(worldPosition.getX() + 0.5 + at.x, worldPosition.getY() + h[1] / 16.0 * m, worldPosition.getZ() + 0.5 + at.z);
    }

    /**
     * A point on a hand track: a single point (or an array not made of 4-float keys) is returned
     * as is; keys of (time, x, y, z) are interpolated linearly, clamped before the first key.
     */
    static float @Nullable [] handPoint(float @Nullable [] track, double t) {
        // Example: for [0, 0,0,0, 1, 16,8,0] at t = 0.5, f = 0.5 gives (8, 4, 0); t ≤ 0 gives the
        // first point; t > 1 gives null.
        if (track == null || track.length < 3) return null;
        // A length of 3, or one not divisible by 4, is returned as the same array.
        if (track.length == 3 || track.length % 4 != 0) return track;
        if (t <= track[0]) return new float[]{track[1], track[2], track[3]};
        for (int i = 4; i < track.length; i += 4) if (t <= track[i]) {
            float span = track[i] - track[i - 4];
            // Two keys at the same time give f = 1, so the later key's point is used.
            float f = span > 0 ? (float) ((t - track[i - 4]) / span) : 1f;
            return new float[]{track[i - 3] + (track[i + 1] - track[i - 3]) * f,
                    track[i - 2] + (track[i + 2] - track[i - 2]) * f,
                    track[i - 1] + (track[i + 3] - track[i - 1]) * f};
        }
        return null; // past the track's last key
    }

    /** Makes the player the actor and moves them to the stand spot of the current animation. */
    public void act(Player by) {
        // Server only. The actor is set even when there is no stand spot or no room.
        if (meta == null || meta.player_poses == null || level == null || level.isClientSide()) return;
        actor = by.getUUID();
        double[] s = standFor(animationName);
        if (s != null && by instanceof ServerPlayer p && level instanceof ServerLevel sl && !p.isPassenger()) {
            boolean free = standFree(sl, s, p.getY());
            if (meta.player_poses.leave != null) {
                // The client walks the player there; the server tracks the spot
                actorSpot = free ? new double[]{s[0], p.getY(), s[2]} : new double[]{p.getX(), p.getY(), p.getZ()};
                approachTicks = free ? 0 : -1;
            } else if (free) {
                // Without a leave pose the player is teleported straight to the spot, facing the
                // stand's yaw with pitch 20.
                p.teleportTo(sl, s[0], p.getY(), s[2], Set.of(), (float) s[3], 20f, false);
            }
        }
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /** Groups any animation of a model moves, per model. */
    private static final Map<BBModel, UUID[]> ANIMATED_GROUPS = new WeakHashMap<>();

    /**
     * The union of groups with keyframes in any of the model's animations, computed once per
     * model. The cached array is shared by every caller.
     */
    private UUID[] animatedGroups() {
        if (model == null || model.animations == null) return new UUID[0];
        synchronized (ANIMATED_GROUPS) {
            UUID[] cached = ANIMATED_GROUPS.get(model);
            if (cached != null) return cached;
            Set<UUID> g = new HashSet<>();
            for (BBModelParts.Animation a : model.animations)
                if (a != null && a.animators != null)
                    for (Map.Entry<UUID, BBModelParts.Animator> e : a.animators.entrySet())
                        if (e.getValue() != null && e.getValue().keyframes != null
                                && !e.getValue().keyframes.isEmpty()) g.add(e.getKey());
            UUID[] arr = g.toArray(new UUID[0]);
            ANIMATED_GROUPS.put(model, arr);
            return arr;
        }
    }

    /** Channel order for the sampler's loops (values() allocates). */
    private static final BBModelParts.Channel[] CHANNELS = BBModelParts.Channel.values();

    /**
     * Pooled maps and arrays for the sampler: the returned sample references these instances,
     * so the next sample overwrites the last one.
     */
    private final Map<UUID, EnumMap<BBModelParts.Channel, float[]>> channelPool = new HashMap<>();

    /**
     * Per group, one float[3] per channel, indexed by the channel's ordinal.
     */
    private final Map<UUID, float[][]> arrayPool = new HashMap<>();

    /**
     * Only ever a template that is copied; the array itself is never put in a pose.
     */
    private static final float[] ZERO3 = new float[3];

    /** The rotation array of a group in the current pose, created at zero when missing. */
    private final Function<UUID, float[]> poseRotation = g -> {
        // Gives the instrument a rotation array in the live pose, creating the group map and a
        // zero rotation when missing.
        Map<BBModelParts.Channel, float[]> ch = keyframeCache.get(g);
        if (ch == null) { ch = pooledChannels(g); keyframeCache.put(g, ch); }
        float[] r = ch.get(BBModelParts.Channel.ROTATION);
        if (r == null) { r = pooledArray(g, BBModelParts.Channel.ROTATION, ZERO3); ch.put(BBModelParts.Channel.ROTATION, r); }
        return r;
    };

    /** For a mini-block on a display slot: the holder and the slot. */
    private @Nullable AnimatedTileEntity displayParent;
    /**
     * The slot this child sits on in displayParent; both are null for a placed block.
     */
    private @Nullable String displaySlot;

    /**
     * Clearing the reused map empties any earlier pose that still refers to it.
     */
    private Map<BBModelParts.Channel, float[]> pooledChannels(UUID g) {
        EnumMap<BBModelParts.Channel, float[]> m = channelPool.get(g);
        if (m == null) { m = new EnumMap<>(BBModelParts.Channel.class); channelPool.put(g, m); }
        else m.clear();
        return m;
    }

    /**
     * A null template leaves the old values for the caller to overwrite.
     */
    private float[] pooledArray(UUID g, BBModelParts.Channel c, float @Nullable [] template) {
        float[][] slots = arrayPool.get(g);
        if (slots == null) { slots = new float[CHANNELS.length][]; arrayPool.put(g, slots); }
        float[] arr = slots[c.ordinal()];
        if (arr == null) { arr = new float[3]; slots[c.ordinal()] = arr; }
        if (template != null) {
            arr[0] = template[0]; arr[1] = template[1]; arr[2] = template[2];
        }
        return arr;
    }

    /**
     * Sample the active animation's keyframes at the timer.
     * @return per group, per channel: [x, y, z]
     */
    private Map<UUID, Map<BBModelParts.Channel, float[]>> sampleCurrent() {
        // Clearing drops the map entries, but the pooled maps and arrays keep their identity and
        // are refilled below.
        keyframeCache.clear();
        if (animation == null) return keyframeCache;
        // A zero-length animation without animators yields an empty pose; with animators it is
        // sampled at time 0.
        if (animation.length == 0) {
            if (animation.animators == null || animation.animators.isEmpty()) return keyframeCache;
            this.timer = 0D;
        }

        // Build or update the keyframe cache if needed
        buildSortedKeyframeCache();

        // Held animations clamp at their end, others wrap
        final double timeVal = animation.length <= 0 ? 0 : holds(animation) ? java.lang.Math.min(this.timer, animation.length) : this.timer % animation.length;

        // Samples at the cursor: held animations clamp at their length, others wrap modulo it.
        for (Map.Entry<UUID, Map<BBModelParts.Channel, List<BBModelParts.Keyframe>>> entry : sortedKeyframeCache.entrySet()) {
            UUID uuid = entry.getKey();
            Map<BBModelParts.Channel, List<BBModelParts.Keyframe>> channelMap = entry.getValue();

            // Get or create the result map once per UUID
            Map<BBModelParts.Channel, float[]> result = keyframeCache.get(uuid);
            if (result == null) { result = pooledChannels(uuid); keyframeCache.put(uuid, result); }

            // Process each channel
            for (BBModelParts.Channel channel : CHANNELS) {
                List<BBModelParts.Keyframe> keyframes = channelMap.get(channel);
                
                if (keyframes != null && !keyframes.isEmpty()) {
                    // Find keyframes before/after the current time using binary search
                    BBModelParts.Keyframe kf1 = findKeyframe(keyframes, timeVal, true);
                    BBModelParts.Keyframe kf2 = findKeyframe(keyframes, timeVal, false);

                    if (kf1 != null && kf2 != null) {
                        BBModelParts.DataPoint p1 = BBModelParts.leaving(kf1);
                        BBModelParts.DataPoint p2 = BBModelParts.arriving(kf2);
                        
                        if (kf1 == kf2) {
                            float[] vals = pooledArray(uuid, channel, null);
                            result.put(channel, vals);
                            vals[0] = p1.x; vals[1] = p1.y; vals[2] = p1.z;
                        } else {
                            // Interpolate based on time
                            float t = ((float) timeVal - kf1.time) / (kf2.time - kf1.time);
                            float[] vals = pooledArray(uuid, channel, null);
                            result.put(channel, vals);
                            vals[0] = lerp(p1.x, p2.x, t);
                            vals[1] = lerp(p1.y, p2.y, t);
                            vals[2] = lerp(p1.z, p2.z, t);
                        }
                    } else {
                        // Only one side found, use what's available
                        BBModelParts.Keyframe kf = kf1 != null ? kf1 : kf2;
                        if (kf != null) {
                            BBModelParts.DataPoint p = kf1 == null ? BBModelParts.arriving(kf) : BBModelParts.leaving(kf);
                            float[] vals = pooledArray(uuid, channel, null);
                            result.put(channel, vals);
                            vals[0] = p.x; vals[1] = p.y; vals[2] = p.z;
                        } else if (channel == BBModelParts.Channel.ROTATION) {
                            tempRotation[0] = 0f; tempRotation[1] = 0f; tempRotation[2] = 0f;
                            result.put(channel, pooledArray(uuid, channel, tempRotation));
                        } else if (channel == BBModelParts.Channel.POSITION) {
                            tempPosition[0] = 0f; tempPosition[1] = 0f; tempPosition[2] = 0f;
                            result.put(channel, pooledArray(uuid, channel, tempPosition));
                        } else if (channel == BBModelParts.Channel.SCALE) {
                            tempScale[0] = 1f; tempScale[1] = 1f; tempScale[2] = 1f;
                            result.put(channel, pooledArray(uuid, channel, tempScale));
                        }
                    }
                } else {
                    // Default values for missing channels, copied into pooled arrays
                    if (channel == BBModelParts.Channel.ROTATION) {
                        tempRotation[0] = 0f; tempRotation[1] = 0f; tempRotation[2] = 0f;
                        result.put(channel, pooledArray(uuid, channel, tempRotation));
                    } else if (channel == BBModelParts.Channel.POSITION) {
                        tempPosition[0] = 0f; tempPosition[1] = 0f; tempPosition[2] = 0f;
                        result.put(channel, pooledArray(uuid, channel, tempPosition));
                    } else if (channel == BBModelParts.Channel.SCALE) {
                        tempScale[0] = 1f; tempScale[1] = 1f; tempScale[2] = 1f;
                        result.put(channel, pooledArray(uuid, channel, tempScale));
                    }
                }
            }
        }

        return keyframeCache;
    }

    /** Helper method for linear interpolation */
    private float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    public boolean hasDisplaySlots() {
        return model != null && model.displaySlots != null && !model.displaySlots.isEmpty();
    }

    /** The model's slot names, in the model's order. */
    public List<String> getDisplaySlotNames() {
        // A new list each call, in the model's slot order.
        if (model == null || model.displaySlots == null) return Collections.emptyList();
        return new ArrayList<>(model.displaySlots.keySet());
    }

    public Map<String, ItemStack> getDisplayItems() {
        // The live map is returned, not a copy.
        return displayItems;
    }

    public ItemStack getDisplayItem(String slot) {
        return displayItems.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Puts an item into a slot with its y-rotation (deg); an empty stack clears the slot. */
    public void setDisplayItem(String slot, ItemStack stack, float yRot) {
        // The child state is dropped even when the same item goes back in, so a mini-block
        // restarts from its default state. The server also refreshes light, since items can emit
        // it.
        displayStates.remove(slot);
        if (stack.isEmpty()) { displayItems.remove(slot); displayRotations.remove(slot); }
        else { displayItems.put(slot, stack); displayRotations.put(slot, yRot); }
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            // Display items may emit light
            DecoAnimatedBlock.refreshDisplayLight(level, worldPosition);
        }
    }

    /** Takes the item out of a slot; empty when there was none. */
    public ItemStack removeDisplayItem(String slot) {
        // The child state and rotation go even when the slot was empty, but only a real removal
        // saves and syncs.
        ItemStack removed = displayItems.remove(slot);
        displayStates.remove(slot);
        displayRotations.remove(slot);
        if (removed != null) {
            setChanged();
            if (level != null && !level.isClientSide()) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
                DecoAnimatedBlock.refreshDisplayLight(level, worldPosition); // see setDisplayItem
            }
            return removed;
        }
        return ItemStack.EMPTY;
    }

    /** Per-slot y-rotation (deg). */
    public Map<String, Float> getDisplayRotations() {
        return displayRotations;
    }

    /** The slot closest to the player's line of sight, among empty or filled ones as asked. */
    public @Nullable String aimedDisplaySlot(Player player, boolean emptyOnly) {
        return aimedDisplaySlot(player.getEyePosition(), player.getViewVector(1), emptyOnly);
    }

    /**
     * A slot must be empty when placing and filled when taking. Seat slots are skipped for placing
     * and stack slots always. The score is tan² of the angle: 0.2 off at 2 blocks ahead gives
     * 0.01.
     */
    public @Nullable String aimedDisplaySlot(Vec3 eye, Vec3 view, boolean emptyOnly) {
        if (!hasDisplaySlots()) return null;
        Vec3 look = view.normalize();
        String best = null;
        double bestAngle = Double.MAX_VALUE;
        for (String slot : model.displaySlots.keySet()) {
            boolean filled = displayItems.containsKey(slot) && !displayItems.get(slot).isEmpty();
            if (emptyOnly == filled) continue;
            if (emptyOnly && slot.startsWith("display_seat_")) continue;
            if (slot.startsWith("display_stack_")) continue;
            Vec3 at = displaySlotPosition(slot);
            if (at == null) continue;
            Vec3 rel = at.subtract(eye);
            double along = rel.dot(look);
            if (along <= 0) continue; // behind the eye
            double off = rel.subtract(look.scale(along)).lengthSqr();
            double angle = off / (along * along); // tan² of the angle, no sqrt
            if (angle < bestAngle) { bestAngle = angle; best = slot; }
        }
        return best;
    }

    /** Per-slot state of the mini-blocks on display slots. */
    private final Map<String, AnimatedTileEntity> displayStates = new HashMap<>();

    /** The mini-block state for a slot's item, created on demand; null when the item is not an animated block. */
    public @Nullable AnimatedTileEntity displayState(String slot) {
        // Any item that isn't an animated block removes the slot's child and returns null. The
        // child is rebuilt when the item's block changes, at the holder's position with the
        // block's default state.
        ItemStack stack = displayItems.get(slot);
        Block block = stack != null && !stack.isEmpty() ? Block.byItem(stack.getItem()) : null;
        if (!(block instanceof DecoAnimatedBlock)) {
            displayStates.remove(slot);
            return null;
        }
        AnimatedTileEntity s = displayStates.get(slot);
        if (s == null || s.getBlockState().getBlock() != block) {
            s = new AnimatedTileEntity(worldPosition, block.defaultBlockState());
            s.displayParent = this;
            s.displaySlot = slot;
            if (level != null) s.setLevel(level);
            displayStates.put(slot, s);
        }
        return s;
    }

    @Override
    public void setLevel(Level level) {
        // Children share the holder's level, so their level checks work.
        super.setLevel(level);
        for (AnimatedTileEntity s : displayStates.values()) s.setLevel(level);
    }

    /** The model's origin in world space: its display slot for a mini-block, otherwise the block's bottom centre. */
    public Vec3 modelOrigin() {
        // A child sits at its parent's slot position; a placed block at its bottom centre, raised
        // by the lift offset and the block's rest offset.
        if (displayParent != null && displaySlot != null) {
            Vec3 spot = displayParent.displaySlotPosition(displaySlot);
            if (spot != null) return spot;
        }
        return new Vec3(worldPosition.getX() + 0.5,
                worldPosition.getY() + DecoLift.offset(getBlockState()).y
                        + (getBlockState().getBlock() instanceof DecoAnimatedBlock rests ? rests.restOffset(level, worldPosition) : 0.0),
                worldPosition.getZ() + 0.5);
    }

    public float modelYaw() {
        // A child takes its parent's model yaw plus the slot's own rotation.
        if (displayParent != null && displaySlot != null) return displayParent.displayItemYaw(displaySlot);
        return DecoFootprint.yaw(getBlockState(), getSubRotation());
    }

    public float modelScale() {
        // Scales multiply up the chain: 0.5 on a parent of 2 gives 1.
        float own = meta != null && meta.scale > 0 ? meta.scale : 1f;
        return displayParent != null ? own * displayParent.modelScale() : own;
    }

    /** A model-space point (in model pixels) in world space. */
    public Vec3 modelPoint(double px, double py, double pz) {
        // Example at scale 1 and yaw 0: (8, 0, 0) lies 0.5 blocks from the origin.
        double s = modelScale() / 16.0;
        return modelOrigin().add(DecoSeating.rotate(new Vec3(px * s, py * s, pz * s), modelYaw()));
    }

    public @Nullable Vec3 displaySlotPosition(String slot) {
        // Null when the model has no such slot or the slot has no position.
        if (model == null || model.displaySlots == null) return null;
        BBModelParts.Locator loc = model.displaySlots.get(slot);
        if (loc == null || loc.position == null) return null;
        return modelPoint(loc.position.x, loc.position.y, loc.position.z);
    }

    public float displayItemYaw(String slot) {
        return modelYaw() + displayRotations.getOrDefault(slot, 0f);
    }

    /** An entry's first hit box, turned by yaw and moved to a display spot; empty without one. */
    public static VoxelShape displayShape(JsonContainer.Entry entry, BBModel model, Vec3 spot, float yaw) {
        // The yaw is brought into [0, 360), so -90 becomes 270. The shape is in block coordinates
        // centred at 0.5, so it is moved by the spot minus 0.5 horizontally.
        VoxelShape[] shapes = DecocraftBlock.parseHitBox(entry, model);
        if (shapes == null || shapes.length == 0 || shapes[0].isEmpty()) return Shapes.empty();
        float turn = (yaw % 360f + 360f) % 360f;
        return DecoFootprint.rotated(shapes[0], turn).move(spot.x - 0.5, spot.y, spot.z - 0.5);
    }

    /** The filled slot whose item's shape the player's view ray hits first. */
    public @Nullable String pointedDisplaySlot(Player player) {
        // Only items listed in the entry tables count. Each shape is already in world space, so
        // clip uses BlockPos.ZERO, and a miss scores the maximum and is never chosen.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1).scale(player.blockInteractionRange()));
        String best = null;
        double nearest = Double.MAX_VALUE;
        for (Map.Entry<String, ItemStack> e : displayItems.entrySet()) {
            String id = BuiltInRegistries.ITEM.getKey(e.getValue().getItem()).getPath();
            JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(id);
            BBModel itemModel = ModuleBlocks.MAT_TO_BB_MODEL.get(id);
            Vec3 spot = displaySlotPosition(e.getKey());
            if (entry == null || itemModel == null || spot == null) continue;
            BlockHitResult hit = displayShape(entry, itemModel, spot, displayItemYaw(e.getKey())).clip(eye, end, BlockPos.ZERO);
            double d = hit != null ? hit.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
            if (d < nearest) { nearest = d; best = e.getKey(); }
        }
        return best;
    }

    /** The brightest light any display item emits. */
    public int displayLight() {
        // A child's current state decides the emission, so a lit state counts; without a child the
        // block's default state is used.
        int light = 0;
        for (Map.Entry<String, ItemStack> e : displayItems.entrySet()) {
            JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(BuiltInRegistries.ITEM.getKey(e.getValue().getItem()).getPath());
            if (entry == null || entry.lighting <= 0) continue;
            AnimatedTileEntity s = displayStates.get(e.getKey());
            BlockState state = s != null ? s.getBlockState() : Block.byItem(e.getValue().getItem()).defaultBlockState();
            light = Math.max(light, DecoLight.emission(entry, state));
        }
        return light;
    }

    public void cycleAnimation() {
        // Uses the entry's on_use action; without a script nothing happens.
        if (meta != null && meta.script != null) cycleAnimation(meta.script.on_use);
    }

    /** Follows the action's transition out of the current animation, or its first one when none matches. */
    public void cycleAnimation(JsonContainer.Action action) {
        // Unlike fire(), it falls back to the first transition when none matches.
        if (action == null || action.animations == null) return;
        String current = getAnimationName();
        if (current == null) current = meta != null ? meta.default_animation : null;
        String from = current;
        Optional<JsonContainer.Animation> next = action.animations.stream()
                .filter(a -> fromMatches(a.from, from))
                .findFirst();
        if (!next.isPresent()) next = action.animations.stream().findFirst();
        lastMessage = null;
        // A waiting transition does nothing until the current animation has finished
        if (next.isPresent() && next.get().wait && animation != null && animation.length > 0
                && timer < animation.length) return;
        if (next.isPresent()) {
            String to = next.get().to;
            lastMessage = next.get().message;
            playTransitionSound(action, from, to);
            // The server switches and syncs. A client applies only non-random targets locally, so
            // its result can't disagree with the server's random pick.
            if (level != null && !level.isClientSide()) {
                setAnimationName(to, from);
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            } else if (to == null || to.indexOf('|') < 0) {
                // Random choices are left to the server
                setAnimationName(to, from);
            }
        }
    }

    /** No loop mode, or "loop", wraps. */
    private static boolean loops(BBModelParts.Animation a) {
        // Any other loop mode, such as hold, doesn't count as looping.
        return a.loop == null || "loop".equalsIgnoreCase(a.loop);
    }

    /**
     * After a load: a finished non-looping animation stays at its end; an unfinished one takes
     * the end script's plain transition, or is put at its end when there is none.
     */
    private void restore() {
        // Looping animations need no restore.
        if (animation == null || animation.length <= 0 || loops(animation)) return;
        if (restoredDone) {
            timer = animation.length;
        } else if (level != null && !level.isClientSide()) {
            String from = animationName;
            // Only a single target without random choice or repeat
            String target = null;
            if (meta != null && meta.script != null && meta.script.animation_end != null && meta.script.animation_end.animations != null)
                for (JsonContainer.Animation t : meta.script.animation_end.animations)
                    if (fromMatches(t.from, from) && t.to != null && t.to.indexOf('|') < 0 && (t.repeat == null || t.repeat.length == 0)) {
                        target = t.to;
                        break;
                    }
            // With loading set, restoring doesn't rerun the start script or report a table round
            // change.
            loading = true; // no start script on restore
            try {
                if (target != null) setAnimationName(target, from);
                else timer = animation.length;
            } finally { loading = false; }
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** "hold" stops at the last frame. */
    private static boolean holds(BBModelParts.Animation a) {
        // Null-safe: a null animation never holds.
        return a != null && "hold".equalsIgnoreCase(a.loop);
    }

    /**
     * The current animation has run its course: run the "when it's done" act.
     * Gives the script's items and follows its first matching transition.
     */
    private void onAnimationEnd() {
        // Items are given on every end the script reaches, including passes that only repeat.
        // giveItems itself acts only on a server level.
        if (meta == null || meta.script == null || meta.script.animation_end == null) return;
        String current = getAnimationName();
        if (current == null) current = meta.default_animation;
        String from = current;
        giveItems(meta.script.animation_end, from);
        if (meta.script.animation_end.animations != null) {
            Optional<JsonContainer.Animation> next = meta.script.animation_end.animations.stream()
                    .filter(a -> fromMatches(a.from, from))
                    .findFirst();
            if (next.isPresent()) {
                JsonContainer.Animation t = next.get();
                // Repeats and random choices are decided by the server only
                boolean branches = t.to != null && t.to.indexOf('|') >= 0;
                // Clients stop at repeats and random branches and leave them to the server.
                if ((t.repeat != null && t.repeat.length > 0 || branches) && (level == null || level.isClientSide())) return;
                if (t.repeat != null && t.repeat.length > 0) {
                    // The count is drawn on the first end. repeat [2, 4] draws 2, 3 or 4; a draw
                    // of 3 repeats after the first two passes and moves on after the third.
                    if (loopsLeft < 0) { // draw how many times the animation repeats
                        int lo = java.lang.Math.max(1, t.repeat[0]);
                        int hi = t.repeat.length > 1 ? java.lang.Math.max(lo, t.repeat[1]) : lo;
                        loopsLeft = lo + new Random().nextInt(hi - lo + 1);
                    }
                    // A repeat plays the same-animation sounds, which transitionSound limits to
                    // loop entries.
                    if (--loopsLeft > 0) { playTransitionSound(meta.script.animation_end, from, from); return; } // repeat again
                    loopsLeft = -1;
                }
                String to = t.to;
                playTransitionSound(meta.script.animation_end, from, to);
                if (level != null && !level.isClientSide()) {
                    setAnimationName(to, from);
                    setChanged();
                    level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
                } else {
                    setAnimationName(to, from);
                }
                return;
            }
        }
        // No matching transition: only the same-animation sounds play.
        playTransitionSound(meta.script.animation_end, from, from);
    }

    /**
     * A new animation has just been triggered: run the "when it begins" act.
     * Gives the script's items and follows its first matching transition (triggers the next animation).
     */
    private void onAnimationStart(String from, String to) {
        // A load is not a start
        if (loading || meta == null || meta.script == null || meta.script.animation_start == null) return;
        // A null from is read as the entry's default. The sound uses from and to, items are
        // matched against the new animation's name, and the transition is chosen by from.
        if (from == null) from = meta.default_animation;
        String f = from;
        playTransitionSound(meta.script.animation_start, f, to);
        giveItems(meta.script.animation_start, to);
        if (meta.script.animation_start.animations == null) return;
        Optional<JsonContainer.Animation> next = meta.script.animation_start.animations.stream()
                .filter(a -> fromMatches(a.from, f))
                .findFirst();
        if (next.isPresent()) {
            String nextAnim = next.get().to;
            if (level != null && !level.isClientSide()) {
                setAnimationName(nextAnim, f);
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            } else {
                // Clients switch through the one-argument form.
                setAnimationName(nextAnim);
            }
        }
    }

    /**
     * Grants an action's items: each entry matching the animation rolls its chance, then a stack
     * goes to the dealt table seats listed in its spots, or to the winner — what doesn't fit is
     * dropped in front of the block, towards the winner.
     */
    private void giveItems(JsonContainer.Action action, String from) {
        // Server only. give.from is matched against the "|" alternatives; give.chance below 1
        // rolls once per entry.
        if (action == null || action.give == null || !(level instanceof ServerLevel server)) return;
        RandomSource rng = server.getRandom();
        for (JsonContainer.Give give : action.give) {
            if (give == null || give.item == null) continue;
            if (give.from != null && !"any".equals(give.from) && !Arrays.asList(give.from.split("[|]")).contains(from)) continue;
            if (give.chance < 1f && rng.nextFloat() >= give.chance) continue;
            // Each listed seat that was dealt in gets its own roll
            if (give.spots != null && meta != null && meta.table_play != null) {
                UUID[] seats = tableSeats();
                for (int spot : give.spots) {
                    int s = spot - 1;
                    // Seat s is bit s of an int mask, so only spots 1 to 31 are used. Each dealt,
                    // online seat rolls its own prize.
                    if (s < 0 || s >= 31 || s >= seats.length || seats[s] == null) continue;
                    if ((tableDealt & (1 << s)) == 0) continue;
                    Player seated = server.getPlayerByUUID(seats[s]);
                    ItemStack prize = prize(give, rng);
                    if (seated == null || prize.isEmpty()) continue;
                    deliver(server, seated, prize, rng);
                }
                continue;
            }
            ItemStack stack = prize(give, rng);
            if (stack.isEmpty()) continue;
            Player to = winner(server);
            if (to != null) {
                int before = stack.getCount();
                // add() shrinks the stack by what fit, so the count shows what went in.
                to.getInventory().add(stack); // what does not fit stays in the stack
                if (stack.getCount() < before) {
                    server.playSound(null, to.getX(), to.getY(), to.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2f,
                            ((rng.nextFloat() - rng.nextFloat()) * 0.7f + 1f) * 2f);
                    to.containerMenu.broadcastChanges();
                }
            }
            if (!stack.isEmpty()) {
                // Dropped a little towards the winner
                Vec3 at = Vec3.atBottomCenterOf(worldPosition).add(0, 0.2, 0);
                if (to != null) {
                    double dx = to.getX() - at.x, dz = to.getZ() - at.z;
                    double len = java.lang.Math.sqrt(dx * dx + dz * dz);
                    if (len > 1e-3) {
                        double along = java.lang.Math.min(0.9, len);
                        at = at.add(dx / len * along, 0, dz / len * along);
                    }
                }
                ItemEntity e = new ItemEntity(server, at.x, at.y, at.z, stack, 0, 0.1, 0);
                e.setNoPickUpDelay();
                server.addFreshEntity(e);
            }
        }
    }

    /** Rolls one entry's prize: an item picked from the "item|item|..." list and a count; empty when no item exists. */
    private static ItemStack prize(JsonContainer.Give give, RandomSource rng) {
        // Unknown names in the list are skipped. The count range is inclusive: count [2, 5] gives
        // 2 to 5, and no count gives 1.
        List<Item> pick = new ArrayList<>();
        for (String opt : give.item.split("\\|")) {
            Item it = prizeItem(opt.trim());
            if (it != null) pick.add(it);
        }
        if (pick.isEmpty()) return ItemStack.EMPTY;
        int lo = give.count != null && give.count.length > 0 ? java.lang.Math.max(1, give.count[0]) : 1;
        int hi = give.count != null && give.count.length > 1 ? java.lang.Math.max(lo, give.count[1]) : lo;
        return new ItemStack(pick.get(rng.nextInt(pick.size())), lo + rng.nextInt(hi - lo + 1));
    }

    /** Into the player's inventory; what does not fit is dropped at them. */
    private static void deliver(ServerLevel server, Player to, ItemStack stack, RandomSource rng) {
        int before = stack.getCount();
        to.getInventory().add(stack);
        if (stack.getCount() < before) {
            server.playSound(null, to.getX(), to.getY(), to.getZ(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.2f,
                    ((rng.nextFloat() - rng.nextFloat()) * 0.7f + 1f) * 2f);
            to.containerMenu.broadcastChanges();
        }
        if (!stack.isEmpty()) {
            ItemEntity e = new ItemEntity(server, to.getX(), to.getY() + 0.5, to.getZ(), stack, 0, 0.1, 0);
            e.setNoPickUpDelay();
            server.addFreshEntity(e);
        }
    }

    /** Who gets a prize: the last player or the actor when near, otherwise the nearest player. */
    private @Nullable Player winner(ServerLevel server) {
        // The last user is tried first, then the actor, each within 16 blocks (256 squared);
        // otherwise the nearest player within 8 blocks, or null.
        Vec3 here = Vec3.atCenterOf(worldPosition);
        for (UUID id : new UUID[]{lastPlayer, actor}) {
            if (id == null) continue;
            Player p = server.getPlayerByUUID(id);
            if (p != null && p.isAlive() && p.distanceToSqr(here) < 256) return p;
        }
        return server.getNearestPlayer(here.x, here.y, here.z, 8, false);
    }

    /** The player who used the block last. */
    private @Nullable UUID lastPlayer;

    public void played(Player by) {
        lastPlayer = by.getUUID();
    }

    /** One prize name: a bare name is one of the mod's blocks or items, a namespaced one any item. */
    private static @Nullable Item prizeItem(String name) {
        // A bare name tries the table of own blocks first, then the mod's own namespace. Names
        // that don't resolve, or resolve to air, give null.
        if (name.isEmpty()) return null;
        if (name.indexOf(':') < 0) {
            Block own = ModuleBlocks.DECOBLOCKS.get(name);
            if (own != null && own.asItem() != Items.AIR) return own.asItem();
            name = "decocraft:" + name;
        }
        Identifier id = Identifier.tryParse(name);
        if (id == null) return null;
        return BuiltInRegistries.ITEM.getOptional(id).filter(i -> i != Items.AIR).orElse(null);
    }

    private void playTransitionSound(JsonContainer.Action action, String from, String to) {
        transitionSound(level, worldPosition, getBlockState(), action, from, to);
    }

    /** Plays an action's sound for a transition. */
    public static void transitionSound(Level level, BlockPos pos, BlockState state, JsonContainer.Action action, String from, String to) {
        // Server only. The first matching structured sound wins; when the animation stays the
        // same, only loop entries match, and otherwise loop entries are skipped.
        if (action == null || level == null) return;
        // Sounds are played from the server
        if (level.isClientSide()) return;

        // Same animation again: only looping sounds play
        boolean sameAnimation = Objects.equals(from, to);

        // Priority: structured sounds (specific from/to pairs)
        if (action.sounds != null && !action.sounds.isEmpty()) {
            Optional<JsonContainer.Sound> soundEntry = action.sounds.stream()
                .filter(s -> {
                    // From and to are compared exactly here, without the "|" alternatives that
                    // fromMatches accepts.
                    boolean fromMatch = s.from == null || Objects.equals(s.from, "any") || Objects.equals(s.from, from);
                    if (!fromMatch) return false;
                    if (sameAnimation) return s.loop;
                    if (s.loop) return false;
                    boolean toMatch = s.to == null || Objects.equals(s.to, "any") || Objects.equals(s.to, to);
                    return toMatch;
                })
                .findFirst();

            if (soundEntry.isPresent() && soundEntry.get().sound != null) {
                DecocraftBlock.scriptSound(level, pos, state, soundEntry.get().sound);
                return; // sound matched via structured list — don't fall through to the single-sound key
            }
        }

        // Fallback: single sound string (any from/to) if specified
        if (action.sound != null && !action.sound.isEmpty()) {
            DecocraftBlock.scriptSound(level, pos, state, action.sound);
        }
    }
}
