// Stand-in for Minecraft's BlockState: one state of a block; forwards to the block's behaviour.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.isInTag(tag, owner);
    }

    public boolean isAir() {
        return owner == Blocks.AIR;
    }

    public boolean canBeReplaced() {
        return owner.canBeReplaced(this);
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public net.minecraft.world.level.block.SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getInteractionShape(BlockGetter level, BlockPos pos) {
        return owner.getInteractionShape(this, level, pos);
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getVisualShape(this, level, pos, context);
    }

    /** Occluding and a full cube where it stands alone (shapes here do not depend on neighbours' blocks). */
    public boolean isSolidRender() {
        if (!owner.properties().canOcclude) return false;
        var boxes = getShape(alone(), BlockPos.ZERO).toAabbs();
        // Needs the shape to be one unit box, so a full cube built from several boxes counts as
        // not solid; the game tests the joined occlusion shape.
        return boxes.size() == 1 && boxes.get(0).equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }

    /**
     * Stops motion (and rain), by the game's old solid rule: forced solid, else a fixed collision shape
     * (never a dynamic one) whose bounds fill most of the cell or its height.
     */
    public boolean blocksMotion() {
        BlockBehaviour.Properties p = owner.properties();
        if (p.forceSolidOn) return true;
        if (p.dynamicShape) return false;
        VoxelShape shape = getCollisionShape(alone(), BlockPos.ZERO);
        if (shape.isEmpty()) return false;
        net.minecraft.world.phys.AABB b = shape.bounds();
        return (b.getXsize() + b.getYsize() + b.getZsize()) / 3 >= 0.7291666666666666 || b.getYsize() >= 1.0;
    }

    /** A getter holding only this state, at the origin. */
    private BlockGetter alone() {
        return new BlockGetter() {
            public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos p) { return null; }
            public BlockState getBlockState(BlockPos p) { return p.equals(BlockPos.ZERO) ? BlockState.this : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
            public net.minecraft.world.level.material.FluidState getFluidState(BlockPos p) { return getBlockState(p).getFluidState(); }
        };
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        var boxes = getCollisionShape(level, pos).toAabbs();
        // Same single-box test, unlike the game, which tests the joined shape.
        return boxes.size() == 1 && boxes.get(0).equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Ignores the face: sturdy only when the whole collision shape is a full block, where the
        // game checks the support shape on that face alone.
        return isCollisionShapeFullBlock(level, pos);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(net.minecraft.server.level.ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) {
        return owner.getCloneItemStack(level, pos, this, includeData);
    }
}
