/*
 * Carries riders as the moving form of a Decocraft vehicle block. The synced entry id is looked up
 * to a DecoVehicleBlock, and that block supplies the profile (size, seats, hand and foot nodes)
 * and the kind (gravity, steering, parking and rack rules). On the server, each tick reads the
 * seat-0 driver's keys and hands them to a chosen locomotion. It then undoes a move that would
 * push riders into blocks and eases the vehicle onto a nearby stack lane. Once the vehicle is left
 * empty, it holds or enters a rack slot, or glides onto a block position and replaces itself with
 * a block. Seats are assigned on the server in seatByRider and mirrored to clients as a
 * comma-joined list in DATA_SEATS. Clients only interpolate and read the synced steer, lean and
 * seats for animation.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.common.blocks.DecoStack;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;
import com.lanvorio.decocraft.common.vehicles.VehicleState;
import com.lanvorio.decocraft.common.vehicles.locomotion.Locomotion;
import com.lanvorio.decocraft.common.vehicles.locomotion.Locomotions;
import com.lanvorio.decocraft.common.vehicles.locomotion.WaterLocomotion;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A rideable Decocraft model: an entity carrier whose seats, hands and feet come from the
 * vehicle profile of the block its entry names. Parks back into block form when left alone.
 */
public class DecoVehicleEntity extends VehicleEntity
{
    // synced to clients: the entry id, steering and lean for the animation, and each passenger's seat
    private static final EntityDataAccessor<String> DATA_ENTRY = SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_STEER = SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LEAN = SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Holds seat numbers in passenger order, such as "0,2" for a driver in seat 0 and a second
     * rider in seat 2. syncSeats writes it and onSyncedDataUpdated parses it into syncedSeats.
     */
    private static final EntityDataAccessor<String> DATA_SEATS = SynchedEntityData.defineId(DecoVehicleEntity.class, EntityDataSerializers.STRING);

    // ticks a parking vehicle takes to glide onto its block
    private static final int PARK_GLIDE_TICKS = 10;

    // smooths server position updates on the client
    private final InterpolationHandler interpolation = new InterpolationHandler(this);

    // movement and animation state carried between ticks
    public final VehicleState state = new VehicleState();

    // registry key of the block this vehicle is the ridden form of
    private String entryId = "";

    /**
     * Cached by resolve(). It stays null when the entry is empty or names a block that is not a
     * DecoVehicleBlock, and every accessor below then answers null or a default.
     */
    @Nullable
    private DecoVehicleBlock block;

    /**
     * Counts server ticks with no passengers. It is reset to 0 by addPassenger and on every tick
     * with riders. Rack entry is tried when it reaches 2, and parking once it reaches
     * kind.park_delay.
     */
    private int emptyTicks;

    // how long a water-only vehicle with riders has been sitting on dry land
    private int agroundTicks;

    // grace before the riders of a grounded boat are ejected
    private static final int AGROUND_TICKS = 10;

    // where a parking vehicle is setting down, and the block it becomes there (server only)
    @Nullable
    private BlockPos parkPos;

    /**
     * Either the block's land form or the vehicle block itself, chosen in beginPark together with
     * parkPos. placeBlock places this block.
     */
    @Nullable
    private Block parkAs;

    /**
     * Target facing of the placed block in degrees, in the model frame and snapped to 45 or 90
     * degree steps. The carrier turns to parkYaw minus modelYaw during the glide.
     */
    private float parkYaw;

    /**
     * Glide steps left. It is set to PARK_GLIDE_TICKS by beginPark and counted down to 0, after
     * which the next tick calls placeBlock.
     */
    private int parkTicks;

    // seat assignment lives on the server and is mirrored to clients through DATA_SEATS
    private final Map<UUID, Integer> seatByRider = new HashMap<>();

    // seat requested by board(), applied in addPassenger (which runs inside startRiding);
    // -1 falls back to the nearest free seat
    private int pendingSeat = -1;

    // parallel to getPassengers(), refreshed from DATA_SEATS on every synced update
    private int[] syncedSeats = new int[0];

    // reused by the profile's pose evaluation between frames
    @Nullable
    private Map<UUID, Map<BBModelParts.Channel, float[]>> poseMap;

    /**
     * Client hook, called with the previous entry id when a synced entry change swaps the model.
     */
    public static BiConsumer<DecoVehicleEntity, String> onRepaint;

    // the entry the block was last looked up for
    @Nullable
    private String resolvedFor;

    // whether the vehicle is inside a stack lane this tick; found again every tick
    private boolean byStack;

    // the rack block this vehicle is parked in, if any
    @Nullable
    private BlockPos rackPos;

    /**
     * Used by the entity type factory. The entry stays empty, so the vehicle has no block, profile
     * or kind until setEntry or readAdditionalSaveData supplies one.
     */
    public DecoVehicleEntity(EntityType<? extends DecoVehicleEntity> type, Level level)
    {
        super(type, level);
    }

    /**
     * Creates a vehicle for a known entry. setEntry both syncs the id and resolves the block so
     * dimensions are right from the start.
     */
    public DecoVehicleEntity(Level level, String entryId)
    {
        this(ModuleEntities.VEHICLE, level);
        this.setEntry(entryId);
    }

    //region model

    public void setEntry(String id)
    {
        // The field is set before the synced value so that resolve() and any update handler read
        // the new id.
        this.entryId = id;
        this.entityData.set(DATA_ENTRY, id);
        this.resolve();
    }

    public String entryId()
    {
        return this.entryId;
    }

    /**
     * Records resolvedFor even when the lookup misses. This lets block() tell an already-tried
     * unknown id apart from one that was never looked up.
     */
    private void resolve()
    {
        Block b = ModuleBlocks.DECOBLOCKS.get(this.entryId);
        this.block = b instanceof DecoVehicleBlock vb ? vb : null;
        this.resolvedFor = this.entryId;
        // the dimensions come from the profile, which a different entry changes
        this.refreshDimensions();
    }

    /** The vehicle block, null while its entry is unknown or unregistered. */
    @Nullable
    public DecoVehicleBlock block()
    {
        // Retries only when nothing is cached and the id differs from the last lookup. An
        // unregistered id is therefore looked up once and then stays null without a registry query
        // on every call.
        if (this.block == null && !this.entryId.isEmpty() && !this.entryId.equals(this.resolvedFor))
        {
            // the entry changed without a lookup: look it up now
            this.resolve();
        }
        return this.block;
    }

    @Nullable
    public JsonContainer.Entry meta()
    {
        // meta, model, profile and kind all go through block(), so any of them may trigger the
        // lazy lookup. All of them return null when the entry does not resolve.
        DecoVehicleBlock b = this.block();
        return b != null ? b.meta : null;
    }

    @Nullable
    public BBModel model()
    {
        DecoVehicleBlock b = this.block();
        return b != null ? b.model : null;
    }

    @Nullable
    public VehicleProfile profile()
    {
        DecoVehicleBlock b = this.block();
        return b != null ? b.profile : null;
    }

    @Nullable
    public VehicleKind kind()
    {
        DecoVehicleBlock b = this.block();
        return b != null ? b.kind : null;
    }

    /** Distance between the axles, 1 when the profile has no usable value. */
    public float wheelbase()
    {
        VehicleProfile p = this.profile();

        // Any value at or below 0.1 counts as unusable. A profile wheelbase of 0.05, for example,
        // yields 1.
        return p != null && p.wheelbase > 0.1F ? p.wheelbase : 1F;
    }

    /** Yaw of the model relative to the carrier, see `VehicleProfile.modelYaw`; 0 without a profile. */
    public float modelYaw()
    {
        VehicleProfile p = this.profile();

        return p != null ? p.modelYaw : 0F;
    }

    public boolean floats()
    {
        DecoVehicleBlock b = this.block();

        return b != null && b.floats();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        // An empty entry is what block() treats as nothing to look up, so a fresh vehicle has no
        // model until an entry arrives.
        super.defineSynchedData(builder);

        builder.define(DATA_ENTRY, "");
        builder.define(DATA_STEER, 0F);
        builder.define(DATA_LEAN, 0F);
        builder.define(DATA_SEATS, "");
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key)
    {
        super.onSyncedDataUpdated(key);

        if (DATA_ENTRY.equals(key))
        {
            // The previous id is kept so the client hook can be told which model is being
            // replaced.
            String was = this.entryId;

            this.entryId = this.entityData.get(DATA_ENTRY);
            this.resolve();

            // an entry that changed in place on the client gets its model refitted
            if (this.level().isClientSide() && onRepaint != null && was != null && !was.isEmpty() && !was.equals(this.entryId))
            {
                onRepaint.accept(this, was);
            }
        }
        else if (DATA_SEATS.equals(key))
        {
            // For example, "0,2" parses to [0, 2] and "" to an empty array.
            String packed = this.entityData.get(DATA_SEATS);
            String[] parts = packed.isEmpty() ? new String[0] : packed.split(",");

            this.syncedSeats = new int[parts.length];

            for (int i = 0; i < parts.length; i++)
            {
                try
                {
                    this.syncedSeats[i] = Integer.parseInt(parts[i]);
                }
                catch (NumberFormatException e)
                {
                    // A part that isn't a number falls back to its index, so "0,x" becomes [0, 1].
                    this.syncedSeats[i] = i;
                }
            }
        }
    }

    /**
     * Sized from the vehicle profile. Falls back to the default dimensions until the entry
     * has been set and resolved.
     */
    @Override
    public EntityDimensions getDimensions(Pose pose)
    {
        // The kind is read as well because it can override the width.
        VehicleProfile p = this.profile();
        VehicleKind k = this.kind();

        if (p == null)
        {
            return super.getDimensions(pose);
        }

        // the kind's width overrides the profile's when set
        float w = k != null && k.width > 0F ? k.width : p.width;

        return EntityDimensions.fixed(w, p.height);
    }

    //endregion

    //region tick

    public InterpolationHandler getInterpolation()
    {
        return this.interpolation;
    }

    @Override
    public void tick()
    {
        super.tick();

        this.state.beginTick();

        VehicleKind kind = this.kind();
        VehicleProfile profile = this.profile();

        // Both client-authority overrides below return false, so the server runs the simulation
        // and clients only smooth toward its updates.
        if (this.isLocalInstanceAuthoritative())
        {
            if (kind != null && profile != null)
            {
                // Without a kind and profile the server skips movement, seating, parking and racks
                // for this tick.
                this.serverTick(kind, profile);
            }
        }
        else
        {
            this.interpolation.interpolate();
        }

        // distance and walk cycle from the actual movement this tick, on both sides
        double mx = this.getX() - this.xo;
        double mz = this.getZ() - this.zo;
        double yawRad = Math.toRadians(this.getYRot());

        // Projects the tick's horizontal movement onto the heading (-sin yaw, cos yaw). At yaw 90
        // the heading is (-1, 0), so moving mx = -0.2 counts as 0.2 forward and backing up counts
        // as negative.
        double forward = -Math.sin(yawRad) * mx + Math.cos(yawRad) * mz;

        this.state.distance += (float) forward;

        // Eases 40% of the way toward horizontal speed times 4, capped at 1. Moving 0.1 blocks per
        // tick from rest targets 0.4, so walkSpeed becomes 0.16 after the first tick.
        this.state.walkSpeed += (Math.min(1F, (float) Math.sqrt(mx * mx + mz * mz) * 4F) - this.state.walkSpeed) * 0.4F;
        this.state.walkPos += this.state.walkSpeed;

        if (!this.isLocalInstanceAuthoritative())
        {
            // client: animation state from the synced values
            this.state.speed = (float) forward;
            this.state.steer = this.entityData.get(DATA_STEER);
            this.state.lean = this.entityData.get(DATA_LEAN);
        }
    }

    private void serverTick(VehicleKind kind, VehicleProfile profile)
    {
        // While parking, the glide owns the vehicle completely: no input, locomotion, rack or
        // sinking checks run.
        if (this.parkPos != null)
        {
            this.glideToPark();

            return;
        }

        VehicleInput input = this.readInput();

        this.state.throttle = input.throttle();
        // sprint only counts on the surfaces the kind allows it on
        String ground = this.groundId();
        // Sprint needs both the key and a ground id that kind.sprint_on accepts.
        this.state.sprint = input.sprint() && VehicleKind.groundMatches(kind.sprint_on, ground);
        this.state.surface = kind.surface(ground);

        this.state.jump = input.jump();

        // The locomotion is picked again every tick, so a change of surface or water switches
        // behaviour at once.
        Locomotion locomotion = Locomotions.pick(kind, this, this.state);

        // position before moving, to undo a move that pushes riders into blocks
        double fromX = this.getX();
        double fromZ = this.getZ();
        float fromYaw = this.getYRot();

        locomotion.tick(this, input, kind, this.state);

        // This must follow the locomotion move, because it compares the new position against the
        // saved one, and must precede lane alignment, which makes its own collision-checked slide.
        this.keepRidersClear(fromX, fromZ, fromYaw);

        this.lineUpWithStack(profile);

        // a vehicle that does not float is wrecked once the water is over it
        if (this.state.inWater && !this.floats() && WaterLocomotion.waterline(this) > this.getY() + 1D)
        {
            // An impact speed of 0 is below CRASH_SPEED, so riders take no damage. The vehicle is
            // destroyed and drops its item.
            this.crash(0F);

            return;
        }

        // synced for the client animation
        this.entityData.set(DATA_STEER, this.state.steer);
        this.entityData.set(DATA_LEAN, this.state.lean);

        // Only counts while a water-only vehicle is out of water, on ground and carrying riders.
        // Any other tick resets the count, so the grace restarts after each return to water.
        if (kind.water_only && !this.state.inWater && this.onGround() && !this.getPassengers().isEmpty())
        {
            // a few ticks of grace before the riders of a grounded boat are ejected
            if (++this.agroundTicks >= AGROUND_TICKS)
            {
                this.agroundTicks = 0;
                this.ejectPassengers();
            }
        }
        else
        {
            this.agroundTicks = 0;
        }

        if (this.getPassengers().isEmpty())
        {
            this.emptyTicks++;

            // hold the remembered rack slot every tick while it is still there and free
            if (this.rackPos != null)
            {
                JsonContainer.Rack rack = this.rackAt(this.rackPos);

                // The bounds check covers a rack whose slot list has since shrunk or been removed.
                // slotTaken keeps two vehicles from holding the same slot.
                if (rack != null && rack.slots != null && this.rackSlot >= 0 && this.rackSlot < rack.slots.length
                    && !this.slotTaken(this.rackPos, this.rackSlot))
                {
                    // Returning here skips parking, so a racked vehicle never turns into a block
                    // while its slot holds.
                    this.standInSlot(this.slotPlace(this.rackPos, rack, this.rackSlot));

                    return;
                }

                // the rack or slot is gone: stay where it stands
                this.rackPos = null;
                this.rackSlot = -1;
            }
            else if (kind.rack && this.emptyTicks == 2 && this.enterRack(kind))
            {
                return;
            }

            // park once it has stood still long enough on ground or in water
            if (this.emptyTicks >= kind.park_delay
                && (this.onGround() || this.state.inWater)
                && Math.abs(this.state.speed) < 0.01F
                && !this.beginPark())
            {
                // no room here: try again in a second instead of every tick
                this.emptyTicks = Math.max(0, kind.park_delay - 20);
            }
        }
        else
        {
            // Any rider resets the count, so parking always needs a full park_delay of emptiness.
            this.emptyTicks = 0;
        }
    }

    private VehicleInput readInput()
    {
        // Only the seat-0 rider can drive, and only a server player's keys are read. Any other
        // driver, or no driver, yields VehicleInput.NONE.
        LivingEntity driver = this.getControllingPassenger();

        if (driver instanceof ServerPlayer player)
        {
            Input in = player.getLastClientInput();

            // Gives -1, 0 or 1. Holding forward and back together cancels to 0.
            float throttle = (in.forward() ? 1F : 0F) - (in.backward() ? 1F : 0F);
            // Right is positive and left negative, and both together give 0.
            float steer = (in.right() ? 1F : 0F) - (in.left() ? 1F : 0F);

            // The look direction relative to the heading, wrapped into -180..180. A player at 350
            // on a vehicle at 10 gives -20.
            float lookYaw = Mth.wrapDegrees(player.getYRot() - this.getYRot());

            return new VehicleInput(throttle, steer, lookYaw, player.getXRot(), in.jump(), in.sprint());
        }

        return VehicleInput.NONE;
    }

    //endregion

    //region passengers

    /** One passenger per seat in the profile. */
    @Override
    protected boolean canAddPassenger(Entity passenger)
    {
        // A missing profile admits nobody. Otherwise there is one rider per seat node, and a rider
        // already aboard is refused.
        VehicleProfile p = this.profile();

        return p != null && this.getPassengers().size() < p.seats.size() && !this.hasPassenger(passenger);
    }

    /** The rider in seat 0, and only there. */
    @Nullable
    public LivingEntity getControllingPassenger()
    {
        // Searches by assigned seat, not passenger order. With nobody in seat 0 there is no driver
        // and the vehicle gets no input.
        for (Entity passenger : this.getPassengers())
        {
            if (this.seatOf(passenger) == 0 && passenger instanceof LivingEntity living)
            {
                return living;
            }
        }

        return null;
    }

    /** Current steering as a fraction of the kind's full steer angle. */
    public float steerFraction(float partial)
    {
        VehicleKind k = this.kind();

        // Returns 0 when the kind is missing or has no steer angle, which avoids a division by
        // zero.
        return k != null && k.steer_angle > 0F ? this.state.steer(partial) / k.steer_angle : 0F;
    }

    //endregion

    //region seats

    // the server answers from its seat map; clients from the synced seat list

    public int seatOf(Entity passenger)
    {
        // The server's map is the source of truth. A rider missing from it falls through to the
        // passenger-order path below.
        if (!this.level().isClientSide())
        {
            Integer seat = this.seatByRider.get(passenger.getUUID());

            if (seat != null)
            {
                return seat;
            }
        }

        // the synced seat list follows passenger order
        int i = this.getPassengers().indexOf(passenger);

        if (i >= 0 && i < this.syncedSeats.length)
        {
            return this.syncedSeats[i];
        }

        // A rider beyond the synced list keeps its index. An entity that is not a passenger (index
        // -1) answers 0.
        return Math.max(0, i);
    }

    /**
     * Whether a seat is free: the server asks its seat map, the client the synced seat list.
     */
    public boolean seatFree(int seat)
    {
        if (!this.level().isClientSide())
        {
            // Counts as taken if any rider is mapped to the seat.
            return !this.seatByRider.containsValue(seat);
        }

        for (int taken : this.syncedSeats)
        {
            if (taken == seat)
            {
                return false;
            }
        }

        // When the synced list lags behind the passengers, seats below the passenger count are
        // treated as taken. With 3 passengers and 2 synced entries, an unlisted seat 1 is busy and
        // seat 3 is free.
        return this.syncedSeats.length >= this.getPassengers().size()
            || seat >= this.getPassengers().size();
    }

    /**
     * Clips a ray against the profile's body box in the vehicle's heading frame. Returns the
     * world hit point or `null`.
     */
    @Nullable
    public Vec3 clipBody(Vec3 from, Vec3 to)
    {
        VehicleProfile p = this.profile();

        if (p == null)
        {
            return null;
        }

        // The cosine and sine are computed once and shared by both ray ends and the rotation back.
        double yaw = Math.toRadians(this.getYRot());
        double c = Math.cos(yaw);
        double s = Math.sin(yaw);

        // the body box is at yaw 0; spin the ray into that frame and the hit back out
        Vec3 a = this.toHeading(from, c, s);
        Vec3 b = this.toHeading(to, c, s);

        Optional<Vec3> hit = p.headingBox.clip(a, b);

        if (hit.isEmpty())
        {
            return null;
        }

        Vec3 h = hit.get();

        // Inverse of toHeading: rotates the hit by +yaw and adds the vehicle position back.
        return this.position().add(h.x * c - h.z * s, h.y, h.x * s + h.z * c);
    }

    private Vec3 toHeading(Vec3 world, double c, double s)
    {
        Vec3 r = world.subtract(this.position());

        // Rotates the offset from the vehicle by -yaw about the vertical axis. At yaw 90 an offset
        // (x, z) becomes (z, -x).
        return new Vec3(r.x * c + r.z * s, r.y, -r.x * s + r.z * c);
    }

    private void keepRidersClear(double fromX, double fromZ, float fromYaw)
    {
        // Nothing is undone unless a rider's box at its seat actually collides.
        if (this.getPassengers().isEmpty() || !this.ridersBlocked())
        {
            return;
        }

        // riders would end up inside blocks: go back to where the tick began if that is clear
        double toX = this.getX();
        double toZ = this.getZ();
        float toYaw = this.getYRot();

        // Only yaw and the horizontal position are rolled back. Vertical movement from the tick is
        // kept.
        this.setYRot(fromYaw);
        this.setPos(fromX, this.getY(), fromZ);

        if (this.ridersBlocked())
        {
            // blocked there too: keep the move
            this.setYRot(toYaw);
            this.setPos(toX, this.getY(), toZ);

            return;
        }

        // Speed and horizontal motion are cleared after a revert so the next tick doesn't drive
        // straight back into the same spot.
        this.state.speed = 0F;
        this.setDeltaMovement(0D, this.getDeltaMovement().y, 0D);
    }

    /**
     * Inside a stack lane while moving, turns toward the lane's heading (either way round) and
     * eases onto its centre line.
     */
    private void lineUpWithStack(VehicleProfile profile)
    {
        DecoVehicleBlock b = this.block();

        // Looks for a lane within 3 blocks that takes this vehicle's item form.
        DecoStack.Lane lane = b == null ? null
            : DecoStack.lane(this.level(), this.position(), new ItemStack(b.itemForm()), 3D);

        // Set before the speed check, so maxUpStep is 0 near a lane even while the vehicle is
        // standing still.
        this.byStack = lane != null;

        if (lane == null || this.state.speed == 0F)
        {
            return;
        }

        Vec3 out = lane.out();
        double rx = this.getX() - lane.first().x;
        double rz = this.getZ() - lane.first().z;
        // along is the distance down the lane from its first point; side is the signed offset
        // across it on the perpendicular (out.z, -out.x).
        double along = rx * out.x + rz * out.z;
        double side = rx * out.z - rz * out.x;

        // outside the lane: leave it free
        if (along < -1D || along > lane.length() + 1.5D || Math.abs(side) > 0.75D)
        {
            return;
        }

        // The lane yaw is a model heading, so the model yaw is taken off to get the carrier
        // heading.
        float target = lane.yaw() - profile.modelYaw;
        float turn = Mth.wrapDegrees(target - this.getYRot());

        if (Math.abs(turn) > 90F)
        {
            // facing the other way: line up backwards
            turn = Mth.wrapDegrees(target + 180F - this.getYRot());
        }

        // A vehicle more than 45 degrees off either direction is crossing the lane, not entering
        // it, so it is left alone.
        if (Math.abs(turn) > 45F)
        {
            return;
        }

        // Closes 30% of the remaining angle each tick.
        this.setYRot(this.getYRot() + turn * 0.3F);

        // slide toward the lane's centre line
        double shift = -side * 0.3D;
        AABB moved = this.getBoundingBox().move(out.z * shift, 0D, -out.x * shift);

        // The slide is skipped whenever it would collide, so alignment never pushes the vehicle
        // into a wall.
        if (this.level().noCollision(this, moved))
        {
            this.setPos(this.getX() + out.z * shift, this.getY(), this.getZ() - out.x * shift);
        }
    }

    private boolean ridersBlocked()
    {
        for (Entity rider : this.getPassengers())
        {
            // Each rider is tested at its seat node, placed exactly as positionRider would place
            // it.
            Vec3 hip = this.seatWorld(this.seatOf(rider));
            Vec3 att = rider.getVehicleAttachmentPoint(this);

            // The box is shrunk by 0.001 so resting flush against a face does not count as a
            // collision.
            AABB box = rider.getDimensions(rider.getPose()).makeBoundingBox
            (
                hip.x - att.x, hip.y - att.y, hip.z - att.z
            ).deflate(1.0E-3D);

            // only the part of the rider above the vehicle's floor counts
            box = box.setMinY(Math.max(box.minY, this.getY() + 1.0E-2D));

            if (box.maxY > box.minY && !this.level().noCollision(rider, box))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * World position of a seat, computed the same way riders are placed.
     */
    public Vec3 seatWorld(int seat)
    {
        VehicleProfile p = this.profile();

        // A missing profile or an out-of-range seat gives the vehicle's own position.
        if (p == null || seat < 0 || seat >= p.seats.size())
        {
            return this.position();
        }

        // Uses the same laid and seatOffset chain as positionRider, including lay while ridden,
        // lean, pitch and model yaw.
        return this.position().add(seatOffset(laid(p.seats.get(seat)), this.getYRot(), this.state.lean, this.getXRot(), p.modelYaw));
    }

    /** The free seat closest to a point, or -1. */
    public int nearestFreeSeat(Vec3 worldPos)
    {
        VehicleProfile p = this.profile();

        if (p == null)
        {
            return -1;
        }

        // Seats are compared with a strict less-than, so on equal distance the lower seat number
        // wins. With no free seat the answer is -1.
        int best = -1;
        double bestDist = Double.MAX_VALUE;

        for (int seat = 0; seat < p.seats.size(); seat++)
        {
            if (this.seatFree(seat))
            {
                double d = this.seatWorld(seat).distanceToSqr(worldPos);

                if (d < bestDist)
                {
                    bestDist = d;
                    best = seat;
                }
            }
        }

        return best;
    }

    /**
     * The seat the profile picks from the player's look, or `-1` without a profile.
     */
    public int seatAlongLook(Player player, Vec3 fallbackPoint)
    {
        VehicleProfile p = this.profile();

        // The profile does the picking, given this vehicle's seat positions and free test.
        return p == null ? -1 : p.pickSeat(this::seatWorld, this::seatFree, player, fallbackPoint);
    }

    /**
     * Whether this rider holds the handlebars: seat 0 on a profile with hand nodes.
     */
    public boolean holdsBars(Entity rider)
    {
        VehicleProfile p = this.profile();

        // A profile without hand nodes has no handlebars, so nobody holds them.
        return p != null && !p.hands.isEmpty() && this.seatOf(rider) == 0;
    }

    /**
     * Seats a player in the given seat, leaving any rack first.
     */
    public boolean board(Player player, int seat)
    {
        // Leaving the rack first pulls the vehicle out before a rider attaches, so the rider is
        // not seated inside the rack.
        this.leaveRack();
        // addPassenger reads this during startRiding. The finally block resets it even when
        // boarding fails or throws, so a stale seat never reaches a later rider.
        this.pendingSeat = seat;

        try
        {
            return player.startRiding(this, true, true);
        }
        finally
        {
            this.pendingSeat = -1;
        }
    }

    private void syncSeats()
    {
        // only seat numbers are synced, in passenger order
        this.entityData.set(DATA_SEATS, this.getPassengers().stream()
            .map(e -> String.valueOf(this.seatByRider.getOrDefault(e.getUUID(), 0)))
            .collect(Collectors.joining(",")));
    }

    /**
     * Places each rider at its seat node.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move)
    {
        VehicleProfile p = this.profile();

        // Without seat nodes the vehicle uses the default rider placement.
        if (p == null || p.seats.isEmpty())
        {
            super.positionRider(passenger, move);

            return;
        }

        // A seat past the last node is clamped to it. With 3 seats, seat 5 sits on seat 2's node.
        Vec3 node = laid(p.seats.get(Math.min(this.seatOf(passenger), p.seats.size() - 1)));
        Vec3 offset = seatOffset(node, this.getYRot(), this.state.lean, this.getXRot(), p.modelYaw);
        Vec3 attachment = passenger.getVehicleAttachmentPoint(this);

        // The attachment point is subtracted so that the rider's attachment point, not its feet,
        // lands on the seat node.
        move.accept(passenger,
            this.getX() + offset.x - attachment.x,
            this.getY() + offset.y - attachment.y,
            this.getZ() + offset.z - attachment.z);
    }

    /**
     * Path of the block the vehicle stands on, or `"air"` while airborne. When the block at its
     * feet has no collision shape, the block below is used.
     */
    public String groundId()
    {
        // The extra 0.01 reads thin blocks such as slabs or carpets inside the vehicle's own block
        // space. When that space has no collision shape, the block below is used, but only while
        // on ground.
        BlockPos at = BlockPos.containing(this.getX(), this.getY() + 0.01D, this.getZ());
        BlockState in = this.level().getBlockState(at);

        if (in.isAir() || in.getCollisionShape(this.level(), at).isEmpty())
        {
            if (!this.onGround())
            {
                return "air";
            }

            in = this.level().getBlockState(at.below());
        }

        // Only the path is returned, so namespaces are not told apart when matched against kind
        // rules.
        return BuiltInRegistries.BLOCK.getKey(in.getBlock()).getPath();
    }

    //endregion

    //region rack

    @Nullable
    private JsonContainer.Rack rackAt(BlockPos pos)
    {
        // Only Decocraft and animated Decocraft blocks can carry a rack definition. Any other
        // block gives null.
        Block block = this.level().getBlockState(pos).getBlock();
        JsonContainer.Entry meta = block instanceof DecocraftBlock deco ? deco.meta
            : block instanceof DecoAnimatedBlock animated ? animated.meta : null;

        return meta != null ? meta.rack : null;
    }

    // which slot of the rack at rackPos this vehicle holds, -1 when none
    private int rackSlot = -1;

    // downward speed above which fall distance builds up
    private static final double FALLING_SPEED = 0.35D;

    // fall distance that wrecks the vehicle on landing
    private static final double CRASH_FALL = 3D;

    private static final double WRECK_DEPTH = 1D;

    // impact speed above which riders take damage in a crash
    public static final float CRASH_SPEED = 0.45F;

    /**
     * Slot coordinates are in sixteenths of a block, relative to the rack block's bottom centre,
     * and turned by the block's footprint yaw. The result is x, y, z and a carrier yaw in degrees.
     */
    private double[] slotPlace(BlockPos pos, JsonContainer.Rack rack, int index)
    {
        float[] slot = rack.slots[index];
        float yaw = DecoFootprint.yaw(this.level().getBlockState(pos), DecoFootprint.subRotation(this.level(), pos));

        Vec3 at = Vec3.atBottomCenterOf(pos)
            .add(DecoSeating.rotate(new Vec3(slot[0] / 16D, slot[1] / 16D, slot[2] / 16D), yaw));

        // The rack's heading is added to the block yaw to get the direction a parked vehicle faces
        // along.
        Vec3 along = DecoSeating.rotate(new Vec3(0D, 0D, 1D), yaw + rack.heading);

        // the entry's own offset along the rack heading
        JsonContainer.Entry own = this.meta();

        if (own != null && own.rack_offset != 0F)
        {
            // A positive rack_offset moves the vehicle back along the heading, by sixteenths.
            at = at.subtract(along.scale(own.rack_offset / 16D));
        }

        // atan2(-x, z) matches the heading convention (-sin, cos). Along (0, 0, 1) gives 0 degrees
        // and (-1, 0, 0) gives 90.
        return new double[] {at.x, at.y, at.z, Math.toDegrees(Math.atan2(-along.x, along.z))};
    }

    // whether another live vehicle already holds this slot
    private boolean slotTaken(BlockPos pos, int index)
    {
        // Only vehicles within 4 blocks of the rack are checked. A removed or dead vehicle never
        // holds a slot.
        AABB near = new AABB(pos).inflate(4D);

        return !this.level().getEntitiesOfClass(DecoVehicleEntity.class, near,
            e -> e != this && e.isAlive() && pos.equals(e.rackPos) && e.rackSlot == index).isEmpty();
    }

    private void standInSlot(double[] place)
    {
        // Skips the move when already within 0.001 blocks (squared 1e-6), so a held vehicle is not
        // reset every tick.
        if (this.distanceToSqr(place[0], place[1], place[2]) > 1.0E-6D)
        {
            this.setPos(place[0], place[1], place[2]);
        }

        float yaw = (float) place[3];

        if (Math.abs(Mth.wrapDegrees(this.getYRot() - yaw)) > 0.01F)
        {
            this.setYRot(yaw);
            // Setting yRotO too stops the client from interpolating a visible spin into the slot.
            this.yRotO = yaw;
        }

        this.setXRot(0F);

        // Clearing speed, steer, lean and motion keeps the vehicle parked still and keeps the
        // animation from drifting.
        this.state.speed = 0F;
        this.state.steer = 0F;
        this.state.lean = 0F;
        this.setDeltaMovement(Vec3.ZERO);
    }

    private boolean enterRack(VehicleKind kind)
    {
        BlockPos here = this.blockPosition();
        double[] best = null;
        BlockPos bestRack = null;
        int bestSlot = -1;
        double bestDist = Double.MAX_VALUE;

        // Scans a 7 by 3 by 7 box around the vehicle's block.
        for (BlockPos pos : BlockPos.betweenClosed(here.offset(-3, -1, -3), here.offset(3, 1, 3)))
        {
            JsonContainer.Rack rack = this.rackAt(pos);

            if (rack == null || rack.slots == null
                || (rack.kinds != null && !Arrays.asList(rack.kinds).contains(this.block() != null ? this.block().meta.vehicle : null)))
            {
                continue;
            }

            for (int i = 0; i < rack.slots.length; i++)
            {
                // skip malformed slots
                if (rack.slots[i] == null || rack.slots[i].length < 3)
                {
                    continue;
                }

                double[] place = this.slotPlace(pos, rack, i);
                double d = this.distanceToSqr(place[0], place[1], place[2]);

                // reach is compared squared, so a reach of 2 accepts slots up to 2 blocks away (d
                // up to 4). Equal distances keep the first slot found.
                if (d > rack.reach * rack.reach || d >= bestDist || this.slotTaken(pos, i))
                {
                    continue;
                }

                best = place;
                // immutable() is needed because betweenClosed reuses one mutable position for
                // every step.
                bestRack = pos.immutable();
                bestSlot = i;
                bestDist = d;
            }
        }

        if (best == null)
        {
            return false;
        }

        // the nearest free slot in reach
        this.rackPos = bestRack;
        this.rackSlot = bestSlot;
        this.standInSlot(best);

        return true;
    }

    private void leaveRack()
    {
        if (this.rackPos == null)
        {
            return;
        }

        JsonContainer.Rack rack = this.rackAt(this.rackPos);

        // The rack is forgotten before the pull, even when the pull is blocked or the rack is
        // gone.
        this.rackPos = null;
        this.rackSlot = -1;

        if (rack == null || rack.pull <= 0F)
        {
            return;
        }

        // pull back out of the rack if there is room
        double yaw = Math.toRadians(this.getYRot());
        // The vector points opposite the heading (-sin, cos), so the vehicle backs out by
        // rack.pull blocks.
        Vec3 back = new Vec3(Math.sin(yaw) * rack.pull, 0D, -Math.cos(yaw) * rack.pull);

        if (this.level().noCollision(this, this.getBoundingBox().move(back)))
        {
            this.setPos(this.position().add(back));
        }
    }

    //endregion

    //region pose math

    /** Rotates a node about the kind's lay pivot while the vehicle has riders. */
    private Vec3 laid(Vec3 node)
    {
        VehicleKind k = this.kind();

        // Lay applies only while the vehicle carries riders, so an empty vehicle's seat and hand
        // nodes stay upright.
        if (k == null || k.lay == 0F || !this.isVehicle())
        {
            return node;
        }

        // Rotates in the Y-Z plane about a pivot given in sixteenths. At lay 90 (c = 0, s = 1), a
        // node becomes y = py - dz and z = pz + dy.
        double r = Math.toRadians(k.lay);
        double c = Math.cos(r);
        double s = Math.sin(r);

        double py = k.lay_pivot[0] / 16D;
        double pz = k.lay_pivot[1] / 16D;
        double dy = node.y - py;
        double dz = node.z - pz;

        return new Vec3(node.x, py + dy * c - dz * s, pz + dy * s + dz * c);
    }

    public static Vec3 seatOffset(Vec3 node, float yaw, float lean, float pitch, float modelYaw)
    {
        // model yaw first, then lean, pitch and the carrier's heading
        Vec3 q = DecoSeating.rotate(node, modelYaw);
        double x = q.x;
        double y = q.y;
        double z = q.z;

        if (lean != 0F)
        {
            double r = Math.toRadians(lean);
            double c = Math.cos(r);
            double s = Math.sin(r);
            // Lean rolls in the X-Y plane, tipping the node sideways.
            double nx = x * c - y * s;
            double ny = x * s + y * c;

            x = nx;
            y = ny;
        }

        if (pitch != 0F)
        {
            double r = Math.toRadians(pitch);
            double c = Math.cos(r);
            double s = Math.sin(r);
            // Pitch tilts in the Y-Z plane, raising or lowering the front.
            double ny = y * c - z * s;
            double nz = y * s + z * c;

            y = ny;
            z = nz;
        }

        double h = Math.toRadians(yaw);
        double c = Math.cos(h);
        double s = Math.sin(h);

        // At yaw 90 (c = 0, s = 1), an offset (x, z) becomes (-z, x), the same frame the heading
        // vector uses.
        return new Vec3(x * c - z * s, y, x * s + z * c);
    }

    /**
     * Keeps the passenger's view within the kind's look range of the vehicle's heading.
     */
    public void onPassengerTurned(Entity passenger)
    {
        VehicleKind k = this.kind();
        // Without a kind the limit is 105 degrees.
        float limit = k != null ? k.look_range + 45F : 105F;

        passenger.setYBodyRot(this.getYRot());

        float off = Mth.wrapDegrees(passenger.getYRot() - this.getYRot());
        // With a limit of 105 and a look 150 degrees off the heading, the look is pulled back by
        // 45. yRotO moves by the same amount so the correction does not show as a swing.
        float kept = Mth.clamp(off, -limit, limit);

        passenger.yRotO += kept - off;
        passenger.setYRot(passenger.getYRot() + kept - off);
        passenger.setYHeadRot(passenger.getYRot());
    }

    //endregion

    //region interaction

    /**
     * A model switch tool swaps an empty vehicle to the linked vehicle entry; otherwise the
     * player boards the seat picked from their look.
     */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit)
    {
        // Only a model switch tool that claims this entry takes this branch. Any other item goes
        // on to boarding.
        if (ModelSwitchTool.claims(player.getItemInHand(hand), this.meta()) && player.getItemInHand(hand).getItem() instanceof ModelSwitchTool brush)
        {
            // never swap the model under riders
            if (this.isVehicle())
            {
                return InteractionResult.PASS;
            }

            JsonContainer.Entry meta = this.meta();

            if (!brush.worksOn(meta))
            {
                return InteractionResult.PASS;
            }

            JsonContainer.Action cycle = brush.switchOf(meta);
            String link = cycle != null ? cycle.link : null;

            // The link must itself be a vehicle block; a link to a plain decoration is refused.
            if (link == null || !(ModuleBlocks.DECOBLOCKS.get(link) instanceof DecoVehicleBlock))
            {
                return InteractionResult.PASS;
            }

            // The client reports success without changing anything. The server's setEntry syncs
            // the new entry, and clients refit the model through onRepaint.
            if (!this.level().isClientSide())
            {
                this.setEntry(link);
                brush.strokeSound(this.level(), this.getX(), this.getY(), this.getZ());
            }

            return InteractionResult.SUCCESS;
        }

        // Sneak-use passes through, leaving it to other handlers.
        if (player.isSecondaryUseActive())
        {
            return InteractionResult.PASS;
        }

        if (!this.level().isClientSide())
        {
            if (!this.canAddPassenger(player))
            {
                return InteractionResult.PASS;
            }

            VehicleKind kind = this.kind();

            // a water-only vehicle can't be boarded out of water
            if (kind != null && kind.water_only && Double.isNaN(WaterLocomotion.waterline(this)))
            {
                return InteractionResult.PASS;
            }

            // hit is relative to the vehicle, so it is offset by the position to get the world
            // point used as the fallback.
            int seat = this.seatAlongLook(player, this.position().add(hit));

            if (seat < 0)
            {
                return InteractionResult.PASS;
            }

            return this.board(player, seat) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }

        // The client always answers success. Whether boarding happens is decided by the server's
        // own call.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void addPassenger(Entity passenger)
    {
        super.addPassenger(passenger);

        // Any boarding cancels a glide in progress and restarts the empty count.
        this.emptyTicks = 0;
        this.parkPos = null;

        // a player's fall doesn't carry into the ride
        if (passenger instanceof Player player)
        {
            player.fallDistance = 0D;
        }

        if (!this.level().isClientSide())
        {
            // The requested seat is honoured only if still free; otherwise the rider takes the
            // free seat nearest its position.
            int seat = this.pendingSeat >= 0 && this.seatFree(this.pendingSeat)
                ? this.pendingSeat : this.nearestFreeSeat(passenger.position());

            if (seat < 0)
            {
                // With no free seat the rider is put in seat 0.
                seat = 0;
            }

            this.seatByRider.put(passenger.getUUID(), seat);
            this.syncSeats();
        }
    }

    @Override
    protected void removePassenger(Entity passenger)
    {
        super.removePassenger(passenger);

        if (!this.level().isClientSide())
        {
            // The seat is released and the change synced, so seatFree and the clients see it at
            // once.
            this.seatByRider.remove(passenger.getUUID());
            this.syncSeats();
        }
    }

    // dismount beside the vehicle on the rider's side first, then the other side, front and back
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger)
    {
        VehicleProfile p = this.profile();

        if (p == null)
        {
            // Without a profile there are no extents to clear, so the default dismount is used.
            return super.getDismountLocationForPassenger(passenger);
        }

        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0D, Math.cos(yaw));
        Vec3 right = new Vec3(-forward.z, 0D, forward.x);

        Vec3 rel = passenger.position().subtract(this.position());
        // side is +1 when the rider is right of the centre line and -1 when left. alongSeat keeps
        // the rider level with its seat on the side spots.
        double side = rel.dot(right) >= 0D ? 1D : -1D;
        double alongSeat = rel.dot(forward);

        // clear of the profile's half extents plus half the rider's width
        double margin = 0.4D + passenger.getBbWidth() / 2D;

        // Tries two rings: just clear of the body, then one block further out.
        for (double extra = 0D; extra <= 1D; extra += 1D)
        {
            double across = p.halfAcross + margin + extra;
            double along = p.halfAlong + margin + extra;

            Vec3[] spots = new Vec3[]
            {
                this.position().add(right.scale(side * across)).add(forward.scale(alongSeat)),
                this.position().add(right.scale(-side * across)).add(forward.scale(alongSeat)),
                this.position().add(forward.scale(along)),
                this.position().add(forward.scale(-along))
            };

            for (Vec3 spot : spots)
            {
                Vec3 landing = this.landing(spot, passenger);

                if (landing != null)
                {
                    return landing;
                }
            }
        }

        return super.getDismountLocationForPassenger(passenger);
    }

    @Nullable
    private Vec3 landing(Vec3 spot, LivingEntity passenger)
    {
        // Searched from the bottom of the vehicle's box, so a rider never lands higher than the
        // vehicle's floor.
        BlockPos at = BlockPos.containing(spot.x, this.getBoundingBox().minY, spot.z);

        // the same level first, then one down
        for (BlockPos pos : new BlockPos[] {at, at.below()})
        {
            double floor = this.level().getBlockFloorHeight(pos);

            if (!DismountHelper.isBlockFloorValid(floor))
            {
                continue;
            }

            // The target sits on the block's actual floor height, so slabs and partial blocks are
            // stood on, not in.
            Vec3 target = new Vec3(spot.x, pos.getY() + floor, spot.z);

            for (Pose pose : passenger.getDismountPoses())
            {
                if (DismountHelper.canDismountTo(this.level(), target, passenger, pose))
                {
                    // The first pose that fits is applied to the passenger before returning the
                    // spot.
                    passenger.setPose(pose);

                    return target;
                }
            }
        }

        return null;
    }

    // blocks a moving vehicle breaks through: leaves
    private static boolean soft(BlockState state)
    {
        return state.is(BlockTags.LEAVES);
    }

    /**
     * Breaks soft blocks in the path ahead of a moving vehicle, slowing it a little for each.
     */
    public void plow(Vec3 delta)
    {
        // Runs only on the server, and only above a speed of 0.02, so a drifting or parked vehicle
        // breaks nothing.
        if (!(this.level() instanceof ServerLevel server) || Math.abs(this.state.speed) < 0.02F)
        {
            return;
        }

        // The box is swept twice the tick's movement ahead and raised by the step height, so low
        // branches in the path count too.
        AABB swept = this.getBoundingBox()
            .expandTowards(delta.x * 2D, 0D, delta.z * 2D)
            .expandTowards(0D, this.maxUpStep(), 0D)
            .inflate(0.05D);

        for (BlockPos pos : BlockPos.betweenClosed(swept))
        {
            if (soft(server.getBlockState(pos)))
            {
                // Blocks are destroyed without drops.
                server.destroyBlock(pos.immutable(), false, this);
                // Each broken block multiplies speed by 0.96. Three leaves in one tick leave about
                // 0.885 of it.
                this.state.speed *= 0.96F;
            }
        }
    }

    /**
     * Wrecks the vehicle. Riders take "fly into wall" damage when the impact was fast enough.
     * Server only.
     */
    public void crash(float impactSpeed)
    {
        if (!(this.level() instanceof ServerLevel server))
        {
            return;
        }

        // An impact of 0.6 gives (0.6 - 0.45) * 20 = 3 damage. Anything at or below 0.45,
        // including the 0 passed for sinking or falls, gives none.
        float damage = Math.max(0F, (impactSpeed - CRASH_SPEED) * 20F);

        if (damage > 0F)
        {
            // Iterates a copy, so the passenger list can change while riders are hurt.
            for (Entity passenger : new ArrayList<>(this.getPassengers()))
            {
                if (passenger instanceof LivingEntity living)
                {
                    living.hurtServer(server, this.damageSources().flyIntoWall(), damage);
                }
            }
        }

        // Motion and controls are cleared before the vehicle is destroyed.
        this.state.speed = 0F;
        this.state.throttle = 0F;
        this.state.sprint = false;
        this.setDeltaMovement(Vec3.ZERO);

        server.playSound(null, this.getX(), this.getY(), this.getZ(),
            SoundEvents.ITEM_BREAK, this.getSoundSource(), 1F, 0.6F);

        // destroyed, dropping the vehicle's item
        this.destroy(server, this.getDropItem());
    }

    // fall distance only builds up while falling faster than FALLING_SPEED; a hard landing wrecks it
    @Override
    protected void checkFallDamage(double ya, boolean onGround, BlockState onState, BlockPos pos)
    {
        // In water, or while falling no faster than 0.35 per tick, fall distance does not grow,
        // and it is cleared while still airborne.
        if (this.isInWater() || ya >= -FALLING_SPEED)
        {
            if (!onGround)
            {
                this.fallDistance = 0D;
            }
        }
        else
        {
            // ya is negative here, so subtracting it adds the drop to the fall distance.
            this.fallDistance -= ya;
        }

        if (onGround)
        {
            if (this.fallDistance > 0D)
            {
                // The landing is passed to the block below, which can react to the fall.
                onState.getBlock().fallOn(this.level(), onState, pos, this, this.fallDistance);

                // Falling 0.5 per tick for 8 ticks builds 4, which is over CRASH_FALL (3), so the
                // vehicle is wrecked. Its riders take no impact damage, because crash gets 0.
                if (this.fallDistance > CRASH_FALL)
                {
                    this.crash(0F);
                }
            }

            this.resetFallDistance();
        }
    }

    // server-driven: clients never move it themselves
    @Override
    public boolean isClientAuthoritative()
    {
        return false;
    }

    @Override
    protected boolean isLocalClientAuthoritative()
    {
        return false;
    }

    // gravity from the kind
    @Override
    protected double getDefaultGravity()
    {
        VehicleKind k = this.kind();

        // Without a kind the gravity is 0.04 per tick.
        return k != null ? k.gravity : 0.04D;
    }

    @Override
    public boolean isPushedByFluid()
    {
        return false;
    }

    // no step-up inside a stack lane or for a water-bound kind in water
    @Override
    public float maxUpStep()
    {
        // No step-up inside a stack lane, so the lane's own blocks are not climbed.
        if (this.byStack)
        {
            return 0F;
        }

        VehicleKind k = this.kind();

        // No step-up for a water-bound kind in water.
        if (k != null && this.state.inWater && WaterLocomotion.waterBound(k))
        {
            return 0F;
        }

        // Without a kind the step height is 1 block.
        return k != null ? k.step_height : 1F;
    }

    @Override
    public boolean canCollideWith(Entity other)
    {
        // The vehicle's own riders are never collided with.
        return (other.canBeCollidedWith(this) || other.isPushable()) && !this.isPassengerOfSameVehicle(other);
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other)
    {
        return true;
    }

    @Override
    public boolean isPushable()
    {
        return true;
    }

    @Override
    public boolean isPickable()
    {
        // The vehicle stays targetable until removed.
        return !this.isRemoved();
    }

    /**
     * What a wrecked vehicle drops: its item form, or nothing without a block.
     */
    protected Item getDropItem()
    {
        DecoVehicleBlock b = this.block();

        // Without a block, nothing is dropped (AIR).
        return b != null ? b.itemForm() : Items.AIR;
    }

    //endregion

    //region parking

    /**
     * Starts parking: stows the vehicle into a stack if one takes it, otherwise picks the block
     * to become and where, and starts the glide there. False when there is no room.
     */
    private boolean beginPark()
    {
        DecoVehicleBlock b = this.block();

        // Fails without a block or off the server, and serverTick then retries after the back-off.
        if (b == null || !(this.level() instanceof ServerLevel))
        {
            return false;
        }

        // On land, a stack that accepts the item form takes the vehicle and the entity is removed.
        // Water never stows.
        if (!this.state.inWater && DecoStack.stow(this.level(), this.position(), new ItemStack(b.itemForm())))
        {
            this.discard();

            return true;
        }

        // in water, park on top of the waterline
        double y = this.getY() + 0.01D;

        if (this.state.inWater)
        {
            double line = WaterLocomotion.waterline(this);

            if (!Double.isNaN(line))
            {
                // In water the block is placed just above the waterline block. A line of 62.6
                // gives y = 63.
                y = Math.floor(line) + 1D;
            }
        }

        BlockPos pos = BlockPos.containing(this.getX(), y, this.getZ());

        // Converts the carrier yaw to a model yaw in 0..360.
        float yaw = Mth.positiveModulo(this.getYRot() + this.modelYaw(), 360F);

        // on land it may park as its land form; vehicle blocks snap to 45 degrees, others to 90
        Block land = this.state.inWater ? null : b.landForm();
        Block as = land != null ? land : b;

        float turn = as instanceof DecoVehicleBlock ? 45F : 90F;
        // A yaw of 100 snaps to 90 with either step. A yaw of 350 with 45-degree steps rounds to
        // 360, and the modulo brings it to 0.
        float snapped = Math.round(yaw / turn) * turn % 360F;

        // The target space must hold no fluid, so a vehicle never parks inside water.
        if (this.level().getFluidState(pos).isEmpty() && this.canPark(as, pos, snapped))
        {
            this.parkAs = as;
            this.parkPos = pos;
            this.parkYaw = snapped;
            this.parkTicks = PARK_GLIDE_TICKS;

            return true;
        }

        return false;
    }

    /**
     * Whether `as`, turned to `yaw`, can be placed at `pos`: the spot is replaceable, the
     * footprint fits, and no entity is in the way.
     */
    private boolean canPark(Block as, BlockPos pos, float yaw)
    {
        // The footprint is stored facing north and turned to the target yaw before being checked.
        VoxelShape turned = DecoFootprint.rotated(DecoFootprint.northShape(as), yaw);

        // Checks that the spot is replaceable, that the footprint fits, and that no other entity
        // is inside the shape at its world position.
        return this.level().getBlockState(pos).canBeReplaced()
            && DecoFootprint.canPlace(this.level(), pos, turned)
            && this.level().isUnobstructed(this, turned.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    private void glideToPark()
    {
        if (!this.getPassengers().isEmpty())
        {
            // someone got on: stay a vehicle
            this.parkPos = null;

            return;
        }

        Vec3 target = Vec3.atBottomCenterOf(this.parkPos);

        if (this.parkTicks > 0)
        {
            // t = 1/parkTicks moves an equal share of the original distance each step. With 10
            // ticks the first step covers a tenth, the next a ninth of what remains, and the last
            // (t = 1) lands exactly on the target.
            float t = 1F / this.parkTicks;

            this.setPos(
                Mth.lerp(t, this.getX(), target.x),
                Mth.lerp(t, this.getY(), target.y),
                Mth.lerp(t, this.getZ(), target.z));
            // turn the carrier so the model ends up facing the block's yaw
            this.setYRot(Mth.rotLerp(t, this.getYRot(), this.parkYaw - this.modelYaw()));
            this.setXRot(Mth.lerp(t, this.getXRot(), 0F));
            // Motion is zeroed on each step so no physics adds to the glide.
            this.setDeltaMovement(Vec3.ZERO);

            this.parkTicks--;

            return;
        }

        // Reached when parkTicks is 0, one tick after the last glide step.
        this.placeBlock();
    }

    private void placeBlock()
    {
        DecoVehicleBlock b = this.block();

        // Without a block, a target or a server level the park is abandoned and the vehicle stays
        // an entity.
        if (b == null || this.parkPos == null || !(this.level() instanceof ServerLevel server))
        {
            this.parkPos = null;

            return;
        }

        BlockPos pos = this.parkPos;
        // A missing parkAs falls back to the vehicle block itself.
        Block as = this.parkAs != null ? this.parkAs : b;

        // the spot may have filled up during the glide
        if (!this.canPark(as, pos, this.parkYaw))
        {
            this.parkPos = null;

            return;
        }

        // Direction.fromYRot picks the nearest horizontal facing. A diagonal yaw is carried by the
        // sub-rotation below.
        BlockState state = as.defaultBlockState()
            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.fromYRot(this.parkYaw));

        // waterlogged when placed into a water source
        if (state.hasProperty(BlockStateProperties.WATERLOGGED))
        {
            FluidState fluid = server.getFluidState(pos);

            state = state.setValue(BlockStateProperties.WATERLOGGED,
                fluid.is(Fluids.WATER) && fluid.isSource());
        }

        // Flag 3 notifies neighbours and sends the change to clients.
        server.setBlock(pos, state, 3);

        if (as instanceof DecoVehicleBlock)
        {
            // 45-degree steps are kept as the block entity's sub-rotation
            if (server.getBlockEntity(pos) instanceof AnimatedTileEntity te)
            {
                // Maps the yaw to sub-rotations 1 to 8: 0 gives 1, 135 gives 4, 315 gives 8.
                te.setSubRotation(Math.round(this.parkYaw / 45F) % 8 + 1);
            }

            // Vehicle blocks use refill, and other land forms place their footprint from the
            // placed state's shape.
            DecoFootprint.refill(server, pos);
        }
        else
        {
            DecoFootprint.place(server, pos, state.getShape(server, pos));
        }

        // The entity is removed only after the block is in place.
        this.discard();
    }

    //endregion

    //region io

    @Override
    protected void readAdditionalSaveData(ValueInput input)
    {
        // setEntry also syncs the id and resolves the block, so the dimensions are correct once
        // loaded.
        this.setEntry(input.getStringOr("entry", ""));
        this.state.distance = input.getFloatOr("distance", 0F);
        // distanceO is matched to distance so the wheel animation does not jump on load.
        this.state.distanceO = this.state.distance;

        // "racked" tells a stored rack position apart from none, since the origin is a real block
        this.rackPos = input.getIntOr("racked", 0) != 0
            ? new BlockPos(input.getIntOr("rackX", 0), input.getIntOr("rackY", 0), input.getIntOr("rackZ", 0))
            : null;
        // A missing slot reads -1, so serverTick drops the stored rack on the next empty tick.
        this.rackSlot = input.getIntOr("rackSlot", -1);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output)
    {
        // Rack keys are written only while racked.
        if (this.rackPos != null)
        {
            output.putInt("racked", 1);
            output.putInt("rackX", this.rackPos.getX());
            output.putInt("rackY", this.rackPos.getY());
            output.putInt("rackZ", this.rackPos.getZ());
            output.putInt("rackSlot", this.rackSlot);
        }

        output.putString("entry", this.entryId);
        output.putFloat("distance", this.state.distance);
    }

    //endregion

    //region pose

    /**
     * Where a hand or foot node is this frame, relative to the vehicle's position: animated
     * through the current pose, or at rest when `rest` is set. Null without a profile or for a
     * missing node.
     */
    @Nullable
    public Vec3 limbTarget(boolean hand, int index, float partial, boolean rest)
    {
        VehicleProfile p = this.profile();

        if (p == null)
        {
            return null;
        }

        // Hands and feet are separate lists on the profile, and the index is into the chosen one.
        List<BBNodes.Attached> nodes = hand ? p.hands : p.feet;

        // An index outside the chosen list gives null, not the nearest node.
        if (index < 0 || index >= nodes.size())
        {
            return null;
        }

        // rest gives the node's unanimated position, and now follows this frame's pose. Both are
        // scaled by the profile scale.
        Vec3 model = rest ? nodes.get(index).rest(p.scale) : nodes.get(index).now(this.pose(partial), p.scale);
        VehicleKind k = this.kind();

        // feet only: scale the animated motion around the rest point
        if (!hand && !rest && k != null && k.pedal_stroke != 1F)
        {
            Vec3 still = nodes.get(index).rest(p.scale);

            // A pedal_stroke of 0.5 halves how far each foot moves away from its rest point, and 2
            // doubles it.
            model = still.add(model.subtract(still).scale(k.pedal_stroke));
        }

        // feet only: clamp how far they sit from the centre line
        if (!hand && k != null && k.stance > 0F)
        {
            // The across axis comes from the profile's forward vector. A model facing mostly along
            // z has x as its side axis.
            boolean alongZ = Math.abs(p.forward[2]) >= Math.abs(p.forward[0]);
            double across = alongZ ? model.x : model.z;
            // With a stance of 0.2 a foot at 0.35 across is held at 0.2, and one at -0.5 at -0.2.
            double held = Math.max(-k.stance, Math.min(k.stance, across));

            model = alongZ ? new Vec3(held, model.y, model.z) : new Vec3(model.x, model.y, held);
        }

        // Uses the partial-tick yaw, lean and pitch, so limbs follow the model smoothly between
        // ticks.
        return seatOffset(model, this.getYRot(partial), this.state.lean(partial), this.getXRot(partial), p.modelYaw);
    }

    /** This frame's animation channels from the profile, empty without a profile or kind. */
    public Map<UUID, Map<BBModelParts.Channel, float[]>> pose(float partial)
    {
        VehicleProfile p = this.profile();
        VehicleKind k = this.kind();

        if (p == null || k == null)
        {
            return Collections.emptyMap();
        }

        if (this.poseMap == null)
        {
            // Created once and then reused, so pose evaluation does not allocate a new map each
            // frame.
            this.poseMap = new HashMap<>();
        }

        // The profile fills and returns the reused map. Callers should not keep it across frames.
        return p.pose(this.state, k, partial, this.poseMap);
    }

    //endregion
}
