/*
 * Reads named groups of the block's BBModel into sleeping and sitting anchor points, then uses
 * them to place players who lie down or sit on the bed. The constructor parses the nodes once into
 * two maps keyed by node id. Every later placement rotates a node by the block's horizontal facing
 * and adds it to the block position. A server-side use can explode the bed, run a sneak script or
 * seat the player. Otherwise it sets spawn and tries real sleep, falling back to a cosmetic nap
 * tracked through DecoSleepEvents and a DecoSleepEntity. A free node is found by excluding nodes
 * held by sleep entities, ridden seats or other sleepers, then taking the one nearest the player.
 */
package com.lanvorio.decocraft.common.blocks;

import com.mojang.datafixers.util.Either;
import com.lanvorio.decocraft.common.DecoSleepEvents;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;
import com.lanvorio.decocraft.common.properties.DecoProperty;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DecoBedBlock extends DecocraftBlock {
	/**
	 * Node id to block-local offset in blocks, before any facing rotation. The TreeMap iterates in
	 * ascending id order, so nearest-node searches that keep only strictly closer matches settle
	 * ties on the lowest id.
	 */
	private final Map<Integer, Vec3> sleepingNodes = new TreeMap<>();
	/**
	 * Same layout as sleepingNodes, filled from sitting_node groups and used only by handleSit.
	 */
	private final Map<Integer, Vec3> sittingNodes = new TreeMap<>();

	public DecoBedBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
		super(meta, model, blockKey);
		// Both the default state and placement start with BED at 0 and the bed unoccupied. Facing
		// must come from the superclass's state definition, because only OCCUPIED and BED are
		// added here.
		BlockState bed = this.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
				.setValue(BlockStateProperties.OCCUPIED, false)
				.setValue(DecoProperty.BED, 0);
		// LIT exists only when the superclass added it, and setting a property a state does not
		// have throws, hence the check.
		if (bed.hasProperty(DecoLight.LIT)) {
			bed = bed.setValue(DecoLight.LIT, DecoLight.startsLit(meta));
		}
		this.registerDefaultState(bed);
		// Runs after the default state is registered. A null model or outliner list leaves both
		// maps empty, which turns off sitting and places sleepers at the block centre.
		loadNodes(model, meta.scale != 0 ? meta.scale : 1);
	}

	/**
	 * Group names are matched case-insensitively by prefix: sleeping_node or bed_node feed
	 * sleepingNodes, sitting_node feeds sittingNodes, and every other group is skipped.
	 */
	private void loadNodes(BBModel model, float scale) {
		if (model == null || model.outlinerFlatList == null) return;
		for (BBModelParts.ElementBase element : model.outlinerFlatList) {
			if (!(element instanceof BBModelParts.OutlinerGroup group)) continue;
			String groupName = group.name != null ? group.name.toLowerCase() : "";
			Map<Integer, Vec3> targetMap;
			if (groupName.startsWith("sleeping_node") || groupName.startsWith("bed_node")) {
				targetMap = sleepingNodes;
			} else if (groupName.startsWith("sitting_node")) {
				targetMap = sittingNodes;
			} else {
				continue;
			}
			// Locator children are used directly and cube children are resolved through uuidMap.
			// Unresolved cubes and other child kinds add no node.
			for (BBModelParts.OutlinerNode child : group.children) {
				BBModelParts.ElementBase childElement = null;
				if (child instanceof BBModelParts.Locator) {
					childElement = (BBModelParts.Locator) child;
				} else if (child instanceof BBModelParts.OutlinerCube cube) {
					childElement = model.uuidMap.get(cube.uuid);
					if (childElement == null) continue;
				} else {
					continue;
				}
				Vec3 nodePos = getNodePosition(childElement, scale);
				String nodeName = childElement.name;
				// A numeric child name becomes the node id; any other name takes the map's current
				// size. For children named "1" then "x", "x" gets size 1, so it replaces node 1,
				// because a later put with the same id overwrites.
				try {
					int nodeId = Integer.parseInt(nodeName);
					targetMap.put(nodeId, nodePos);
				} catch (NumberFormatException e) {
					targetMap.put(targetMap.size(), nodePos);
				}
			}
		}
	}

	/**
	 * The start point is the locator position, else the element position, else its from corner;
	 * with none of these it returns ZERO unscaled. Each rotated ancestor then turns the point
	 * about its origin, applying X, Y and Z in that order and walking out to the root.
	 */
	private Vec3 getNodePosition(BBModelParts.ElementBase element, float scale) {
		float px, py, pz;
		if (element instanceof BBModelParts.Locator locator && locator.position != null) {
			px = locator.position.x;
			py = locator.position.y;
			pz = locator.position.z;
		} else if (element instanceof BBModelParts.Element elem && elem.position != null) {
			px = elem.position.x;
			py = elem.position.y;
			pz = elem.position.z;
		} else if (element instanceof BBModelParts.Element elem && elem.from != null) {
			px = elem.from.x;
			py = elem.from.y;
			pz = elem.from.z;
		} else {
			return Vec3.ZERO;
		}

		BBModelParts.OutlinerGroup parent = element.parent;
		while (parent != null) {
			if (parent.rotation != null && parent.origin != null) {
				float rx = parent.rotation.x;
				float ry = parent.rotation.y;
				float rz = parent.rotation.z;
				if (rx != 0 || ry != 0 || rz != 0) {
					float dx = px - parent.origin.x;
					float dy = py - parent.origin.y;
					float dz = pz - parent.origin.z;

					// Rotation about X, for example: rx = 90 turns an offset of (0, 1, 0) from the
					// origin into (0, 0, 1).
					if (rx != 0) {
						double rad = Math.toRadians(rx);
						float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
						float newY = dy * cos - dz * sin;
						float newZ = dy * sin + dz * cos;
						dy = newY; dz = newZ;
					}
					if (ry != 0) {
						double rad = Math.toRadians(ry);
						float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
						float newX = dx * cos + dz * sin;
						float newZ = -dx * sin + dz * cos;
						dx = newX; dz = newZ;
					}
					if (rz != 0) {
						double rad = Math.toRadians(rz);
						float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
						float newX = dx * cos - dy * sin;
						float newY = dx * sin + dy * cos;
						dx = newX; dy = newY;
					}

					px = dx + parent.origin.x;
					py = dy + parent.origin.y;
					pz = dz + parent.origin.z;
				}
			}
			parent = parent.parent;
		}

		// Model units are sixteenths of a block, so 8 at scale 1 gives 0.5 blocks.
		return new Vec3(px / 16f * scale, py / 16f * scale, pz / 16f * scale);
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(BlockStateProperties.OCCUPIED);
		builder.add(DecoProperty.BED);
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockState baseState = super.getStateForPlacement(context);
		// A null from the superclass means placement was refused and is passed through unchanged.
		return baseState != null ? baseState.setValue(DecoProperty.BED, 0) : null;
	}

	@Override
	public RenderShape getRenderShape(BlockState state) {
		// An animated bed does not draw its static block model.
		return isAnimated(this.meta) ? RenderShape.INVISIBLE : RenderShape.MODEL;
	}

	/**
	 * True when there is a default animation or when on_use or shift_on_use holds a non-empty
	 * animation list. newBlockEntity and getTicker use the same test, so the block entity type and
	 * its ticker stay in step.
	 */
	public static boolean isAnimated(JsonContainer.Entry meta) {
		if (meta == null) return false;
		if (meta.default_animation != null) return true;
		if (meta.script == null) return false;
		return hasAnimations(meta.script.on_use) || hasAnimations(meta.script.shift_on_use);
	}

	private static boolean hasAnimations(JsonContainer.Action action) {
		return action != null && action.animations != null && !action.animations.isEmpty();
	}

	/**
	 * Returns true only when the action has animations and the block entity is an
	 * AnimatedTileEntity; callers treat false as "not handled" and fall through.
	 */
	private boolean cycleAnim(Level level, BlockPos pos, JsonContainer.Action action) {
		if (!hasAnimations(action)) return false;
		if (level.getBlockEntity(pos) instanceof AnimatedTileEntity te) {
			te.cycleAnimation(action);
			return true;
		}
		return false;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The client does nothing and returns CONSUME; all state changes happen on the server.
		if (level.isClientSide()) {
			return InteractionResult.CONSUME;
		}

		BedRule bedRule = level.environmentAttributes().getDimensionValue(EnvironmentAttributes.BED_RULE);
		// The block is removed, then a power-5 explosion with fire is centred on it. Neither spawn
		// nor sleep is touched.
		if (bedRule.explodes()) {
			level.removeBlock(pos, false);
			level.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5.0f, true, Level.ExplosionInteraction.BLOCK);
			return InteractionResult.SUCCESS;
		}

		// Sneaking tries, in order, a light or link script, then a shift animation cycle, then
		// sitting. handleSit returns PASS when the model has no sitting nodes.
		if (player.isShiftKeyDown()) {
			JsonContainer.Action shift = this.meta.script != null ? this.meta.script.shift_on_use : null;
			if (shift != null && (shift.toggle_light || shift.link != null)) {
				script(level, pos, state, shift);
				return InteractionResult.SUCCESS;
			}
			if (this.meta.script != null && cycleAnim(level, pos, this.meta.script.shift_on_use)) {
				return InteractionResult.SUCCESS;
			}
			return handleSit(state, level, pos, player);
		}
		// The on_use animation cycles on every plain use, whatever the sleep attempt later does.
		if (this.meta.script != null) {
			cycleAnim(level, pos, this.meta.script.on_use);
		}

		DecoSleepEvents.rememberEntry(player);
		// The respawn point is set on every plain use, even when sleeping then fails or only a nap
		// follows.
		if (player instanceof ServerPlayer serverPlayer) {
			serverPlayer.setRespawnPosition(
					new ServerPlayer.RespawnConfig(
							LevelData.RespawnData.of(level.dimension(), pos, serverPlayer.getYRot(), serverPlayer.getXRot()), false),
					true
			);
		}

		// When the dimension's bed rule refuses sleep right now, the player naps cosmetically
		// instead.
		if (!bedRule.canSleep(level)) {
			handleCosmeticSleep(state, level, pos, player);
			return InteractionResult.SUCCESS;
		}

		Either<Player.BedSleepingProblem, Unit> result = player.startSleepInBed(pos);

		// NOT_SAFE only shows its message and gives no nap; any other problem falls back to a nap.
		// Success moves the sleeper onto a node.
		if (result.left().isPresent()) {
			Player.BedSleepingProblem problem = result.left().get();
			if (problem == Player.BedSleepingProblem.NOT_SAFE) {
				if (problem.message() != null) {
					player.sendOverlayMessage(problem.message());
				}
			} else {
				handleCosmeticSleep(state, level, pos, player);
			}
		} else {
			moveToSleepingNode(state, level, pos, player);
		}

		return InteractionResult.SUCCESS;
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Changes only the shape seen by a sleeping living entity, and only when nodes exist; all
		// other contexts get the base shape.
		VoxelShape shape = super.getCollisionShape(state, level, pos, context);
		if (shape.isEmpty() || sleepingNodes.isEmpty()) return shape;
		if (!(context instanceof EntityCollisionContext entityContext)) return shape;
		if (!(entityContext.getEntity() instanceof LivingEntity living && living.isSleeping())) return shape;

		// Lower the top of the box to the sleeping node nearest to the sleeper's height
		double lies = living.getY() - pos.getY();
		double floor = Double.NaN;
		for (Vec3 node : sleepingNodes.values()) {
			// The first node is always taken because floor starts as NaN. Later nodes replace it
			// only when strictly closer to the sleeper's height.
			if (!Double.isNaN(floor) && !(Math.abs(node.y - lies) < Math.abs(floor - lies))) continue;
			floor = node.y;
		}
		AABB box = shape.bounds();
		// With nodes at y 0.3 and 0.6 and a sleeper 0.55 above the block, floor becomes 0.6, so a
		// box topping at 0.75 is cut to 0.6. A top at or below minY gives an empty shape.
		double top = Math.min(box.maxY, floor);
		return top <= box.minY ? Shapes.empty() : Shapes.box(box.minX, box.minY, box.minZ, box.maxX, top, box.maxZ);
	}

	private void moveToSleepingNode(BlockState state, Level level, BlockPos pos, Player player) {
		// Called only after real sleep succeeds. If every node is taken (-1), node 0 is used
		// anyway.
		if (sleepingNodes.isEmpty()) return;
		Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		int nodeIndex = findClosestAvailableNode(level, state, pos, player, facing);
		if (nodeIndex < 0) nodeIndex = 0;

		// Offsets are measured from the block centre horizontally and from the block floor
		// vertically. The sleeper faces the block's facing with zero pitch.
		Vec3 nodeOffset = sleepingNodes.getOrDefault(nodeIndex, Vec3.ZERO);
		Vec3 rotatedOffset = rotatePosition(nodeOffset, facing);
		if (player instanceof ServerPlayer sp) {
			sp.connection.teleport(
					new PositionMoveRotation(new Vec3(pos.getX() + 0.5 + rotatedOffset.x, pos.getY() + rotatedOffset.y, pos.getZ() + 0.5 + rotatedOffset.z), Vec3.ZERO, facing.toYRot(), 0.0F),
					Relative.DELTA
			);
			sp.setYHeadRot(facing.toYRot());
		}
	}

	private void handleCosmeticSleep(BlockState state, Level level, BlockPos pos, Player player) {
		// Does nothing if the player is already sleeping, riding or napping, so repeated uses
		// cannot stack naps or sleep entities.
		if (player.isSleeping() || player.isPassenger() || DecoSleepEvents.isCosmeticSleeping(player)) return;

		Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		int nodeIndex = findClosestAvailableNode(level, state, pos, player, facing);
		// -1 means every node is taken. With no nodes at all the index is 0, and getOrDefault then
		// places the player at the block centre.
		if (nodeIndex < 0) {
			player.sendOverlayMessage(Component.translatable("block.minecraft.bed.occupied"));
			return;
		}

		// The nap is registered and vanilla sleeping started before the teleport. The sleep entity
		// records the node index, so later searches see that node as busy.
		DecoSleepEvents.startCosmeticSleep(player, pos);
		player.startSleeping(pos);
		player.sendOverlayMessage(Component.translatableWithFallback("message.decocraft.bed.napping", "Napping: time won't pass. Sneak to get up. Sleep here at night to skip to morning"));

		Vec3 nodeOffset = sleepingNodes.getOrDefault(nodeIndex, Vec3.ZERO);
		Vec3 rotatedOffset = rotatePosition(nodeOffset, facing);

		double crossX = pos.getX() + 0.5 + rotatedOffset.x;
		double crossZ = pos.getZ() + 0.5 + rotatedOffset.z;

		if (player instanceof ServerPlayer sp) {
			sp.connection.teleport(
					new PositionMoveRotation(new Vec3(crossX, pos.getY() + rotatedOffset.y, crossZ), Vec3.ZERO, facing.toYRot(), 0.0F),
					Relative.DELTA
			);
			sp.setYHeadRot(facing.toYRot());
		}

		DecoSleepEntity sleepEntity = new DecoSleepEntity(level, pos);
		sleepEntity.setSleepingPlayer(player, nodeIndex);
		level.addFreshEntity(sleepEntity);
	}

	/**
	 * Returns 0 when there are no nodes and -1 only when every node is occupied. The first scan
	 * box spans the block and its horizontal neighbours, two blocks high, and counts only sleep
	 * entities that hold a player UUID.
	 */
	private int findClosestAvailableNode(Level level, BlockState state, BlockPos pos, Player player, Direction facing) {
		if (sleepingNodes.isEmpty()) return 0;
		Set<Integer> occupiedNodes = new HashSet<>();
		List<DecoSleepEntity> existing = level.getEntitiesOfClass(DecoSleepEntity.class,
				new AABB(pos.getX() - 1, pos.getY(), pos.getZ() - 1, pos.getX() + 2, pos.getY() + 2, pos.getZ() + 2));
		for (DecoSleepEntity entity : existing) {
			if (entity.getSleepingPlayerUUID() == null) continue;
			occupiedNodes.add(entity.getNodeIndex());
		}
		// Other players sleeping in this bed occupy the node closest to them
		AABB around = new AABB(pos.getX() - 2, pos.getY() - 1, pos.getZ() - 2,
				pos.getX() + 3, pos.getY() + 4, pos.getZ() + 3);
		for (Player sleeper : level.getEntitiesOfClass(Player.class, around, p -> p != player && p.isSleeping())) {
			// Only players whose sleeping position is this exact block count. Each marks the node
			// nearest its body as taken.
			if (!sleeper.getSleepingPos().map(pos::equals).orElse(false)) continue;
			int lying = -1;
			double nearest = Double.MAX_VALUE;
			for (Map.Entry<Integer, Vec3> entry : sleepingNodes.entrySet()) {
				Vec3 rotated = rotatePosition(entry.getValue(), facing);
				double d = sleeper.position().distanceToSqr(
						pos.getX() + 0.5 + rotated.x, pos.getY() + rotated.y, pos.getZ() + 0.5 + rotated.z);
				if (d < nearest) {
					nearest = d;
					lying = entry.getKey();
				}
			}
			if (lying >= 0) occupiedNodes.add(lying);
		}

		Vec3 playerPos = player.position();
		int bestNode = -1;
		double bestDist = Double.MAX_VALUE;

		// Compares squared distances from the player's feet to each rotated node. Strict less-than
		// keeps the lower id on ties.
		for (Map.Entry<Integer, Vec3> entry : sleepingNodes.entrySet()) {
			if (occupiedNodes.contains(entry.getKey())) continue;

			Vec3 rotated = rotatePosition(entry.getValue(), facing);
			double wx = pos.getX() + 0.5 + rotated.x;
			double wy = pos.getY() + rotated.y;
			double wz = pos.getZ() + 0.5 + rotated.z;
			double dist = playerPos.distanceToSqr(wx, wy, wz);

			if (dist < bestDist) {
				bestDist = dist;
				bestNode = entry.getKey();
			}
		}

		return bestNode;
	}

	/**
	 * Public entry into the same sitting logic that a sneaking use reaches.
	 */
	public InteractionResult handleSitFromEvent(BlockState state, Level level, BlockPos pos, Player player) {
		return handleSit(state, level, pos, player);
	}

	private InteractionResult handleSit(BlockState state, Level level, BlockPos pos, Player player) {
		if (sittingNodes.isEmpty()) {
			return InteractionResult.PASS;
		}

		Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);

		List<DecoSeatEntity> seats = level.getEntitiesOfClass(DecoSeatEntity.class,
				new AABB(pos.getX() - 1, pos.getY(), pos.getZ() - 1, pos.getX() + 2, pos.getY() + 2, pos.getZ() + 2));

		Set<Integer> occupiedSeats = new HashSet<>();
		// Each ridden seat claims its nearest sitting node by horizontal distance only; the seat's
		// own y is used so height is ignored. Empty seats claim nothing.
		for (DecoSeatEntity seat : seats) {
			if (seat.getPassengers().isEmpty()) continue;

			Vec3 seatPos = seat.position();
			double closestDist = Double.MAX_VALUE;
			int closestNode = -1;

			for (Map.Entry<Integer, Vec3> entry : sittingNodes.entrySet()) {
				Vec3 rotated = rotatePosition(entry.getValue(), facing);
				double wx = pos.getX() + 0.5 + rotated.x;
				double wz = pos.getZ() + 0.5 + rotated.z;
				double dist = seatPos.distanceToSqr(wx, seatPos.y(), wz);
				if (dist < closestDist) {
					closestDist = dist;
					closestNode = entry.getKey();
				}
			}
			if (closestNode >= 0) {
				occupiedSeats.add(closestNode);
			}
		}

		Vec3 playerPos = player.position();
		int bestNode = -1;
		double bestDist = Double.MAX_VALUE;

		for (Map.Entry<Integer, Vec3> entry : sittingNodes.entrySet()) {
			if (occupiedSeats.contains(entry.getKey())) continue;

			Vec3 rotated = rotatePosition(entry.getValue(), facing);
			double wx = pos.getX() + 0.5 + rotated.x;
			double wy = pos.getY() + rotated.y;
			double wz = pos.getZ() + 0.5 + rotated.z;
			double dist = playerPos.distanceToSqr(wx, wy, wz);

			if (dist < bestDist) {
				bestDist = dist;
				bestNode = entry.getKey();
			}
		}

		// When every seat is taken it still returns SUCCESS, so the use is consumed without
		// seating anyone.
		if (bestNode < 0) {
			return InteractionResult.SUCCESS;
		}

		Vec3 seatOffset = sittingNodes.get(bestNode);
		Vec3 rotatedOffset = rotatePosition(seatOffset, facing);

		// Unlike the teleport targets, this offset is relative to the block corner, not absolute.
		// The seat is added to the world before its pending rider is set.
		Vec3 vect = new Vec3(0.5 + rotatedOffset.x, rotatedOffset.y, 0.5 + rotatedOffset.z);
		DecoSeatEntity seat = new DecoSeatEntity(level, pos, vect);
		level.addFreshEntity(seat);
		seat.setPendingRider(player);

		return InteractionResult.SUCCESS;
	}

	/**
	 * SOUTH turns the offset half way round, and WEST and EAST turn it a quarter each way; NORTH
	 * and non-horizontal values leave it unchanged. For example, (0.2, 0, 0.5) facing EAST becomes
	 * (-0.5, 0, 0.2).
	 */
	private static Vec3 rotatePosition(Vec3 pos, Direction facing) {
		return switch (facing) {
			case SOUTH -> new Vec3(-pos.x, pos.y, -pos.z);
			case WEST -> new Vec3(pos.z, pos.y, -pos.x);
			case EAST -> new Vec3(-pos.z, pos.y, pos.x);
			default -> pos;
		};
	}

	/**
	 * Does not use rotatePosition. Only the node's raw x (north/south) or z (east/west) is added
	 * to the block corner, and the other horizontal axis is centred. A missing id falls back to
	 * node 0, then to (0.5, 0.5, 0.5). Facing EAST at (10, 64, 20) with node (0.2, 0.4, 0.3) gives
	 * (10.5, 64.4, 20.3).
	 */
	public double[] getSleepWorldPosition(BlockState state, BlockPos pos, int nodeIndex) {
		Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		Vec3 nodeLocal = sleepingNodes.getOrDefault(nodeIndex, sleepingNodes.getOrDefault(0, new Vec3(0.5, 0.5, 0.5)));

		double crossOffset = switch (facing) {
			case SOUTH, NORTH -> nodeLocal.x;
			case EAST, WEST -> nodeLocal.z;
			// Reached only for vertical directions, which the horizontal facing property cannot
			// hold.
			default -> 0.5;
		};

		double worldX = switch (facing) {
			case SOUTH, NORTH -> pos.getX() + crossOffset;
			case EAST, WEST -> pos.getX() + 0.5;
			default -> pos.getX() + 0.5;
		};

		double worldZ = switch (facing) {
			case SOUTH, NORTH -> pos.getZ() + 0.5;
			case EAST, WEST -> pos.getZ() + crossOffset;
			default -> pos.getZ() + 0.5;
		};

		return new double[]{worldX, pos.getY() + nodeLocal.y, worldZ};
	}

	public double[] getSleepWorldPosition(BlockState state, BlockPos pos) {
		return getSleepWorldPosition(state, pos, 0);
	}

	/**
	 * Zero when the model had no sleeping or bed node groups.
	 */
	public int getSleepNodeCount() {
		return sleepingNodes.size();
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Animation takes priority. Otherwise a mirror or a trigger or on_use script needs a
		// DecocraftTileEntity, and anything else has no block entity.
		if (isAnimated(this.meta)) {
			return new AnimatedTileEntity(ModuleTileEntities.ANIMATED_TE, pos, state);
		}
		if (this.meta.mirror || (this.meta.script != null && (this.meta.script.trigger != null || this.meta.script.on_use != null))) {
			return new DecocraftTileEntity(ModuleTileEntities.DECOCRAFT, pos, state);
		}
		return null;
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// Only animated beds tick here; the rest use the superclass ticker.
		if (isAnimated(this.meta)) {
			return checkType(type, ModuleTileEntities.ANIMATED_TE, (lvl, blockPos, blockState, te) -> te.tick());
		}
		return super.getTicker(level, state, type);
	}

	@Override
	public void onToolModelSwitch(BlockState state, Level level, BlockPos pos, String switchKey) {
		// A missing meta, a missing script or an unknown switch key yields no action and nothing
		// happens.
		JsonContainer.Action cycle = this.meta != null && this.meta.script != null ? this.meta.script.modelSwitch(switchKey) : null;
		if (cycle != null) {
			script(level, pos, state, cycle);
		}
	}

	@Override
	public boolean useShapeForLightOcclusion(BlockState state) {
		// Together with full shade brightness and an empty occlusion shape, the bed neither blocks
		// light nor darkens or hides neighbouring faces.
		return false;
	}

	@Override
	public float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) {
		return 1.0f;
	}

	@Override
	protected VoxelShape getOcclusionShape(BlockState state) {
		return Shapes.empty();
	}

	public boolean isBed(BlockState state, BlockGetter world, BlockPos pos, LivingEntity entity) {
		// Returns true for every state, position and entity.
		return true;
	}

	public boolean canSetSpawn(BlockState state, LevelReader world, BlockPos pos) {
		// Returns true for every state and position.
		return true;
	}

	public Direction getBedDirection(BlockState state) {
		// The opposite of the facing property: a bed facing NORTH reports SOUTH.
		return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
	}
}
