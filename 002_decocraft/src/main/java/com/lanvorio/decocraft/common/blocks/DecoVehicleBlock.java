/*
 * The parked form of a vehicle: an animated block that knows its vehicle profile (seats, size,
 * hands and feet, from the model) and its kind (the rules named by the entry's "vehicle"). A plain
 * click on it turns it into a DecoVehicleEntity standing where the block stood, facing as the
 * block faced, and boards the player into the seat picked from their look; the entity parks back
 * into this block (or its land form) when left alone. Sneaking clicks keep the animated block's
 * own behaviour.
 * - itemForm: what the vehicle drops and stows as; the same order as the block's loot: the entry's
 *   loot, else its land form's item, else its own item.
 * - landForm: the block it parks as on land ("land_form"), or null to park as itself.
 * - floats: vehicles bound to water are placed on the water's surface.
 * Seats of the parked block are where the entity would put them: the block's bottom centre, the
 * carrier heading being the block's model yaw less the profile's model yaw (the reverse of how
 * the entity parks).
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleKinds;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;
import com.lanvorio.decocraft.common.vehicles.locomotion.WaterLocomotion;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class DecoVehicleBlock extends DecoAnimatedBlock {

    /** The vehicle profile the model gives (no seats when the model has none). */
    public final VehicleProfile profile;

    /** The default kind when the entry names none, or one not known. */
    public final VehicleKind kind;

    public DecoVehicleBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(meta, model, blockKey);
        this.profile = new VehicleProfile(model, meta.scale > 0 ? meta.scale : 1f);
        this.kind = VehicleKinds.get(meta.vehicle);
    }

    public boolean floats() {
        return kind != null && WaterLocomotion.waterBound(kind);
    }

    public Item itemForm() {
        ItemStack loot = DecocraftBlock.lootStack(meta);
        if (loot != null) return loot.getItem();
        Block land = landForm();
        return land != null ? land.asItem() : asItem();
    }

    public @Nullable Block landForm() {
        return meta.land_form == null || meta.land_form.isEmpty() ? null : ModuleBlocks.DECOBLOCKS.get(meta.land_form);
    }

    /** The seat picked from the player's look, or -1 when the vehicle has none. */
    public int seatFor(BlockState state, Level level, BlockPos pos, Player player, Vec3 hit) {
        if (profile == null || profile.seats.isEmpty()) return -1;
        return profile.pickSeat(seat -> seatWorld(state, level, pos, seat), seat -> true, player, hit);
    }

    public Vec3 seatWorld(BlockState state, Level level, BlockPos pos, int seat) {
        Vec3 base = Vec3.atBottomCenterOf(pos);
        if (profile == null || seat < 0 || seat >= profile.seats.size()) return base;
        return base.add(DecoVehicleEntity.seatOffset(profile.seats.get(seat), carrierYaw(state, level, pos), 0F, 0F, profile.modelYaw));
    }

    private float carrierYaw(BlockState state, Level level, BlockPos pos) {
        return DecoFootprint.yaw(state, DecoFootprint.subRotation(level, pos)) - (profile != null ? profile.modelYaw : 0F);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        int seat = player.isSecondaryUseActive() ? -1 : seatFor(state, level, pos, player, hit.getLocation());
        if (seat < 0) return super.useWithoutItem(state, level, pos, player, hit);
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        DecoVehicleEntity vehicle = new DecoVehicleEntity(level, meta.decoref != null ? meta.decoref : meta.material);
        Vec3 at = Vec3.atBottomCenterOf(pos);
        vehicle.setPos(at.x, at.y, at.z);
        float yaw = carrierYaw(state, level, pos);
        vehicle.setYRot(yaw);
        vehicle.yRotO = yaw;
        // The block goes first so the vehicle does not start inside it.
        level.removeBlock(pos, false);
        level.addFreshEntity(vehicle);
        vehicle.board(player, seat);
        return InteractionResult.CONSUME;
    }
}
