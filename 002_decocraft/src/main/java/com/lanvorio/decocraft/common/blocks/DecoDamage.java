/*
 * Blocks that hurt: a living entity standing in or on a block whose entry has "damage" takes the
 * entry's damage amount. The check runs on every server tick in every level, but only once some
 * block has damage (ANY): ModuleBlocks sets ANY when it registers such a block, which also loads
 * this class and so hooks the tick. The usual hurt cooldown spaces the hits out.
 * Decisions (the tree shows no choice): the cells checked are the one the entity stands in and
 * the one under its feet (a filler cell counts as its master); the damage is of the generic kind.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public final class DecoDamage {

    /** Whether any registered block has damage; nothing is checked while it is false. */
    public static boolean ANY;

    static {
        ServerTickEvents.END_SERVER_TICK.register(DecoDamage::tick);
    }

    private DecoDamage() {
    }

    private static void tick(MinecraftServer server) {
        if (!ANY) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                    continue;
                }
                JsonContainer.Damage damage = damageOf(level.getBlockState(entity.blockPosition()).getBlock());
                if (damage == null) {
                    damage = damageOf(DecoFillerBlock.bounceBlock(entity, level.getBlockState(entity.getOnPosLegacy()).getBlock()));
                }
                if (damage != null) {
                    living.hurtServer(level, living.damageSources().generic(), damage.amount);
                }
            }
        }
    }

    @Nullable
    private static JsonContainer.Damage damageOf(Block block) {
        JsonContainer.Entry meta = block instanceof DecocraftBlock deco ? deco.meta
                : block instanceof DecoAnimatedBlock animated ? animated.meta : null;
        return meta != null ? meta.damage : null;
    }
}
