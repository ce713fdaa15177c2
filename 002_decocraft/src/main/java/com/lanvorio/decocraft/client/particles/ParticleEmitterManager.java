/*
 * Keeps per-instance particle emitter sets for models, one emitter per model locator whose name
 * loads as a particle definition. Block and placed instances share EMITTERS and EMITTER_DATA,
 * keyed by BlockPos or by String, while entity contraptions use a separate pair keyed by string.
 * The getOrCreate methods reuse or build a set, and the tick methods advance every emitter with a
 * fixed 0.05 step. String-keyed block entries expire two seconds after their last request;
 * position and entity entries last until removed or cleared.
 */
package com.lanvorio.decocraft.client.particles;

import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

/**
 * Manages particle emitter instances for block models.
 * Emitters are defined by locators in bbmodels and configured by particle files in resourcepacks.
 */
public class ParticleEmitterManager {

    /** Key -> map of locator_name -> emitter */
    private static final Map<Object, Map<String, SnowstormEmitter>> EMITTERS = new ConcurrentHashMap<>();

    /** Key -> the model it was built from plus where it stands in the world; detects a model swap */
    private static final Map<Object, EmitterData> EMITTER_DATA = new ConcurrentHashMap<>();

    /** Per-instance placement for tickAllEmitters */
    private record EmitterData(BBModel model, Vec3 origin, float yaw, float scale, long touched) {}

    /** Models known to have no particle emitters, so scanning runs once per model */
    private static final Map<BBModel, Boolean> NO_EMITTERS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Particle emitters for entity contraptions, keyed by entity key */
    private static final Map<String, Map<String, SnowstormEmitter>> ENTITY_EMITTERS = new ConcurrentHashMap<>();
    
    /** Per-instance placement for tickEntityEmitters */
    private static final Map<String, EntityEmitterData> ENTITY_EMITTER_DATA = new ConcurrentHashMap<>();

    /** How long string-keyed emitters survive without being requested, in milliseconds. */
    private static final long PLACED_KEEP_MS = 2000;

    /** Data for rendering a particle emitter on an entity */
    public static class EntityEmitterData {
        public final BBModel model;
        /**
         * Overwritten in place whenever getOrCreateEntityEmitters reuses a set, so
         * tickEntityEmitters always sees the latest placement.
         */
        public Vec3 worldPosition;
        public float yawRotation;

        public EntityEmitterData(BBModel model, Vec3 worldPosition, float yawRotation) {
            this.model = model;
            this.worldPosition = worldPosition;
            this.yawRotation = yawRotation;
        }
    }

    /**
     * Block emitters sit at the block's horizontal centre on its bottom face and take their yaw
     * from the facing. A BlockPos key gives touched 0, so they never age out.
     */
    public static Map<String, SnowstormEmitter> getOrCreateEmitters(BlockPos pos, BBModel bbModel, Direction facing, float scale) {
        return getOrCreate(pos, bbModel, new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5),
                facing.toYRot(), scale);
    }

    /** Emitters for a model placed without a block of its own, keyed by a string */
    public static Map<String, SnowstormEmitter> getOrCreatePlacedEmitters(String key, BBModel bbModel, Vec3 origin, float yaw, float scale) {
        return getOrCreate(key, bbModel, origin, yaw, scale);
    }

    private static Map<String, SnowstormEmitter> getOrCreate(Object key, BBModel bbModel, Vec3 origin, float yaw, float scale) {
        // String keys age out in tickAllEmitters unless requested again; block positions are removed explicitly.
        long now = key instanceof String ? System.currentTimeMillis() : 0;
        Map<String, SnowstormEmitter> existing = EMITTERS.get(key);
        EmitterData data = EMITTER_DATA.get(key);
        // Reuse requires the very same model instance, compared by identity; any other instance
        // rebuilds the set.
        if (existing != null && data != null && data.model == bbModel && !existing.isEmpty()) {
            // Refresh the placement when it changed or the key needs its time renewed
            if (now != 0 || !data.origin.equals(origin) || data.yaw != yaw || data.scale != scale) {
                EMITTER_DATA.put(key, new EmitterData(bbModel, origin, yaw, scale, now));
            }
            return existing;
        }
        // Drop emitters built from a different model
        EMITTERS.remove(key);
        EMITTER_DATA.remove(key);
        // Checked only after reuse fails. A model already found to have no emitters returns an
        // immutable empty map without rescanning until clearAll, or until the weakly held model is
        // collected.
        if (NO_EMITTERS.containsKey(bbModel)) {
            return Map.of();
        }

        // Create new emitters
        Map<String, SnowstormEmitter> emitters = createEmitters(bbModel, true);
        if (!emitters.isEmpty()) {
            EMITTERS.put(key, emitters);
            EMITTER_DATA.put(key, new EmitterData(bbModel, origin, yaw, scale, now));
        } else {
            NO_EMITTERS.put(bbModel, Boolean.TRUE);
        }
        return emitters;
    }

    /**
     * Create particle emitters for a bbmodel.
     * @param registerAnchors For blocks, sets the anchors from locator positions for rendering. Entity emitters don't need these.
     */
    private static Map<String, SnowstormEmitter> createEmitters(BBModel bbModel, boolean registerAnchors) {
        // Each locator whose name loads as a particle definition gets an emitter under that name;
        // a later locator with a duplicate name replaces the earlier one.
        Map<String, SnowstormEmitter> emitters = new HashMap<>();

        if (bbModel.locators == null || bbModel.locators.isEmpty()) {
            return emitters;
        }

        ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();

        for (BBModelParts.Locator locator : bbModel.locators.values()) {
            if (locator.name == null) continue;

            SnowstormParticle particleData = SnowstormParticleLoader.loadParticle(resourceManager, locator.name);
            if (particleData == null) continue;

            emitters.put(locator.name, new SnowstormEmitter(particleData));
            // Record the locator position as this emitter's anchor
            if (registerAnchors && bbModel.particleAnchors != null) {
                bbModel.particleAnchors.put(locator.name,
                        new BBModelParts.ParticleAnchor(locator.name, locator.position, locator.uuid));
            }
        }

        return emitters;
    }

    /** Ticks block and placed emitters near the camera; drops string-keyed ones not requested recently. */
    public static void tickAllEmitters() {
        // A fixed step is used per call, not measured time.
        float deltaTime = 0.05f;
        long now = System.currentTimeMillis();

        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        // Example: a render distance of 12 chunks gives far = 208 blocks. Only horizontal distance
        // is compared, squared, so height is ignored.
        double far = mc.options.getEffectiveRenderDistance() * 16.0 + 16.0; // Render distance plus one chunk of slack
        double far2 = far * far;

        for (Map.Entry<Object, Map<String, SnowstormEmitter>> modelEntry : EMITTERS.entrySet()) {
            Object key = modelEntry.getKey();
            Map<String, SnowstormEmitter> emitters = modelEntry.getValue();
            EmitterData data = EMITTER_DATA.get(key);
            // Example: a placed key last requested 2.5 s ago is removed. Removing entries during
            // iteration is allowed by ConcurrentHashMap's weakly consistent iterators.
            if (data != null && key instanceof String && now - data.touched > PLACED_KEEP_MS) {
                // Not requested recently
                EMITTERS.remove(key);
                EMITTER_DATA.remove(key);
                continue;
            }
            if (emitters == null || emitters.isEmpty() || data == null || data.model == null || data.model.particleAnchors == null) {
                continue;
            }
            // Skip emitters past render distance
            double ox = data.origin.x - eye.x;
            double oz = data.origin.z - eye.z;
            if (ox * ox + oz * oz > far2) {
                continue;
            }
            for (Map.Entry<String, SnowstormEmitter> entry : emitters.entrySet()) {
                BBModelParts.ParticleAnchor anchor = data.model.particleAnchors.get(entry.getKey());
                if (anchor != null) {
                    // Rotate the locator's scaled offset around the origin so it stays attached to the model
                    double s = data.scale / 16.0;
                    Vec3 turned = DecoSeating.rotate(new Vec3(anchor.origin.x * s, anchor.origin.y * s, anchor.origin.z * s),
                            data.yaw);
                    // Emitters with no matching anchor are never ticked.
                    entry.getValue().tick(deltaTime, data.origin.add(turned));
                }
            }
        }
    }

    /**
     * Remove particle emitters for a block position.
     */
    public static void removeEmitters(BlockPos pos) {
        // Besides clearAll, this is the only way position-keyed entries leave; NO_EMITTERS is
        // untouched.
        EMITTERS.remove(pos);
        EMITTER_DATA.remove(pos);
    }

    /**
     * Clear all emitters.
     */
    public static void clearAll() {
        // Also clears DecoGpuParticles and forgets which models lack emitters, so those models are
        // scanned again.
        DecoGpuParticles.clear();
        NO_EMITTERS.clear();
        EMITTERS.clear();
        EMITTER_DATA.clear();
        ENTITY_EMITTERS.clear();
        ENTITY_EMITTER_DATA.clear();
    }

    /**
     * Get or create particle emitters for an entity contraption.
     *
     * @param entityKey Key of the contraption entity
     * @param bbModel The bbmodel containing locator definitions
     * @param worldPosition World position of the contraption entity
     * @param yawRotation Y-axis rotation of the contraption entity
     * @return Map of locator name to emitter instance
     */
    public static Map<String, SnowstormEmitter> getOrCreateEntityEmitters(
            String entityKey, BBModel bbModel, Vec3 worldPosition, float yawRotation) {

        Map<String, SnowstormEmitter> existing = ENTITY_EMITTERS.get(entityKey);
        // Unlike the block path, the model is not compared, so an existing set is returned even
        // for a different bbModel.
        if (existing != null && !existing.isEmpty()) {
            EntityEmitterData data = ENTITY_EMITTER_DATA.get(entityKey);
            if (data != null) {
                data.worldPosition = worldPosition;
                data.yawRotation = yawRotation;
            }
            return existing;
        }

        // Create new emitters
        Map<String, SnowstormEmitter> emitters = createEmitters(bbModel, false);
        if (!emitters.isEmpty()) {
            ENTITY_EMITTERS.put(entityKey, emitters);
            ENTITY_EMITTER_DATA.put(entityKey, new EntityEmitterData(bbModel, worldPosition, yawRotation));
        }
        return emitters;
    }

    /**
     * Tick all entity particle emitters.
     */
    public static void tickEntityEmitters() {
        float deltaTime = 0.05f; // Approximate 1/20th second, rather than real delta

        for (Map.Entry<String, Map<String, SnowstormEmitter>> entry : ENTITY_EMITTERS.entrySet()) {
            String key = entry.getKey();
            Map<String, SnowstormEmitter> emitters = entry.getValue();
            if (emitters == null || emitters.isEmpty()) continue;

            EntityEmitterData data = ENTITY_EMITTER_DATA.get(key);
            if (data == null) continue;

            for (SnowstormEmitter emitter : emitters.values()) {
                // Every emitter of one entity shares its single position and yaw.
                emitter.tick(deltaTime, data.worldPosition, data.yawRotation);
            }
        }
    }

    /**
     * Get particle emitters for an entity contraption.
     */
    public static Map<String, SnowstormEmitter> getEntityEmitters(String entityKey) {
        // Returns null when the key has no emitters.
        return ENTITY_EMITTERS.get(entityKey);
    }

    /**
     * Remove particle emitters for an entity contraption.
     */
    public static void removeEntityEmitters(String entityKey) {
        ENTITY_EMITTERS.remove(entityKey);
        ENTITY_EMITTER_DATA.remove(entityKey);
    }

    /** Removes entity emitters whose keys start with {@code prefix}. */
    public static void removeEntityEmittersByPrefix(String prefix) {
        // Both maps are filtered with the same predicate, which keeps them in step.
        ENTITY_EMITTERS.keySet().removeIf(k -> k.startsWith(prefix));
        ENTITY_EMITTER_DATA.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
