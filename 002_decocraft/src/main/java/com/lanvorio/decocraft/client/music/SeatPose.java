/*
 * Poses that come from what a player sits or lies on.
 * - pose: the seat pose a seated player holds: the seat's source entry lists its poses (seat_pose)
 *   and the seat rolls one of them when the player boards (DecoSeatEntity.poseIndex).
 * - posesArms: the player sits in a posed seat, whose pose owns the arms.
 * - sleepLean: how far a player sleeping on a deco bed leans up, in degrees: the bed model's
 *   sleeping node group (sleeping_node* / bed_node*, as DecoBedBlock finds its sleep spots) turned
 *   about x, by its own rotation plus what the bed's animation turns it by now (a bed whose back
 *   rises). The animation runs on the block's own clock, so the partial tick is not needed.
 * Choices the tree left open: every seat pose owns the arms; the lean is that group's x rotation.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

public final class SeatPose {
    private SeatPose() {
    }

    /** The seat pose the player holds, or null when not sitting in a posed seat. */
    static @Nullable String pose(Player player) {
        if (!(player.getVehicle() instanceof DecoSeatEntity seat) || seat.sourcePos() == null) return null;
        Block block = player.level().getBlockState(seat.sourcePos()).getBlock();
        JsonContainer.Entry meta = block instanceof DecocraftBlock deco ? deco.meta
                : block instanceof DecoAnimatedBlock animated ? animated.meta : null;
        List<String> poses = meta != null ? meta.seat_pose : null;
        return poses == null || poses.isEmpty() ? null : poses.get(Math.floorMod(seat.poseIndex(), poses.size()));
    }

    public static boolean posesArms(Player player) {
        return pose(player) != null;
    }

    public static float sleepLean(Player player, float partialTicks) {
        BlockPos bed = player.isSleeping() ? player.getSleepingPos().orElse(null) : null;
        if (bed == null || !(player.level().getBlockState(bed).getBlock() instanceof DecoBedBlock block) || block.model == null) return 0f;
        for (BBModelParts.ElementBase node : block.model.outlinerFlatList) {
            String name = node.name == null ? "" : node.name.toLowerCase(Locale.ROOT);
            if (!(node instanceof BBModelParts.OutlinerGroup) || !name.startsWith("sleeping_node") && !name.startsWith("bed_node")) continue;
            float lean = node.rotation.x;
            if (player.level().getBlockEntity(bed) instanceof AnimatedTileEntity te) {
                float[] turn = te.getKeyframes().getOrDefault(node.uuid, Map.of()).get(BBModelParts.Channel.ROTATION);
                if (turn != null) lean += turn[0];
            }
            return lean;
        }
        return 0f;
    }
}
