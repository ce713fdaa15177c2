/*
 * A placed chain: an entity at the chain's start that holds both ends and the chain type. The ends
 * and type are synced (as "x,y,z" texts, like other synced lists of this mod, so clients get exact
 * doubles) and saved. The chain hangs on CatenaryMath's curve; its box covers the whole curve, so it
 * can be aimed at and culled as a whole. Links follow the chain preview's layout: one link model per
 * LINK of curve length (at least one), centred on the curve, each turned toward the next curve
 * point; getSegmentTransforms gives the same list until the chain or the count changes. Damage
 * breaks the chain and drops its item; a chain item clicked on it anchors at its nearest curve anchor.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.chains.ChainAnchors;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.utils.CatenaryMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A chain hanging between two anchor points. */
public class ChainConnectionEntity extends Entity {
    private static final EntityDataAccessor<String> DATA_START =
            SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_END =
            SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_TYPE =
            SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.STRING);

    /** Distance between neighbouring links, as the chain preview spaces them. */
    public static final double LINK = 0.95;
    /** Curve samples used for length and link layout. */
    private static final int SAMPLES = 40;

    private Vec3 start = Vec3.ZERO;
    private Vec3 end = Vec3.ZERO;
    private int featureCount;
    private List<ChainSegmentTransform> segments = List.of();
    private int segmentsFor = -1;

    public ChainConnectionEntity(EntityType<ChainConnectionEntity> type, Level world) {
        super(type, world);
        this.noPhysics = true;
    }

    public void setConnection(Vec3 start, Vec3 end, String chainTypeId) {
        this.entityData.set(DATA_START, text(start));
        this.entityData.set(DATA_END, text(end));
        this.entityData.set(DATA_TYPE, chainTypeId);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_START, text(Vec3.ZERO));
        builder.define(DATA_END, text(Vec3.ZERO));
        builder.define(DATA_TYPE, "");
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        if (key != DATA_START && key != DATA_END) return;
        start = vec(entityData.get(DATA_START));
        end = vec(entityData.get(DATA_END));
        List<Vec3> curve = getCurvePoints(SAMPLES);
        double length = 0;
        AABB box = new AABB(start, end);
        for (int i = 1; i < curve.size(); i++) {
            length += curve.get(i).distanceTo(curve.get(i - 1));
            box = box.minmax(new AABB(curve.get(i), curve.get(i)));
        }
        featureCount = length <= 0 ? 0 : Math.max(1, (int) Math.floor(length / LINK));
        segmentsFor = -1;
        setBoundingBox(box.inflate(0.1));
    }

    @Override
    protected AABB makeBoundingBox(Vec3 pos) {
        // the box follows the chain, not the entity's position
        return getBoundingBox() != null ? getBoundingBox() : super.makeBoundingBox(pos);
    }

    public String getChainTypeId() {
        return entityData.get(DATA_TYPE);
    }

    public Vec3 getStartVec() {
        return start;
    }

    public Vec3 getEndVec() {
        return end;
    }

    /** How many links the chain draws; 0 while its ends coincide. */
    public int getFeatureCount() {
        return featureCount;
    }

    public List<Vec3> getCurvePoints(int samples) {
        return CatenaryMath.getCurvePoints(start, end, samples, level());
    }

    /** Where each of featureCount links sits, relative to the start; the same list while nothing changes. */
    public List<ChainSegmentTransform> getSegmentTransforms(int featureCount) {
        if (featureCount == segmentsFor) return segments;
        List<Vec3> curve = getCurvePoints(Math.max(featureCount * 20, SAMPLES));
        double length = 0;
        for (int i = 1; i < curve.size(); i++) length += curve.get(i).distanceTo(curve.get(i - 1));
        // centred: the links cover (n - 1) strides plus one link length
        double along = Math.max(0, (length - ((featureCount - 1) * LINK + 1.0)) * 0.5);
        List<ChainSegmentTransform> out = new ArrayList<>(featureCount);
        int piece = 0;
        double pieceStart = 0;
        for (int k = 0; k < featureCount; k++, along += LINK) {
            // find the curve piece holding this distance
            while (piece < curve.size() - 2 && pieceStart + curve.get(piece + 1).distanceTo(curve.get(piece)) < along) {
                pieceStart += curve.get(piece + 1).distanceTo(curve.get(piece));
                piece++;
            }
            Vec3 a = curve.get(piece), b = curve.get(piece + 1);
            double span = b.distanceTo(a);
            if (span < 1e-3) continue;
            Vec3 dir = b.subtract(a).scale(1 / span);
            Vec3 at = a.add(dir.scale(Math.min(span, along - pieceStart))).subtract(start);
            out.add(new ChainSegmentTransform((float) at.x, (float) at.y, (float) at.z,
                    -(float) Math.atan2(dir.z, dir.x), (float) Math.asin(dir.y)));
        }
        segments = List.copyOf(out);
        segmentsFor = featureCount;
        return segments;
    }

    /** Full brightness for emissive chains, else the light at the chain's middle. */
    public int computePackedLight(ChainType chainType) {
        if (chainType != null && chainType.lighting > 0) return 15728880;
        BlockPos middle = BlockPos.containing(start.add(end).scale(0.5));
        return level().getBrightness(LightLayer.BLOCK, middle) << 4 | level().getBrightness(LightLayer.SKY, middle) << 20;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    /** A chain item clicked on the chain anchors at the curve point the preview snaps to. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof ChainItem chainItem)) return InteractionResult.PASS;
        // the click's location is relative to the entity
        Vec3 anchor = ChainAnchors.snapToCurve(getCurvePoints(Math.max(featureCount * 20, SAMPLES)), position().add(location));
        return chainItem.handleChainAnchor(level(), player, anchor, stack);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved()) return false;
        Item item = ChainTypeLoader.itemOf(getChainTypeId());
        if (item != null) level.addFreshEntity(new ItemEntity(level, getX(), getY(), getZ(), new ItemStack(item)));
        discard();
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setConnection(vec(input.getStringOr("start", text(Vec3.ZERO))), vec(input.getStringOr("end", text(Vec3.ZERO))),
                input.getStringOr("chain_type", ""));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("start", entityData.get(DATA_START));
        output.putString("end", entityData.get(DATA_END));
        output.putString("chain_type", getChainTypeId());
    }

    private static String text(Vec3 v) {
        return v.x + "," + v.y + "," + v.z;
    }

    private static Vec3 vec(String text) {
        String[] p = text.split(",");
        return new Vec3(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]));
    }
}
