// Stand-in for Fabric API's EntitySleepEvents: hooks into sleeping in beds.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.util.EventResult;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only six of the sleep events are defined here, while Fabric API also has START_SLEEPING,
 * ALLOW_NEARBY_MONSTERS, ALLOW_SETTING_SPAWN and others.
 */
public final class EntitySleepEvents {
    /** The first listener that names a problem stops the sleep. */
    public static final Event<AllowSleeping> ALLOW_SLEEPING = new Event<>(listeners -> (player, pos) -> {
        for (AllowSleeping l : listeners) {
            Player.BedSleepingProblem problem = l.allowSleep(player, pos);
            if (problem != null) return problem;
        }
        return null;
    });
    /** The first listener that does not pass decides. */
    public static final Event<AllowBed> ALLOW_BED = new Event<>(listeners -> (entity, pos, state, vanillaResult) -> {
        for (AllowBed l : listeners) {
            EventResult result = l.allowBed(entity, pos, state, vanillaResult);
            if (result != EventResult.PASS) return result;
        }
        return EventResult.PASS;
    });
    /** Whether the time lets a sleeper stay asleep: the first listener that does not pass decides. */
    public static final Event<AllowSleepTime> ALLOW_SLEEP_TIME = new Event<>(listeners -> (player, pos, vanillaResult) -> {
        for (AllowSleepTime l : listeners) {
            EventResult result = l.allowSleepTime(player, pos, vanillaResult);
            if (result != EventResult.PASS) return result;
        }
        return EventResult.PASS;
    });
    public static final Event<AllowResettingTime> ALLOW_RESETTING_TIME = new Event<>(listeners -> player -> {
        for (AllowResettingTime l : listeners) if (!l.allowResettingTime(player)) return false;
        return true;
    });
    public static final Event<StopSleeping> STOP_SLEEPING = new Event<>(listeners -> (entity, pos) -> {
        for (StopSleeping l : listeners) l.onStopSleeping(entity, pos);
    });
    /** Each listener gets the direction the previous one returned. */
    public static final Event<ModifySleepingDirection> MODIFY_SLEEPING_DIRECTION = new Event<>(listeners -> (entity, pos, direction) -> {
        for (ModifySleepingDirection l : listeners) direction = l.modifySleepDirection(entity, pos, direction);
        return direction;
    });

    private EntitySleepEvents() {
    }

    @FunctionalInterface
    public interface AllowSleeping {
        Player.BedSleepingProblem allowSleep(Player player, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface AllowBed {
        EventResult allowBed(LivingEntity entity, BlockPos sleepingPos, BlockState state, boolean vanillaResult);
    }

    @FunctionalInterface
    public interface AllowSleepTime {
        EventResult allowSleepTime(Player player, BlockPos sleepingPos, boolean vanillaResult);
    }

    @FunctionalInterface
    public interface AllowResettingTime {
        boolean allowResettingTime(Player player);
    }

    @FunctionalInterface
    public interface StopSleeping {
        void onStopSleeping(LivingEntity entity, BlockPos sleepingPos);
    }

    @FunctionalInterface
    public interface ModifySleepingDirection {
        Direction modifySleepDirection(LivingEntity entity, BlockPos sleepingPos, Direction sleepingDirection);
    }
}
