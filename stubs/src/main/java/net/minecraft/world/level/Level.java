// Stand-in for Minecraft's Level: a world of blocks, block entities and entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")), Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private long gameTime;
    private long dayTime;

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.clientSide = clientSide;
        this.dimension = dimension;
    }

    protected Level() {
        this(false, OVERWORLD);
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDefaultClockTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public EnvironmentAttributeSystem environmentAttributes() {
        return environmentAttributes;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /**
     * Fixed for every dimension here; the game takes the floor and height from the level's
     * dimension type.
     */
    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public int getSectionsCount() {
        return (getMaxY() - getMinY() + 1) >> 4;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Any position never set, even one outside build height, reads as plain air; the game
        // gives void air outside build height.
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Puts a state in place with no callbacks; returns the old state. */
    public BlockState setBlockStateRaw(BlockPos pos, BlockState state) {
        BlockState old = state.isAir() ? blocks.remove(pos.immutable()) : blocks.put(pos.immutable(), state);
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * Sets a block the way the game does: the old block entity is told and removed when the block
     * changes, the old block affects its neighbours (flag 1 or a piston move), onPlace runs unless
     * flag 512 is set, a block entity is made for an EntityBlock, and neighbours reshape unless
     * flag 16 is set.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldEntity = blockEntities.get(pos);
        if (blockChanged && oldEntity != null) {
            oldEntity.preRemoveSideEffects(pos, old);
            removeBlockEntity(pos);
        }
        setBlockStateRaw(pos, state);
        boolean moved = (flags & 64) != 0;
        if (blockChanged && this instanceof ServerLevel server && ((flags & Block.UPDATE_NEIGHBORS) != 0 || moved)) old.affectNeighborsAfterRemoval(server, pos, moved);
        if (getBlockState(pos).getBlock() != state.getBlock()) return true;
        if (!clientSide && (flags & 512) == 0) state.onPlace(this, pos, old, moved);
        if (state.getBlock() instanceof EntityBlock entityBlock && getBlockState(pos) == state) {
            BlockEntity existing = blockEntities.get(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
            }
        }
        // As in the game, a client change with flag 2 and without flag 4 is sent on to the level renderer (the server's own
        // block update packets are left out here).
        if (clientSide && (flags & (Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE)) == Block.UPDATE_CLIENTS) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                BlockState neighbour = getBlockState(np);
                if (neighbour.isAir()) continue;
                BlockState updated = neighbour.updateShape(this, this, np, d.getOpposite(), pos, getBlockState(pos), random);
                if (updated != neighbour) setBlock(np, updated, flags & ~(Block.UPDATE_NEIGHBORS | 32), recursionLeft - 1);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(null, 2001, pos, Block.getId(state));
        if (dropBlock) Block.dropResources(state, this, pos);
        // Always leaves air, where the game leaves the block's own fluid, so a waterlogged block
        // would become water there; the breaker argument is not used.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A level event (2001: a block broken, its state id as data); the client level shows it, the server's sends nothing here. */
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    /**
     * Does nothing here, so no neighbour is told of a change through this call; the game notifies
     * all six neighbours.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    /**
     * Scheduled block and fluid ticks are dropped here, so nothing queued ever runs later, unlike
     * the game.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    // Block entities

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockEntity old = blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** No light engine: block light is the block's own emission, the sky is always fully lit. */
    // Entities

    public boolean addFreshEntity(Entity entity) {
        // Adds even an entity already in the list, so it would then tick twice per tick; the
        // game's server level refuses an entity whose UUID is already present.
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (getMinY() >> 4);
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return new ArrayList<>(entities);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && predicate.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean survivalOnly) {
        Player best = null;
        double bestSq = maxDistance < 0 ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (Player p : players()) {
            // Spectators are counted when survivalOnly is false; the game leaves spectators out in
            // both cases.
            if (survivalOnly && (p.isCreative() || p.isSpectator())) continue;
            double d = p.distanceToSqr(x, y, z);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    // Collision and rays

    private List<BlockPos> cellsIn(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    out.add(new BlockPos(x, y, z));
        return out;
    }

    /** The collision shapes of the blocks the box touches, each placed at its block. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        for (BlockPos pos : cellsIn(box)) {
            // The entity argument is unused, so shapes that depend on who collides act the same
            // for everyone; the game passes the entity's collision context.
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (!shape.isEmpty()) out.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
        }
        return out;
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only blocks are checked; the game's version also fails on overlapping entities that can
        // be collided with and on the world border.
        for (BlockPos pos : cellsIn(box.inflate(-1.0E-7))) {
            for (AABB b : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                if (b.move(pos).intersects(box)) return false;
            }
        }
        return true;
    }

    public boolean isUnobstructed(Entity entity) {
        for (Entity other : getAllEntities()) {
            if (other != entity && other.canBeCollidedWith(entity) && other.getBoundingBox().intersects(entity.getBoundingBox())) return false;
        }
        return true;
    }

    /** Whether no entity that others collide with overlaps the shape. */
    public boolean isUnobstructed(Entity entity, VoxelShape shape) {
        for (Entity other : getAllEntities()) {
            if (other == entity || other.isRemoved() || !other.canBeCollidedWith(entity)) continue;
            for (AABB b : shape.toAabbs()) if (b.intersects(other.getBoundingBox())) return false;
        }
        return true;
    }

    public double getBlockFloorHeight(BlockPos pos) {
        VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
        if (!shape.isEmpty()) return shape.max(Direction.Axis.Y);
        BlockPos below = pos.below();
        double d = getBlockState(below).getCollisionShape(this, below).max(Direction.Axis.Y);
        return d >= 1.0 ? d - 1.0 : Double.NEGATIVE_INFINITY;
    }

    /** Light without spreading: a block's own emission, and full sky light under open sky. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.BLOCK) return getBlockState(pos).getLightEmission();
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            BlockState above = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!above.isAir() && above.canOcclude()) return 0;
        }
        return 15;
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        BlockHitResult best = null;
        for (BlockPos pos : cellsIn(new AABB(from, to).inflate(1.0))) {
            BlockState state = getBlockState(pos);
            VoxelShape shape = context.block() == ClipContext.Block.COLLIDER ? state.getCollisionShape(this, pos) : state.getShape(this, pos);
            FluidState fluid = state.getFluidState();
            if (context.fluid() == ClipContext.Fluid.ANY && !fluid.isEmpty() || context.fluid() == ClipContext.Fluid.SOURCE_ONLY && fluid.isSource())
                shape = net.minecraft.world.phys.shapes.Shapes.or(shape, net.minecraft.world.phys.shapes.Shapes.box(0, 0, 0, 1, fluid.getHeight(this, pos), 1));
            BlockHitResult hit = shape.clip(from, to, pos);
            if (hit != null && (best == null || from.distanceTo(hit.getLocation()) < from.distanceTo(best.getLocation()))) best = hit;
        }
        if (best != null) return best;
        // A miss gets only a horizontal face from the ray's yaw, so a straight up or down ray
        // still gets a side; the game picks the nearest of all six directions.
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.fromYRot(Math.toDegrees(Math.atan2(-d.x, d.z))), BlockPos.containing(to));
    }

    // Effects: nothing is heard or seen in this stand-in.

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
    }

    // Ticking, run by the host.

    /** One game tick: entities not riding, then their riders, then block entities with tickers. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && !e.isPassenger()) {
                e.tick();
                tickPassengers(e);
            }
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof EntityBlock block)) continue;
            tickBlockEntity(block, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(), (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    private void tickPassengers(Entity vehicle) {
        for (Entity p : new ArrayList<>(vehicle.getPassengers())) {
            if (p.isRemoved() || p.getVehicle() != vehicle) continue;
            p.rideTick();
            tickPassengers(p);
        }
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER
    }
}
