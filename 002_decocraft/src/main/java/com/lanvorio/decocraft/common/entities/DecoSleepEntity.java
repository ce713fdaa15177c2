/*
 * Keeps track of one player napping on a deco block. The server holds the player's UUID for
 * lookups, and the player's entity id is synced in SLEEPER so isNapping can match on either side.
 * On the server, each tick clears the sleeper and ends the cosmetic sleep once the player is gone,
 * dead or awake. If the source block becomes air, it wakes any sleeper and discards itself.
 * Otherwise it discards itself once the grace period has run out with nobody sleeping. Nothing is
 * saved, so after a reload it has no source and no sleeper and expires after the grace period.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.DecoSleepEvents;
import com.lanvorio.decocraft.common.ModuleEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible entity that tracks a player napping on a deco block. It ends the
 * cosmetic sleep (see DecoSleepEvents) when the player wakes, wakes the player
 * when the source block is removed, and discards itself once nobody sleeps on
 * it after a grace window.
 */
public class DecoSleepEntity extends Entity {
    /**
     * Holds the sleeping player's entity id, or -1 when nobody sleeps here.
     */
    private static final EntityDataAccessor<Integer> SLEEPER =
            SynchedEntityData.defineId(DecoSleepEntity.class, EntityDataSerializers.INT);

    private int graceTicks = 40;
    @Nullable
    private UUID sleepingPlayerUUID = null;
    private BlockPos source;
    /** Index of the sleep node the player occupies. */
    private int nodeIndex = 0;

    public DecoSleepEntity(EntityType<DecoSleepEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public DecoSleepEntity(Level level) {
        super(ModuleEntities.SLEEP, level);
        this.noPhysics = true;
    }

    public DecoSleepEntity(Level level, BlockPos source) {
        this(level);
        this.source = source;
        // Centered on the source block.
        setPos(source.getX() + 0.5, source.getY() + 0.5, source.getZ() + 0.5);
    }

    public void setSleepingPlayer(Player player, int nodeIndex) {
        this.sleepingPlayerUUID = player.getUUID();
        this.nodeIndex = nodeIndex;
        // The UUID serves server-side lookup; the synced entity id lets isNapping match on clients
        // too.
        this.entityData.set(SLEEPER, player.getId());
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;

        if (this.sleepingPlayerUUID != null) {
            Player player = this.level().getPlayerByUUID(this.sleepingPlayerUUID);
            // The player is null when no longer in this level; the cosmetic sleep can only be
            // stopped for a player it finds.
            if (player == null || !player.isAlive() || !player.isSleeping()) {
                if (player != null) DecoSleepEvents.stopCosmeticSleep(player);
                this.sleepingPlayerUUID = null;
                this.entityData.set(SLEEPER, -1);
            }
        }

        // Checked before the grace period: a removed source wakes the sleeper and discards the
        // entity right away.
        if (this.source != null && this.level().getBlockState(this.source).isAir()) {
            if (this.sleepingPlayerUUID != null) {
                Player player = this.level().getPlayerByUUID(this.sleepingPlayerUUID);
                if (player != null) {
                    player.stopSleeping();
                    DecoSleepEvents.stopCosmeticSleep(player);
                }
            }
            this.discard();
            return;
        }
        
        // Gives 40 ticks after spawning before an unused entity discards itself.
        if (this.graceTicks > 0) this.graceTicks--;
        else if (this.sleepingPlayerUUID == null) this.discard();
    }

    @Override
    public boolean canRide(Entity entity) {
        // It can never be ridden.
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // -1 means no sleeper.
        builder.define(SLEEPER, -1);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {

    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {

    }

    @Nullable
    public UUID getSleepingPlayerUUID() {
        return this.sleepingPlayerUUID;
    }

    public int getNodeIndex() {
        return this.nodeIndex;
    }

    /** True while a nap entity near the player's sleeping spot holds exactly this player. */
    public static boolean isNapping(Player player) {
        if (!player.isSleeping()) return false;
        BlockPos bed = player.getSleepingPos().orElse(null);
        // A sleeping player with no sleeping position never counts as napping.
        if (bed == null) return false;
        for (DecoSleepEntity nap : player.level().getEntitiesOfClass(DecoSleepEntity.class,
                new AABB(bed).inflate(1.0))) {
            if (nap.entityData.get(SLEEPER) == player.getId()) return true;
        }
        return false;
    }

    /** The way the bed the sleeping player lies in faces, read from its block (the game's getBedOrientation
     *  answers only for its own beds); null for a block without a facing. */
    @Nullable
    public static Direction bedFacing(Player player) {
        BlockState bed = player.level().getBlockState(player.getSleepingPos().orElseThrow());
        return bed.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? bed.getValue(BlockStateProperties.HORIZONTAL_FACING) : null;
    }

    public BlockPos getSource() {
        return this.source;
    }
}
