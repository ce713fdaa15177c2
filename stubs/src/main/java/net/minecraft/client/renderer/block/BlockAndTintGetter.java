// Stand-in for Minecraft's BlockAndTintGetter: a block view that also knows face shading.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;

public interface BlockAndTintGetter extends BlockGetter {
    default CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }
}
