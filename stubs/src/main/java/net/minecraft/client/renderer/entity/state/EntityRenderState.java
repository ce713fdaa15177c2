// Stand-in for Minecraft's EntityRenderState: what an entity renderer extracted for a frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public int id;
    public int lightCoords;
    public boolean isInvisible;
}
