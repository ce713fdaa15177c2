// Stand-in for Minecraft's EntityDataSerializers: the synced value kinds this project uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.core.BlockPos;

/**
 * Only five kinds exist here, named by string; the game has many more.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>("string");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = new EntityDataSerializer<>("optional_block_pos");

    private EntityDataSerializers() {
    }
}
