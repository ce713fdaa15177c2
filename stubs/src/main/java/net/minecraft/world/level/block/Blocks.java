// Stand-in for Minecraft's Blocks: the vanilla blocks this project names.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new Block(props("air").noCollision().noLootTable()) {
        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.phys.shapes.CollisionContext c) {
            return net.minecraft.world.phys.shapes.Shapes.empty();
        }

        @Override
        protected boolean canBeReplaced(net.minecraft.world.level.block.state.BlockState s) {
            return true;
        }

        @Override
        protected RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState s) {
            return RenderShape.INVISIBLE;
        }
    });

    public static final Block WATER = register("water", new Block(props("water").noCollision().noLootTable()) {
        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.BlockGetter l, net.minecraft.core.BlockPos p, net.minecraft.world.phys.shapes.CollisionContext c) {
            return net.minecraft.world.phys.shapes.Shapes.empty();
        }

        @Override
        protected boolean canBeReplaced(net.minecraft.world.level.block.state.BlockState s) {
            return true;
        }

        @Override
        protected net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.world.level.block.state.BlockState s) {
            return net.minecraft.world.level.material.Fluids.WATER.getSource(false);
        }
    });

    private Blocks() {
    }

    private static BlockBehaviour.Properties props(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name)));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), block);
    }
}
