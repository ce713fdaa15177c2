/*
 * Lets a player sit on a deco block through an invisible, physics-free entity. The server mounts a
 * queued rider during tick. The source block position is synced in DATA_SOURCE so that clients can
 * find the block's metadata. A seat_pose list in that metadata makes the seat "posed": the rider's
 * yaw is snapped to the seat and then clamped, and a pose index is rolled when the rider boards.
 * Boarding and leaving fire the AnimatedTileEntity's on_sit and on_stand scripts. Dismounting
 * picks a landing spot through a chain of fallbacks. The seat discards itself once its source
 * block is air, or when it has stayed empty past a grace period.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible ride-proxy that makes a player sit on a deco block. A queued rider
 * ({@link #setPendingRider}) is mounted on the next server tick; the proxy
 * discards itself once it has no passenger after a grace window, or when its
 * source block is gone.
 */
public class DecoSeatEntity extends Entity {
    /**
     * Stays empty until the positional constructor or a save load sets it.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_SOURCE =
            SynchedEntityData.defineId(DecoSeatEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /** Random seat-pose index for multi-pose seats, chosen once when the passenger boards. */
    private static final EntityDataAccessor<Integer> DATA_POSE =
            SynchedEntityData.defineId(DecoSeatEntity.class, EntityDataSerializers.INT);

    private BlockPos source;
    /**
     * Recorded when a player boards; it is the first choice for the dismount spot. It is not
     * written to the save data.
     */
    private Vec3 originalPlayerPosition;
    /**
     * Ticks before an empty seat may discard itself: 40 ticks, about two seconds at 20 ticks per
     * second.
     */
    private int graceTicks = 40;
    /** A player waiting to be mounted by {@link #tick}. */
    @Nullable
    private UUID pendingRiderUUID = null;

    public DecoSeatEntity(EntityType<DecoSeatEntity> type, Level world) {
        super(type, world);
        this.noPhysics = true;
    }

    public DecoSeatEntity(Level world) {
        super(ModuleEntities.SEAT, world);
        this.noPhysics = true;
    }

    /**
     * The offset is added to the block's corner: block (10, 64, -3) with offset (0.5, 0.3, 0.5)
     * places the seat at (10.5, 64.3, -2.5).
     */
    public DecoSeatEntity(Level world, BlockPos source, Vec3 offset) {
        this(world);
        this.source = source;
        this.entityData.set(DATA_SOURCE, Optional.of(source));
        setPos(source.getX() + offset.x, source.getY() + offset.y, source.getZ() + offset.z);
    }

    /** Queues a player to be mounted on the next server tick. */
    public void setPendingRider(Player player) {
        this.pendingRiderUUID = player.getUUID();
    }

    /** True while a rider is queued for this proxy. */
    public boolean hasPendingRider() {
        return this.pendingRiderUUID != null;
    }

    @Nullable
    public BlockPos sourcePos() {
        // Clients rely only on the synced value. The server falls back to the source field when
        // the synced value is empty.
        return this.entityData.get(DATA_SOURCE).orElse(this.level().isClientSide() ? null : this.source);
    }

    /** True when this seat's source declares a {@code seat_pose}. */
    public boolean posed() {
        return poses() != null;
    }

    @Nullable
    private List<String> poses() {
        BlockPos at = sourcePos();
        if (at == null) return null;
        Block block = this.level().getBlockState(at).getBlock();
        // Only these two block types carry metadata. Any other block gives null, which makes the
        // seat un-posed.
        JsonContainer.Entry meta = block instanceof DecocraftBlock deco ? deco.meta
                : block instanceof DecoAnimatedBlock animated ? animated.meta : null;
        return meta != null ? meta.seat_pose : null;
    }

    /** The boarding-rolled seat-pose index (0 for single-pose seats). */
    public int poseIndex() {
        return this.entityData.get(DATA_POSE);
    }

    /** True while any seat for this source has a passenger. */
    public static boolean occupied(Level level, BlockPos source) {
        // Searches a box 4 blocks around the source and counts only seats whose source matches, so
        // all seats of one block share occupancy.
        for (DecoSeatEntity seat : level.getEntitiesOfClass(DecoSeatEntity.class,
                new AABB(source).inflate(4.0))) {
            if (!seat.getPassengers().isEmpty() && source.equals(seat.sourcePos())) return true;
        }
        return false;
    }

    /** True while a seated player sits within {@code reach} of the block. */
    public static boolean seatedNear(Level level, BlockPos pos, float reach) {
        // Compares squared horizontal distance from the block center with reach². With reach 3, r2
        // is 9; a rider 2 blocks off in both x and z gives 8, so the rider counts.
        double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5, r2 = (double) reach * reach;
        for (DecoSeatEntity seat : level.getEntitiesOfClass(DecoSeatEntity.class,
                new AABB(pos).inflate(reach, 2.0, reach))) {
            for (Entity rider : seat.getPassengers()) {
                if (rider instanceof Player && Math.abs(rider.getY() - pos.getY()) < 2.0
                        && (rider.getX() - cx) * (rider.getX() - cx)
                        + (rider.getZ() - cz) * (rider.getZ() - cz) <= r2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Fires the block entity's on_sit / on_stand script. */
    private void seatScript(boolean sitting) {
        BlockPos at = sourcePos();
        if (at == null || this.level().isClientSide()) return;
        if (!(this.level().getBlockEntity(at) instanceof AnimatedTileEntity te)) return;
        if (te.getMeta() == null || te.getMeta().script == null) return;
        // on_stand fires only when no seat of this source still has a passenger. Because this runs
        // after the passenger has been removed, this seat's own rider is no longer counted.
        if (sitting) te.fire(te.getMeta().script.on_sit);
        else if (!occupied(this.level(), at)) te.fire(te.getMeta().script.on_stand);
    }

    /**
     * Turns a seated player's body with the seat and clamps the look to
     * +/-105 deg off the seat heading.
     */
    private void faceWithSeat(Entity passenger) {
        if (!posed())
            // un-posed seats keep free look
            return;
        passenger.setYBodyRot(this.getYRot());
        // The offset is wrapped to [-180, 180). With seat yaw 0 and player yaw 150, off is 150 and
        // kept is 105, so every yaw moves by -45.
        float off = Mth.wrapDegrees(passenger.getYRot() - this.getYRot());
        float kept = Mth.clamp(off, -105.0F, 105.0F);
        // The previous-tick yaw gets the same shift, so the clamp causes no interpolated swing
        // between frames.
        passenger.yRotO += kept - off;
        passenger.setYRot(passenger.getYRot() + kept - off);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /** Re-applies the seat facing whenever the rider is positioned. */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        super.positionRider(passenger, move);
        faceWithSeat(passenger);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        faceWithSeat(passenger);
    }

    @Override
    public void tick() {
        super.tick();
        // Falls back to the seat's own block position when no source is set.
        if (this.source == null) this.source = this.blockPosition();
        if (!this.level().isClientSide()) {
            if (this.pendingRiderUUID != null) {
                Player player = this.level().getPlayerByUUID(this.pendingRiderUUID);
                // A pending rider who is missing or dead is dropped instead of being waited on.
                if (player == null || !player.isAlive())
                    this.pendingRiderUUID = null;
                else if (!player.isShiftKeyDown()) {
                    player.startRiding(this, true, true);
                    this.pendingRiderUUID = null;
                }
                // While sneaking, keep waiting.
            }
            for (Entity passenger : this.getPassengers())
                if (passenger instanceof Player sitter) sitter.fallDistance = 0;
            // The countdown runs first. The seat discards only after it reaches zero, and only
            // with no passenger and no pending rider.
            if (this.graceTicks > 0)
                this.graceTicks--;
            else if (this.getPassengers().isEmpty() && this.pendingRiderUUID == null) {
                this.discard();
                this.level().updateNeighborsAt(this.blockPosition(), this.level().getBlockState(this.blockPosition()).getBlock());
            }
            // This check ignores the grace period and any passenger: once the source block is air,
            // the seat goes.
            if (this.source != null && this.level().getBlockState(this.source).isAir()) this.discard();
        }
    }

    public double getPassengersRidingOffset() {
        return 0.0;
    }

    @Override
    public boolean canRide(Entity entity) {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The seat ignores all damage.
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The source position is synced so the client can resolve the seat's block.
        builder.define(DATA_SOURCE, Optional.empty());
        builder.define(DATA_POSE, 0);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys read as 0.
        int x = input.getIntOr("sourceX", 0), y = input.getIntOr("sourceY", 0), z = input.getIntOr("sourceZ", 0);
        this.source = new BlockPos(x, y, z);
        this.entityData.set(DATA_SOURCE, Optional.of(this.source));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (this.source == null) return;
        output.putInt("sourceX", this.source.getX());
        output.putInt("sourceY", this.source.getY());
        output.putInt("sourceZ", this.source.getZ());
    }

    @Override
    protected void addPassenger(Entity passenger) {
        if (passenger instanceof Player sitter) {
            // The boarding spot is captured before super.addPassenger moves the player onto the
            // seat.
            this.originalPlayerPosition = sitter.position();
            sitter.fallDistance = 0;
            sitter.setDeltaMovement(Vec3.ZERO);
            // Roll the seat pose once, on the server; clients get it through synced data.
            List<String> poses = poses();
            if (poses != null && !this.level().isClientSide())
                this.entityData.set(DATA_POSE, poses.size() > 1 ? this.random.nextInt(poses.size()) : 0);
            if (poses != null) {
                // Posed seats snap every yaw value, including the previous-tick yaw, to the seat's
                // heading, so the rider does not visibly turn.
                sitter.setYRot(this.getYRot());
                sitter.yRotO = this.getYRot();
                sitter.setYHeadRot(this.getYRot());
                sitter.setYBodyRot(this.getYRot());
            }
        }

        super.addPassenger(passenger);
        // on_sit fires after the passenger is attached.
        if (passenger instanceof Player) seatScript(true);
    }

    private boolean clear(Entity passenger, Vec3 pos) {
        // A spot is clear when the passenger's standing box at pos collides with nothing.
        return this.level().noCollision(passenger, passenger.getDimensions(Pose.STANDING).makeBoundingBox(pos));
    }

    /**
     * The dismount position: the spot the player boarded from when it is still
     * clear; else the nearest clear spot with a floor in rings around the source;
     * else the boarding spot anyway; else the first open candidate around or
     * above the source; else above the source; else the seat's own position.
     */
    public Vec3 getDismountPosition(Entity passenger) {
        // 1) The boarding spot, if it is still clear.
        if (this.originalPlayerPosition != null && clear(passenger, this.originalPlayerPosition))
            return this.originalPlayerPosition;

        // 2) Nearest clear spot with a floor, in rings around the source.
        if (this.source != null) {
            BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
            // Candidates are ranked by distance from the boarding spot, or from the source's
            // bottom center when that spot is unknown.
            Vec3 from = this.originalPlayerPosition != null ? this.originalPlayerPosition
                    : Vec3.atBottomCenterOf(this.source);
            Vec3 best = null;
            double bestDistance = Double.MAX_VALUE;
            // Rings grow from 1 to 4, and the loop stops after the first ring that yields any
            // spot. A nearer ring always wins; within a ring, the spot closest to from wins.
            for (int r = 1; r <= 4 && best == null; r++) {
                for (int dx = -r; dx <= r; dx++)
                 for (int dz = -r; dz <= r; dz++) {
                    // Only cells on the ring's border are tested: 8 cells for r = 1, 16 for r = 2.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    // Tries the source's level, then one block up. The break keeps the lower level
                    // for a cell once it qualifies.
                    for (int dy = 0; dy <= 1; dy++) {
                        Vec3 pos = new Vec3(this.source.getX() + dx + 0.5,
                                this.source.getY() + dy,
                                this.source.getZ() + dz + 0.5);
                        below.set(this.source.getX() + dx, this.source.getY() + dy - 1, this.source.getZ() + dz);
                        // A floor means the block below has a non-empty collision shape.
                        if (!this.level().getBlockState(below).getCollisionShape(this.level(), below).isEmpty()
                                && clear(passenger, pos)) {
                        	double d = pos.distanceToSqr(from);
                            if (d < bestDistance) { bestDistance = d; best = pos; }
                            break;
                        }
                    }
                }
            }
            if (best != null) return best;
        }

        // 3) The boarding spot, even if blocked.
        if (this.originalPlayerPosition != null) return this.originalPlayerPosition;

        // 4) Fixed candidates around and above the source.
        if (this.source != null) {
            // The candidates are one block up: the 8 neighbors, then 4 cells two blocks out, then
            // 2 and 3 blocks straight above. The first one that qualifies, in array order, wins.
            Vec3[] safePositions = {
                    new Vec3(this.source.getX() + 1.5, this.source.getY() + 1, this.source.getZ() + 0.5), // East
                    new Vec3(this.source.getX() - 0.5, this.source.getY() + 1, this.source.getZ() + 0.5), // West
                    new Vec3(this.source.getX() + 0.5, this.source.getY() + 1, this.source.getZ() + 1.5), // South
                    new Vec3(this.source.getX() + 0.5, this.source.getY() + 1, this.source.getZ() - 0.5), // North
                    new Vec3(this.source.getX() + 1.5, this.source.getY() + 1, this.source.getZ() + 1.5), // South-East
                    new Vec3(this.source.getX() + 1.5, this.source.getY() + 1, this.source.getZ() - 0.5), // North-East
                    new Vec3(this.source.getX() - 0.5, this.source.getY() + 1, this.source.getZ() + 1.5), // South-West
                    new Vec3(this.source.getX() - 0.5, this.source.getY() + 1, this.source.getZ() - 0.5), // North-West
                    new Vec3(this.source.getX() + 2.5, this.source.getY() + 1, this.source.getZ() + 0.5), // East +1
                    new Vec3(this.source.getX() - 1.5, this.source.getY() + 1, this.source.getZ() + 0.5), // West +1
                    new Vec3(this.source.getX() + 0.5, this.source.getY() + 1, this.source.getZ() + 2.5), // South +1
                    new Vec3(this.source.getX() + 0.5, this.source.getY() + 1, this.source.getZ() - 1.5), // North +1
                    new Vec3(this.source.getX() + 0.5, this.source.getY() + 2, this.source.getZ() + 0.5), // Top
                    new Vec3(this.source.getX() + 0.5, this.source.getY() + 3, this.source.getZ() + 0.5)  // Higher +top
            };

            for (Vec3 pos : safePositions) {
            	 // Coordinates are floored: x + 1.5 falls in block x + 1, and x - 0.5 in block x -
            	 // 1.
            	 BlockPos blockPos = BlockPos.containing(pos); // Convert to block position
                 BlockPos blockPosAbove = blockPos.above(); // Position above

                 // Two checks
                 // A. feet and head space are airy
                 // B. there's floor or we're above source
                 if (this.level().getBlockState(blockPos).isAir() &&
                         this.level().getBlockState(blockPosAbove).isAir()) {

                     BlockPos blockPosBelow = blockPos.below();
                     if (this.level().getBlockState(blockPosBelow).isAir() == false || blockPos.getY() > this.source.getY()) {  // If floor below or player above source
                         return pos;
                     }
                 }
            }
        }

        // 5) Fallback: above the source block.
        if (this.source != null) {
        	return new Vec3(this.source.getX() + 0.5 , this.source.getY() + 2, this.source.getZ() + 0.5);
        }

        //6) Fallback: Use the seat entity's own position.
        return this.position();
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // The vanilla dismount query uses the same fallback chain as removePassenger.
        return getDismountPosition(passenger);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        if (passenger instanceof Player sitter) {
            Vec3 dismountPos = getDismountPosition(passenger); 
            // The teleport happens before super.removePassenger, so the player lands on the chosen
            // spot, not wherever the base removal would put them.
            sitter.teleportTo(dismountPos.x, dismountPos.y, dismountPos.z);
            sitter.fallDistance = 0;
            sitter.setDeltaMovement(Vec3.ZERO); //must reset the velocity after teleport
        }
        
        super.removePassenger(passenger);
        // on_stand is checked only after removal, so occupied() no longer sees this rider.
        if (passenger instanceof Player) seatScript(false);
    }
}
