/*
 * Turns a block into a stored structure, either at once or after growth time builds up. The
 * server-side tick drives everything. Instant blocks test the whole rotated footprint with
 * canPlaceStructure and place once. Regular blocks count growthTicks while canGrow finds the
 * column above clear, and applyBonemeal adds to the same counter. When the count reaches the
 * limit, placeStructure loads the chosen variant's template, rotates it by the source block's
 * facing about the source position, clears the source block, places the template and then adjusts
 * animated block entities inside it.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleTileEntities;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class GrowableTileEntity extends BlockEntity {

    private static final String NBT_GROWTH_TICKS = "growthTicks";
    private static final String NBT_SELECTED_VARIANT = "selectedVariant";
    /**
     * Shared target for tick growth and bonemeal; isFullyGrown and both placement triggers compare
     * growthTicks against it.
     */
    private static final int MAX_GROWTH_TICKS = 24000;
    /**
     * Base for the bonemeal roll: each use adds half of it plus a random value below it, so 4000
     * to 11999 ticks. Three to six uses therefore finish growth from zero.
     */
    private static final int BONEMEAL_BOOST = 8000; // 33% of total

    private int growthTicks = 0;
    /**
     * Template name under the decocraft structures data folder; it is picked at construction but
     * replaced by the saved value on load.
     */
    private String selectedVariant;
    private String[] variants;
    /**
     * Cached template height, -1 until getStructureHeight reads it successfully; it is not saved,
     * so a loaded entity reads the template again.
     */
    private int structureHeight = -1;
    /**
     * Copied from the block's metadata in the constructor rather than saved, so it always follows
     * the block's current definition.
     */
    private boolean instant = false;
    /**
     * Set just before the single instant placement so the tick never tries again; not saved.
     */
    private boolean placed = false;

    /**
     * Reads the variant list and instant flag from the GrowableBlock metadata. With any other
     * block, or missing metadata, variants and selectedVariant stay null unless a saved variant is
     * loaded later.
     */
    public GrowableTileEntity(BlockPos pos, BlockState state) {
        super(ModuleTileEntities.GROWABLE, pos, state);
        if (state.getBlock() instanceof com.lanvorio.decocraft.common.blocks.GrowableBlock growableBlock) {
            if (growableBlock.meta != null && growableBlock.meta.structures != null) {
                this.variants = growableBlock.meta.structures;
                this.instant = growableBlock.meta.instant;
                // Select a random variant when the TileEntity is first created
                if (variants.length > 0) {
                    // A fresh random pick happens on every construction, including when a saved
                    // entity is recreated; loadAdditional then overwrites it with the saved name.
                    selectedVariant = variants[new Random().nextInt(variants.length)];
                }
            }
        }
    }

    /**
     * Returns at once on the client, so client copies never grow or place.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, GrowableTileEntity blockEntity) {
        if (level.isClientSide()) {
            return;
        }

        // Handle instant blocks
        if (blockEntity.instant && !blockEntity.placed) {
            // Instant blocks recheck every tick until the full footprint is free, while regular
            // blocks only ever test the column above.
            if (blockEntity.canPlaceStructure(level, pos)) {
                // Flagged before placing because placement clears the source block; the flag also
                // stops further attempts if placement returns early without a template.
                blockEntity.placed = true;
                blockEntity.placeStructure((ServerLevel) level, pos);
            }
            return;
        }

        // Regular growable blocks
        if (blockEntity.instant) {
            return;
        }

        // Growth pauses without losing progress while anything other than air or leaves sits in
        // the clearance column.
        if (blockEntity.canGrow(level, pos)) {
            blockEntity.growthTicks++;

            // Check if fully grown (20 minutes)
            if (blockEntity.growthTicks >= MAX_GROWTH_TICKS) {
                // If the template resource is missing, the source block stays and this call
                // repeats on every later growing tick.
                blockEntity.placeStructure((ServerLevel) level, pos);
            }
        }

        // Mark for saving periodically
        if (blockEntity.growthTicks % 100 == 0) {
            // Requests a save only when the counter is a multiple of 100, for example at ticks
            // 100, 200 and 300, rather than on every tick.
            blockEntity.setChanged();
        }
    }

    /**
     * Ignores instant blocks and blocked growth just like the tick path, so bonemeal cannot bypass
     * the clearance check.
     */
    public void applyBonemeal(net.minecraft.util.RandomSource random) {
        if (instant) {
            return; // instant blocks reject bonemeal
        }
        if (!canGrow(level, worldPosition)) {
            return;
        }
        // Random boost between 4000-12000 ticks
        int boost = BONEMEAL_BOOST / 2 + random.nextInt(BONEMEAL_BOOST);
        // Example: a roll of 2000 adds 6000, so a block at 19000 ticks reaches 25000 and places at
        // once below.
        growthTicks += boost;
        this.setChanged();
        // If fully grown after bonemeal, place structure immediately
        if (growthTicks >= MAX_GROWTH_TICKS && level instanceof ServerLevel serverLevel) {
            placeStructure(serverLevel, worldPosition);
        }
    }

    public boolean isInstant() {
        return instant;
    }

    /**
     * Returns true when the template cannot be located, read or inspected, so those cases go on to
     * placeStructure. It returns false only when no variant is set or a non-replaceable block
     * overlaps a non-air template block.
     */
    private boolean canPlaceStructure(Level level, BlockPos pos) {
        if (level == null || selectedVariant == null) {
            return false;
        }

        try {
            String path = "/data/decocraft/structures/" + selectedVariant + ".nbt";
            java.io.InputStream stream = this.getClass().getResourceAsStream(path);
            if (stream == null) return true;

            net.minecraft.nbt.CompoundTag nbt = net.minecraft.nbt.NbtIo.readCompressed(stream, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            stream.close();

            StructureTemplate template = new StructureTemplate();
            template.load(
                level.registryAccess().lookupOrThrow(Registries.BLOCK),
                nbt
            );

            Vec3i size = template.getSize();
            Rotation rotation = getPlacementRotation(level, pos);
            BlockPos pivot = getStructurePivot(size);
            // Integer halves centre the template: for a 5 by 5 template the origin is pos offset
            // by -2, 0, -2, and the pivot 2, 0, 2 then lands on pos, so rotation turns the
            // structure around the source block.
            BlockPos origin = pos.offset(-size.getX() / 2, 0, -size.getZ() / 2);

            // Check all non-air blocks in structure
            java.util.List<StructureTemplate.StructureBlockInfo> blocks = java.util.List.of();
            try {
                // Reads the template's private palettes list by reflection and checks only the
                // first palette; if the field cannot be read, the check is skipped and placement
                // is allowed.
                java.lang.reflect.Field field = StructureTemplate.class.getDeclaredField("palettes");
                field.setAccessible(true);
                java.util.List<StructureTemplate.Palette> palettes = (java.util.List<StructureTemplate.Palette>) field.get(template);
                if (!palettes.isEmpty()) {
                    blocks = palettes.get(0).blocks();
                }
            } catch (Exception e) {
                return true;
            }

            for (StructureTemplate.StructureBlockInfo info : blocks) {
                if (info.state().isAir()) continue;

                // Uses the same rotation, pivot and origin as placeStructure, so each checked
                // position matches where the block will land.
                BlockPos rotated = StructureTemplate.transform(info.pos(), Mirror.NONE, rotation, pivot);
                BlockPos check = origin.offset(rotated.getX(), rotated.getY(), rotated.getZ());

                // Skip the source block position (it gets replaced by the structure)
                if (check.equals(pos)) continue;

                BlockState worldState = level.getBlockState(check);

                // Allow placement on empty space, leaves, or any replaceable block
                if (!worldState.isAir() && !isLeaves(worldState) && !worldState.canBeReplaced()) {
                    return false;
                }
            }

            return true;

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Tests only the column directly above pos, as many blocks high as the template; a template
     * height of 0 becomes 6.
     */
    private boolean canGrow(Level level, BlockPos pos) {
        if (level == null) return false;

        int clearance = getStructureHeight();
        if (clearance <= 0) clearance = 6;

        // Allow growth through air and leaves
        for (int y = 1; y <= clearance; y++) {
            BlockState above = level.getBlockState(pos.above(y));
            if (!above.isAir() && !isLeaves(above)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Caches the height only on success; a missing or unreadable resource returns 6 each time
     * without caching, so the load is retried on later calls.
     */
    private int getStructureHeight() {
        if (structureHeight >= 0) {
            return structureHeight;
        }

        if (selectedVariant == null || selectedVariant.isEmpty()) {
            return 6;
        }

        try {
            String path = "/data/decocraft/structures/" + selectedVariant + ".nbt";
            java.io.InputStream stream = this.getClass().getResourceAsStream(path);
            if (stream == null) return 6;

            net.minecraft.nbt.CompoundTag nbt = net.minecraft.nbt.NbtIo.readCompressed(stream, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            stream.close();

            StructureTemplate template = new StructureTemplate();
            template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), nbt);

            structureHeight = template.getSize().getY();
            return structureHeight;

        } catch (Exception e) {
            return 6;
        }
    }

    /**
     * Instant blocks count as grown from the start, whether or not they have placed.
     */
    public boolean isFullyGrown() {
        return instant || growthTicks >= MAX_GROWTH_TICKS;
    }

    /**
     * A block matching either the leaves tag or the LeavesBlock class counts as leaves.
     */
    private boolean isLeaves(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock;
    }

    /**
     * Does nothing when no variant is set or the resource is missing; any exception is swallowed,
     * and the source block is gone only if it came after the clearing step.
     */
    private void placeStructure(ServerLevel level, BlockPos pos) {
        if (selectedVariant == null || selectedVariant.isEmpty()) {
            return;
        }

        try {
            String path = "/data/decocraft/structures/" + selectedVariant + ".nbt";
            java.io.InputStream stream = this.getClass().getResourceAsStream(path);

            if (stream == null) {
                return;
            }

            net.minecraft.nbt.CompoundTag nbt = net.minecraft.nbt.NbtIo.readCompressed(stream, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            stream.close();

            // The rotation must be read before the source block is replaced with air, because
            // getPlacementRotation takes the facing from the block state at pos.
            StructureTemplate template = new StructureTemplate();
            template.load(
                level.registryAccess().lookupOrThrow(Registries.BLOCK),
                nbt
            );

            // Calculate rotation based on source block's horizontal rotation
            Rotation rotation = getPlacementRotation(level, pos);

            // Remove the source block
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

            // Apply rotation and ignore waterlogged blocks
            Vec3i size = template.getSize();
            BlockPos placementPos = pos.offset(-size.getX() / 2, 0, -size.getZ() / 2);
            BlockPos pivot = getStructurePivot(size);
            // The pivot is relative to the origin, matching canPlaceStructure, so the checked and
            // placed footprints agree.
            StructurePlaceSettings placementData = new StructurePlaceSettings()
                .setRotation(rotation)
                .setRotationPivot(pivot)
                .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING)
                .addProcessor(com.lanvorio.decocraft.common.structure.AirOnlyStructureProcessor.INSTANCE);

            // Place the structure
            template.placeInWorld(level, placementPos, placementPos, placementData, level.getRandom(), 3);

            // Rotate animated blocks' sub-rotations to match the placement rotation
            rotateAnimatedSubRotations(level, placementPos, size, rotation);

        } catch (Exception e) {
        }
    }

    /**
     * North leaves the template as stored, and each other facing turns it by that many quarter
     * turns clockwise; states without a horizontal facing get no rotation.
     */
    private Rotation getPlacementRotation(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return Rotation.NONE;
        }

        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);

        // Rotate based on the source block's facing direction
        return switch (facing) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Template-relative centre at ground level with integer halves, for example 1, 0, 3 for a
     * template 3 wide and 6 deep.
     */
    private BlockPos getStructurePivot(Vec3i size) {
        return new BlockPos(size.getX() / 2, 0, size.getZ() / 2);
    }

    /**
     * Scans every position in the rotated structure's box and advances sub-rotations of
     * AnimatedTileEntity instances found there; other block entities are untouched.
     */
    private void rotateAnimatedSubRotations(ServerLevel level, BlockPos placementPos, Vec3i size, Rotation rotation) {
        if (rotation == Rotation.NONE) return;

        // Relies on Rotation's declaration order NONE, CLOCKWISE_90, CLOCKWISE_180,
        // COUNTERCLOCKWISE_90, giving 2, 4 or 6 steps of an eight-step cycle, two per quarter
        // turn.
        int delta = (rotation.ordinal() * 2) % 8;
        BlockPos pivot = getStructurePivot(size);

        // Compute the transformed bounding box of the structure
        BlockPos[] corners = {
            new BlockPos(0, 0, 0),
            new BlockPos(size.getX() - 1, 0, 0),
            new BlockPos(0, 0, size.getZ() - 1),
            new BlockPos(size.getX() - 1, 0, size.getZ() - 1)
        };

        // A quarter turn swaps width and depth, so 5 wide and 3 deep becomes 3 wide and 5 deep;
        // the box is therefore rebuilt from the four transformed corners instead of reusing size.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (BlockPos c : corners) {
            BlockPos t = StructureTemplate.transform(c, Mirror.NONE, rotation, pivot);
            if (t.getX() < minX) minX = t.getX();
            if (t.getX() > maxX) maxX = t.getX();
            if (t.getZ() < minZ) minZ = t.getZ();
            if (t.getZ() > maxZ) maxZ = t.getZ();
        }

        BlockPos min = placementPos.offset(minX, 0, minZ);
        // Spans the full template height upward from the placement level.
        BlockPos max = placementPos.offset(maxX, size.getY() - 1, maxZ);

        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            var be = level.getBlockEntity(p);
            if (be instanceof AnimatedTileEntity ate) {
                int current = ate.getSubRotation();
                // Zero means no sub-rotation and is left alone; values 1 to 8 are shifted and
                // wrapped back into 1 to 8.
                if (current > 0) {
                    // Example: current 7 with delta 4 gives ((6 + 4) % 8) + 1 = 3.
                    int rotated = ((current - 1 + delta) % 8) + 1;
                    ate.setSubRotation(rotated);
                }
            }
        }
    }

    /**
     * Leaves a field unchanged when its key is absent, so an entity saved without a variant keeps
     * the constructor's random pick.
     */
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.getInt(NBT_GROWTH_TICKS).ifPresent(ticks -> this.growthTicks = ticks);
        input.getString(NBT_SELECTED_VARIANT).ifPresent(variant -> this.selectedVariant = variant);
    }

    /**
     * Saves only the counter and the variant; instant comes from the block, while placed and
     * structureHeight start fresh after loading.
     */
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt(NBT_GROWTH_TICKS, growthTicks);
        if (selectedVariant != null) {
            output.putString(NBT_SELECTED_VARIANT, selectedVariant);
        }
    }

    /**
     * Carries the same two values to clients in the initial chunk data.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registryLookup) {
        CompoundTag nbt = super.getUpdateTag(registryLookup);
        nbt.putInt(NBT_GROWTH_TICKS, growthTicks);
        if (selectedVariant != null) {
            nbt.putString(NBT_SELECTED_VARIANT, selectedVariant);
        }
        return nbt;
    }

    /**
     * The packet is built from getUpdateTag, so block updates deliver the same values.
     */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
