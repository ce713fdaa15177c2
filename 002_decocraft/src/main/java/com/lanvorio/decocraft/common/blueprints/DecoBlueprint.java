/*
 * A multi-block blueprint: blocks at offsets from an anchor, built at once by a blueprint item. The
 * tree does not show where blueprints come from; this class reads data/decocraft/blueprints/
 * <name>.json from the mod's resources, the plainest source beside the structures folder:
 *   {"pieces": [{"offset": [0, 0, 0], "block": "decocraft:chair", "facing": "north"}, ...]}
 * ("block" without a namespace is a decocraft id, "facing" defaults to north). A file is read once
 * and kept; a missing or broken one gives null and is tried again on the next lookup.
 * Turns are clockwise quarter turns seen from above, 0 for a player looking north; they turn the
 * offsets about the anchor and the pieces' horizontal facing. A blueprint fits where every cell is
 * loaded and replaceable and no entity but dropped items stands in a cell. Its price is the sum of
 * its pieces' bench costs (a piece without a colour cost adds none).
 */
package com.lanvorio.decocraft.common.blueprints;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.items.CraftableItem;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Blocks placed together at offsets from an anchor, turned by quarter turns. */
public class DecoBlueprint {
    private static final Map<String, DecoBlueprint> LOADED = new ConcurrentHashMap<>();

    public final String name;
    public final List<Piece> pieces;

    /** One block of the blueprint, facing north before turning. */
    public record Piece(BlockPos offset, Block block, Direction facing) {}

    /** What stands in the way of building at an anchor. */
    public record Check(boolean unloaded, List<Entity> entities, Collection<BlockPos> blocked) {
        public boolean fits() {
            return !unloaded && entities.isEmpty() && blocked.isEmpty();
        }
    }

    public DecoBlueprint(String name, List<Piece> pieces) {
        this.name = name;
        this.pieces = pieces;
    }

    /** The blueprint of this name, or null when it cannot be read. */
    public static @Nullable DecoBlueprint get(String name) {
        DecoBlueprint known = LOADED.get(name);
        if (known != null) return known;
        DecoBlueprint read = read(name);
        if (read != null) LOADED.put(name, read);
        return read;
    }

    private static @Nullable DecoBlueprint read(String name) {
        try (InputStream in = JsonParser.openPreferred("data/decocraft/blueprints/" + name + ".json")) {
            if (in == null) return null;
            JsonObject root = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            List<Piece> pieces = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("pieces")) {
                JsonObject p = e.getAsJsonObject();
                JsonArray at = p.getAsJsonArray("offset");
                String id = p.get("block").getAsString();
                Block block = BuiltInRegistries.BLOCK.getValue(id.indexOf(':') >= 0 ? Identifier.tryParse(id)
                        : Identifier.fromNamespaceAndPath("decocraft", id));
                Direction facing = p.has("facing") ? Direction.byName(p.get("facing").getAsString()) : Direction.NORTH;
                pieces.add(new Piece(new BlockPos(at.get(0).getAsInt(), at.get(1).getAsInt(), at.get(2).getAsInt()), block,
                        facing == null ? Direction.NORTH : facing));
            }
            return new DecoBlueprint(name, List.copyOf(pieces));
        } catch (Exception e) {
            Decocraft.LOGGER.error("Blueprint {} could not be read: {}", name, e.toString());
            return null;
        }
    }

    /** Quarter turns for a player looking this way. */
    public static int turnsFor(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /** An offset turned clockwise by quarter turns about the anchor. */
    public static BlockPos turn(BlockPos offset, int turns) {
        int x = offset.getX(), z = offset.getZ();
        for (int i = 0; i < Math.floorMod(turns, 4); i++) {
            int t = x;
            x = -z;
            z = t;
        }
        return new BlockPos(x, offset.getY(), z);
    }

    public BlockPos cellOf(Piece piece, BlockPos anchor, int turns) {
        return anchor.offset(turn(piece.offset(), turns));
    }

    public BlockState stateOf(Piece piece, int turns) {
        Direction facing = piece.facing();
        for (int i = 0; i < Math.floorMod(turns, 4); i++) facing = facing.getClockWise();
        return piece.block().defaultBlockState().trySetValue(BlockStateProperties.HORIZONTAL_FACING, facing);
    }

    /** The box around every cell. */
    public AABB box(BlockPos anchor, int turns) {
        AABB box = null;
        for (Piece piece : pieces) {
            AABB cell = new AABB(cellOf(piece, anchor, turns));
            box = box == null ? cell : box.minmax(cell);
        }
        return box == null ? new AABB(anchor) : box;
    }

    public Check check(Level level, BlockPos anchor, int turns) {
        boolean unloaded = false;
        List<Entity> entities = new ArrayList<>();
        Collection<BlockPos> blocked = new LinkedHashSet<>();
        for (Piece piece : pieces) {
            BlockPos cell = cellOf(piece, anchor, turns);
            if (level.isOutsideBuildHeight(cell) || level.getChunkSource().getChunkNow(cell.getX() >> 4, cell.getZ() >> 4) == null) {
                unloaded = true;
                continue;
            }
            if (!level.getBlockState(cell).canBeReplaced()) blocked.add(cell);
            for (Entity e : level.getEntitiesOfClass(Entity.class, new AABB(cell), e -> !(e instanceof ItemEntity)))
                if (!entities.contains(e)) entities.add(e);
        }
        return new Check(unloaded, entities, blocked);
    }

    /** Places every piece, as if each were placed by hand (footprints and placement hooks run). */
    public void build(ServerLevel level, BlockPos anchor, int turns) {
        for (Piece piece : pieces) {
            BlockPos cell = cellOf(piece, anchor, turns);
            BlockState state = stateOf(piece, turns);
            level.setBlock(cell, state, Block.UPDATE_ALL);
            state.getBlock().setPlacedBy(level, cell, state, null, new ItemStack(piece.block()));
        }
    }

    /** Bench costs of all pieces: red, green, blue and raw material. */
    public int[] price() {
        int[] price = new int[4];
        for (Piece piece : pieces) {
            if (!(piece.block().asItem() instanceof CraftableItem item)) continue;
            price[0] += Math.max(0, item.getRed());
            price[1] += Math.max(0, item.getGreen());
            price[2] += Math.max(0, item.getBlue());
            price[3] += Math.max(0, item.getMaterial());
        }
        return price;
    }
}
