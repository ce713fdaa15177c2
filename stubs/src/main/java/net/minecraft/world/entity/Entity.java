// Stand-in for Minecraft's Entity: a thing in a level: position, motion, facing, riders and synced values.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements SyncedDataHolder {
    private static int nextId;
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private final int id = ++nextId;
    private UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public boolean noPhysics;
    private boolean invisible;
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public double fallDistance;
    protected boolean onGround;
    public boolean horizontalCollision;
    protected boolean wasTouchingWater;
    private float yRot;
    private float xRot;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Built from the Java class name here; the game uses the custom name if set, else the entity
     * type's description.
     */
    public net.minecraft.network.chat.Component getName() {
        return net.minecraft.network.chat.Component.translatable("entity.minecraft." + getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT));
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return getName();
    }

    /**
     * One set shared by all entities here; the game's Entity takes its damage sources from its
     * level.
     */
    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // Position and motion

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position);
    }

    /** The block under the feet, 0.2 below them. */
    public BlockPos getOnPosLegacy() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.bb = makeBoundingBox(position);
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox(Vec3 pos) {
        return dimensions.makeBoundingBox(pos);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /**
     * Moves by delta, stopped by block collision shapes axis by axis (y, x, z); a blocked horizontal
     * move climbs onto a ledge up to maxUpStep when standing. Sets onGround and horizontalCollision.
     */
    public void move(MoverType type, Vec3 delta) {
        // The MoverType is ignored and only block shapes stop the box; the game's move also meets
        // entity collision shapes and the world border.
        AABB box = bb;
        double dy = collide(box, Direction.Axis.Y, delta.y);
        box = box.move(0.0, dy, 0.0);
        double dx = collide(box, Direction.Axis.X, delta.x);
        double dz = collide(box.move(dx, 0.0, 0.0), Direction.Axis.Z, delta.z);
        double up = 0.0;
        boolean standing = onGround || delta.y < 0.0 && dy != delta.y;
        if ((dx != delta.x || dz != delta.z) && standing && maxUpStep() > 0.0F) {
            AABB raised = box.move(0.0, collide(box, Direction.Axis.Y, maxUpStep()), 0.0);
            double sx = collide(raised, Direction.Axis.X, delta.x);
            double sz = collide(raised.move(sx, 0.0, 0.0), Direction.Axis.Z, delta.z);
            if (sx * sx + sz * sz > dx * dx + dz * dz) {
                up = collide(raised.move(sx, 0.0, sz), Direction.Axis.Y, -maxUpStep()) + (raised.minY - box.minY);
                dx = sx;
                dz = sz;
            }
        }
        horizontalCollision = dx != delta.x || dz != delta.z;
        onGround = delta.y < 0.0 && dy != delta.y || up > 0.0;
        setPos(position.x + dx, position.y + dy + up, position.z + dz);
        checkFallDamage(dy, onGround, level.getBlockState(getOnPosLegacy()), getOnPosLegacy());
    }

    /** How far the box may move along the axis, up to d, before it meets a block. */
    private double collide(AABB box, Direction.Axis axis, double d) {
        if (d == 0.0) return 0.0;
        AABB swept = box.expandTowards(axis == Direction.Axis.X ? d : 0.0, axis == Direction.Axis.Y ? d : 0.0, axis == Direction.Axis.Z ? d : 0.0);
        for (var shape : level.getBlockCollisions(this, swept)) {
            for (AABB b : shape.toAabbs()) {
                if (!b.intersects(swept) || b.intersects(box)) continue;
                d = d > 0.0 ? Math.min(d, b.min(axis) - box.max(axis)) : Math.max(d, b.max(axis) - box.min(axis));
            }
        }
        return d;
    }

    public void teleportTo(double x, double y, double z) {
        // Just sets the position; the game's version acts only on a server level and also moves
        // the riders.
        setPos(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYBodyRot(float yRot) {
    }

    public void setYHeadRot(float yRot) {
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getViewVector(float partialTick) {
        // The partialTick is ignored and the current rotation used; the game interpolates both
        // angles for the tick fraction.
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    /** The block (and, asked for, fluid) the entity looks at within the distance. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** The eyes between the last tick's position and this one's. */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick + getEyeHeight(), zo + (getZ() - zo) * partialTick);
    }

    public boolean isInvisible() {
        // A plain field here, unsynced; the game keeps invisibility as a bit of the shared-flags
        // byte in synched data.
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public void resetFallDistance() {
        fallDistance = 0.0;
    }

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0) state.getBlock().fallOn(level, state, pos, this, fallDistance);
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= y;
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // Returns false without passing the fall on to passengers, which the game's base Entity
        // does before returning false.
        return false;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    // Size and shape

    public AABB getBoundingBox() {
        return bb;
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        this.bb = dimensions.makeBoundingBox(position);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        // A plain field here, with no refresh of dimensions; the game keeps the pose in synched
        // data and refreshes dimensions when it changes.
        this.pose = pose;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other);
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    // Authority

    public boolean isClientAuthoritative() {
        return false;
    }

    protected boolean isLocalClientAuthoritative() {
        return false;
    }

    public boolean isLocalInstanceAuthoritative() {
        return !level.isClientSide();
    }

    // Riding

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean canRide(Entity vehicle) {
        // The game also needs the boarding cooldown to have run out.
        return !isShiftKeyDown();
    }

    public boolean isShiftKeyDown() {
        return false;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvents) {
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : getPassengers()) p.stopRiding();
    }

    public Entity getControllingPassenger() {
        return null;
    }

    public final void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        // Any entity is moved, rider or not; the game first returns unless
        // hasPassenger(passenger).
        Vec3 at = position.add(0, getBbHeight(), 0).subtract(passenger.getVehicleAttachmentPoint(this));
        move.accept(passenger, at.x, at.y, at.z);
    }

    public void onPassengerTurned(Entity passenger) {
    }

    /** A player's use of this entity; nothing happens unless the entity says so. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, Vec3 location) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** Where on this entity it sits on a vehicle, relative to its feet. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    public Vec3 getDismountLocationForPassenger(net.minecraft.world.entity.LivingEntity passenger) {
        return new Vec3(getX(), bb.maxY, getZ());
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    // Life cycle

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        // Only last position and facing are kept; the game's baseTick also handles fluids, fire,
        // lava, portals and falling out of the world.
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = yRot;
        xRotO = xRot;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public void discard() {
        // Only marks and unmounts; the game also tells the level's entity callback to remove the
        // entity.
        removed = true;
        ejectPassengers();
        stopRiding();
    }

    /** Saves position, facing and id, then the subclass's own values. */
    public void saveWithoutId(ValueOutput output) {
        // Keys differ from the game, which writes Pos, Motion and Rotation lists, a UUID int
        // array, and fire, air and fall values.
        output.putString("UUID", uuid.toString());
        output.putDouble("X", position.x);
        output.putDouble("Y", position.y);
        output.putDouble("Z", position.z);
        output.putFloat("YRot", yRot);
        output.putFloat("XRot", xRot);
        addAdditionalSaveData(output);
    }

    public void load(ValueInput input) {
        input.getString("UUID").map(UUID::fromString).ifPresent(this::setUUID);
        setPos(input.getDoubleOr("X", 0.0), input.getDoubleOr("Y", 0.0), input.getDoubleOr("Z", 0.0));
        setYRot(input.getFloatOr("YRot", 0.0F));
        setXRot(input.getFloatOr("XRot", 0.0F));
        readAdditionalSaveData(input);
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
