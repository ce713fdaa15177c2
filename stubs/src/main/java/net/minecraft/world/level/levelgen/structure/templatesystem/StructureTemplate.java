// Stand-in for Minecraft's StructureTemplate: a saved structure: its size and block palettes, placed turned and mirrored.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    /** Reads "size", "palette" (or "palettes") and "blocks" from a structure file. */
    public void load(HolderGetter<Block> blocks, CompoundTag tag) {
        // Only size, palettes and blocks are read; the file's entities are not, unlike Minecraft's
        // template.
        palettes.clear();
        ListTag sizeTag = tag.getList("size").orElse(new ListTag());
        size = sizeTag.size() == 3 ? new Vec3i(sizeTag.getInt(0).orElse(0), sizeTag.getInt(1).orElse(0), sizeTag.getInt(2).orElse(0)) : Vec3i.ZERO;
        ListTag blockList = tag.getList("blocks").orElse(new ListTag());
        List<ListTag> stateLists = new ArrayList<>();
        if (tag.contains("palettes")) {
            for (Tag t : tag.getList("palettes").orElse(new ListTag())) stateLists.add((ListTag) t);
        } else {
            stateLists.add(tag.getList("palette").orElse(new ListTag()));
        }
        for (ListTag states : stateLists) {
            List<BlockState> byIndex = new ArrayList<>();
            for (Tag t : states) byIndex.add(readState((Registry<Block>) blocks, (CompoundTag) t));
            List<StructureBlockInfo> infos = new ArrayList<>();
            for (Tag t : blockList) {
                CompoundTag b = (CompoundTag) t;
                ListTag pos = b.getList("pos").orElse(new ListTag());
                int index = b.getIntOr("state", 0);
                BlockState state = index < byIndex.size() ? byIndex.get(index) : Blocks.AIR.defaultBlockState();
                infos.add(new StructureBlockInfo(new BlockPos(pos.getInt(0).orElse(0), pos.getInt(1).orElse(0), pos.getInt(2).orElse(0)), state, b.getCompound("nbt").orElse(null)));
            }
            palettes.add(new Palette(infos));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState readState(Registry<Block> blocks, CompoundTag tag) {
        Identifier id = Identifier.tryParse(tag.getStringOr("Name", "minecraft:air"));
        Block block = blocks.getValue(id);
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompound("Properties").orElse(new CompoundTag());
        for (String name : props.keySet()) {
            Property property = block.getStateDefinition().getProperty(name);
            if (property == null) continue;
            var value = property.getValue(props.getStringOr(name, ""));
            if (value.isPresent()) state = state.setValue(property, (Comparable) value.get());
        }
        return state;
    }

    /** Where a template position lands after mirroring and turning around the pivot. */
    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            case NONE -> mirror == Mirror.NONE ? pos : new BlockPos(x, y, z);
        };
    }

    /** Places the first palette; each processor may change or drop a block. */
    public boolean placeInWorld(LevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (palettes.isEmpty()) return false;
        // Always the first palette and the random goes unused; Minecraft picks among several
        // palettes at random through the settings.
        for (StructureBlockInfo info : palettes.get(0).blocks()) {
            BlockPos world = transform(info.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot()).offset(offset);
            StructureBlockInfo placed = new StructureBlockInfo(world, info.state().mirror(settings.getMirror()).rotate(settings.getRotation()), info.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (placed == null) break;
                placed = processor.processBlock(level, offset, pivot, info.pos(), placed, settings);
            }
            // Only the state is set: the block's nbt is not loaded into a block entity and the
            // liquid settings are not applied, both of which Minecraft's placement does.
            if (placed != null) level.setBlock(placed.pos(), placed.state(), flags);
        }
        return true;
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public record Palette(List<StructureBlockInfo> blocks) {
    }
}
