// Stand-in for Minecraft's ClientLevel: the level as the client sees it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level implements net.minecraft.client.renderer.block.BlockAndTintGetter {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    private final java.util.Set<net.minecraft.world.level.block.entity.BlockEntity> globallyRendered = new java.util.HashSet<>();

    /** Block entities drawn whatever the camera sees; the host adds them. */
    public java.util.Set<net.minecraft.world.level.block.entity.BlockEntity> getGloballyRenderedBlockEntities() {
        return globallyRendered;
    }

    /** An entity the server sent: the level takes it in, then Fabric's load event fires. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
    }

    /** Tells the level renderer of the change, as the game's client level does. */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
            net.minecraft.world.level.block.state.BlockState newState, int flags) {
        net.minecraft.client.Minecraft.getInstance().levelRenderer.blockChanged(this, pos, oldState, newState, flags);
    }

    @Override
    public void levelEvent(net.minecraft.world.entity.player.Player player, int type, net.minecraft.core.BlockPos pos, int data) {
        if (type == 2001) addDestroyBlockEffect(pos, net.minecraft.world.level.block.Block.stateById(data));
    }

    /** The block's break particles: one shed from each box of its shape. */
    public void addDestroyBlockEffect(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        if (state.isAir()) return;
        for (net.minecraft.world.phys.AABB box : state.getShape(this, pos).toAabbs()) {
            net.minecraft.client.Minecraft.getInstance().particleEngine.add(new net.minecraft.client.particle.TerrainParticle(this,
                    pos.getX() + (box.minX + box.maxX) / 2, pos.getY() + (box.minY + box.maxY) / 2, pos.getZ() + (box.minZ + box.maxZ) / 2, state, pos));
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }
}
