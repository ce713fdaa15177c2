/*
 * Players at instruments they play with their own hands (entries with music and no "held" model;
 * carried ones are HeldPose's). The musician of a playing instrument comes to clients with the
 * block, so this holds for any player.
 * - playing: the player is the musician of such an instrument nearby while its song runs.
 * - role: 0 none; SEATED (1) playing while riding a seat, or sitting on a seat of an instrument
 *   between songs, which also shows the legs; STANDING (2) playing on foot (stand_play).
 * - drumming: playing an instrument whose music has drum_sticks.
 * - stickTip: where a stick points, in the drummer's player model pixels (side 1 the right hand,
 *   0 the left): at the key on that hand's side that is down now, else held LIFT pixels above the
 *   key on that side nearest its shoulder; null when that side has no key. A key's side is the side
 *   of the body it lies on (model +x is the left).
 * Choices the tree left open: the role numbers beyond 1, the sides, LIFT.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class InstrumentPose {
    public static final int SEATED = 1;
    public static final int STANDING = 2;
    /** Pixels a stick is held above its key between strikes. */
    private static final float LIFT = 3f;
    /** The player model's scale, as the living-entity renderer draws it. */
    private static final float MODEL_SCALE = 0.9375f;

    private InstrumentPose() {
    }

    public static boolean playing(Player player) {
        return played(player) != null;
    }

    public static int role(Player player) {
        if (played(player) != null) return player.isPassenger() ? SEATED : STANDING;
        if (player.getVehicle() instanceof DecoSeatEntity seat && seat.sourcePos() != null
                && player.level().getBlockEntity(seat.sourcePos()) instanceof AnimatedTileEntity te && handPlayed(te)) return SEATED;
        return 0;
    }

    public static boolean drumming(LivingEntity entity) {
        AnimatedTileEntity te = played(entity);
        return te != null && te.getMeta().music.drum_sticks;
    }

    public static float @Nullable [] stickTip(LivingEntity drummer, int side) {
        AnimatedTileEntity te = played(drummer);
        if (te == null || !te.getMeta().music.drum_sticks || te.getModel() == null) return null;
        BlockPos pos = te.getBlockPos();
        Direction facing = te.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? te.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        float scale = te.getMeta().scale > 0 ? te.getMeta().scale : 1f;
        long now = te.getLevel().getGameTime();
        float shoulderX = side == 1 ? -5f : 5f;
        float[] tip = null;
        boolean tipDown = false;
        double tipDistance = Double.MAX_VALUE;
        for (int note : MusicPlayer.keyNotes(te.getModel())) {
            float[] key = MusicPlayer.keyPos(te.getModel(), note);
            Vec3 world = DancePlayer.world(pos, facing, scale, key[0], key[1], key[2]);
            float[] at = RiderPose.modelPoint(world.subtract(drummer.position()), drummer.yBodyRot, MODEL_SCALE);
            if (at[0] < 0f != (side == 1)) continue;
            boolean down = te.music().keyDown(note, now);
            double dx = at[0] - shoulderX, dy = at[1] - 2f, dz = at[2];
            double distance = dx * dx + dy * dy + dz * dz;
            if (tip == null || down && !tipDown || down == tipDown && distance < tipDistance) {
                tip = at;
                tipDown = down;
                tipDistance = distance;
            }
        }
        // the model's y grows downward
        if (tip != null && !tipDown) tip[1] -= LIFT;
        return tip;
    }

    /** The instrument the entity plays with its hands right now, or null. */
    private static @Nullable AnimatedTileEntity played(LivingEntity entity) {
        for (AnimatedTileEntity te : Nearby.around(entity))
            if (handPlayed(te) && te.music().playing() && entity.getUUID().equals(te.music().musician())) return te;
        return null;
    }

    private static boolean handPlayed(AnimatedTileEntity te) {
        return te.getMeta() != null && te.getMeta().music != null && te.getMeta().music.held == null && te.music() != null;
    }
}
