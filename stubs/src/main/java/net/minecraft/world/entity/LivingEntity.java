// Stand-in for Minecraft's LivingEntity: an entity with hands, a body facing and sleep.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yHeadRot;
    public float yHeadRotO;
    public boolean swinging;
    /** Swing progress (0 to 1) this tick and last tick. */
    public float attackAnim, oAttackAnim;
    public InteractionHand swingingArm;
    private BlockPos sleepingPos;
    private float health = 20.0F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        health = input.getFloatOr("Health", 20.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
    }

    public float getHealth() {
        return health;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0) return false;
        health = Math.max(0.0F, health - amount);
        return true;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        int damage = (int) Math.ceil((fallDistance - 3.0) * multiplier);
        if (damage <= 0) return false;
        if (level() instanceof ServerLevel server) hurtServer(server, source, damage);
        return true;
    }

    /** Getting off on the server sets the entity down where the vehicle says, unless the vehicle is gone. */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && !vehicle.isRemoved() && !level().isClientSide()) setPos(vehicle.getDismountLocationForPassenger(this));
    }

    @Override
    public void setYBodyRot(float yRot) {
        this.yBodyRot = yRot;
    }

    @Override
    public void setYHeadRot(float yRot) {
        this.yHeadRot = yRot;
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public float getAttackAnim(float partialTick) {
        return oAttackAnim + (attackAnim - oAttackAnim) * partialTick;
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    /** The way the game's own bed the entity sleeps in faces: null in any other block, and the stand-in has no such beds. */
    public net.minecraft.core.Direction getBedOrientation() {
        return null;
    }

    public boolean hasInfiniteMaterials() {
        return false;
    }

    public java.util.List<Pose> getDismountPoses() {
        return java.util.List.of(Pose.STANDING);
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** A sleeper wakes up when its bed is gone. */
    @Override
    public void tick() {
        super.tick();
        if (isSleeping() && !checkBedExists()) stopSleeping();
    }

    /** Whether the sleeping spot holds a bed; the game's beds are not in this stand-in, so none does. */
    private boolean checkBedExists() {
        return false;
    }

    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        this.sleepingPos = pos;
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    public void stopSleeping() {
        BlockPos pos = sleepingPos;
        sleepingPos = null;
        setPose(Pose.STANDING);
        if (pos != null) net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents.STOP_SLEEPING.invoker().onStopSleeping(this, pos);
    }
}
