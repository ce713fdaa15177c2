/*
 * Runs at the start of the server's respawn lookup. If the block at the stored respawn position is
 * a DecoBedBlock, it picks a standing spot and returns it at once. For any other block it returns
 * without touching the callback, so vanilla handling runs unchanged.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets players respawn at DecoBeds.
 * <p>
 * Intercepts {@code ServerPlayer.findRespawnAndUseSpawnBlock} and, when the respawn block
 * is a DecoBed, returns a {@code RespawnPosAngle} next to (or on top of) the bed.
 */
@Mixin(ServerPlayer.class)
public abstract class DecoBedRespawnMixin {

    /**
     * With require = 0, a missing target method does not fail mixin loading; this injection is
     * simply skipped.
     */
    @Inject(method = "findRespawnAndUseSpawnBlock", at = @At("HEAD"), cancellable = true, require = 0)
    private static void decocraft$handleDecoBedRespawn(ServerLevel serverLevel,
                                                        ServerPlayer.RespawnConfig respawnConfig,
                                                        boolean forced,
                                                        CallbackInfoReturnable<Optional<?>> cir) {
        // Only the stored block position is used here. The forced flag and the rest of the respawn
        // config are not read.
        LevelData.RespawnData respawnData = respawnConfig.respawnData();
        BlockPos blockPos = respawnData.pos();

        BlockState blockState = serverLevel.getBlockState(blockPos);
        if (!(blockState.getBlock() instanceof DecoBedBlock)) {
            return; // Not a DecoBed, let vanilla handle
        }

        // Find a valid standing position at the DecoBed
        Direction facing = blockState.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);

        // Try positions around the bed: left side, right side, front, back
        Direction[] tryDirs = {facing.getClockWise(), facing.getCounterClockWise(), facing, facing.getOpposite()};

        net.minecraft.world.phys.Vec3 respawnPos = null;
        for (Direction dir : tryDirs) {
            BlockPos tryPos = blockPos.relative(dir);
            // Check both the feet and head position are air
            if (serverLevel.getBlockState(tryPos).isAir() && serverLevel.getBlockState(tryPos.above()).isAir()) {
                // Feet go at the floor-level centre of the free block. For example, tryPos (10,
                // 64, -3) gives (10.5, 64.0, -2.5).
                respawnPos = net.minecraft.world.phys.Vec3.atBottomCenterOf(tryPos);
                break;
            }
        }

        // Reached only when all four neighbours fail the two-block air check. For a bed at (10,
        // 64, -3), this gives (10.5, 64.6, -2.5), just above the bed block's base.
        if (respawnPos == null) {
            // Fallback: place on top of the bed
            respawnPos = new net.minecraft.world.phys.Vec3(
                blockPos.getX() + 0.5, blockPos.getY() + 0.6, blockPos.getZ() + 0.5);
        }

        // Create RespawnPosAngle using reflection
        try {
            Class<?> rpaClass = Class.forName("net.minecraft.server.level.ServerPlayer$RespawnPosAngle");
            java.lang.reflect.Method ofMethod = rpaClass.getDeclaredMethod("of", net.minecraft.world.phys.Vec3.class, BlockPos.class, float.class);
            ofMethod.setAccessible(true);
            // of is static, so the receiver is null. It gets the chosen position, the bed position
            // as the respawn block, and an angle of 0.
            Object result = ofMethod.invoke(null, respawnPos, blockPos, 0.0f);
            // Because the injection is cancellable, setting a return value ends the method here,
            // and vanilla's own bed checks never run for DecoBeds.
            cir.setReturnValue(Optional.of(result));
        } catch (Exception e) {
            // Log the failure; vanilla handling continues
            Decocraft.LOGGER.error("DecoBed respawn failed — could not create RespawnPosAngle", e);
        }
    }
}
