/*
 * Draws every active particle of a SnowstormEmitter as a textured quad cut from the particle
 * atlas, oriented by the emitter's facing mode. render first culls the whole emitter and reads the
 * shared config (texture, glow, lighting, facing mode) once, then picks one render type and buffer
 * and passes each particle to renderParticleImmediate. That method pushes a pose, translates to
 * the particle, applies billboard rotation and the particle's own roll, computes UVs and a lit
 * color, writes four vertices and pops. Static caches are shared across calls: a reused UV array,
 * a camera-facing quaternion, a per-tick block-light map and a texture-identifier map. Only the
 * identifier map is concurrent, so each returned array or quaternion must be used before the next
 * call.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.client.render.mirror.MirrorWorldRenderer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Renders Snowstorm custom particles as textured quads from the vanilla particle atlas.
 */
public class SnowstormParticleRenderer {
    
    // Vanilla particle atlas texture
    private static final Identifier PARTICLE_ATLAS_TEXTURE = 
        Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");

    private static boolean hasLoggedRenderInfo = false;
    
    /**
     * True only when the whole chain particleEffect, description, basicRenderParameters is
     * non-null and glow is positive; a missing link counts as not glowing instead of throwing.
     */
    public static boolean glows(SnowstormEmitter emitter) {
        SnowstormParticle data = emitter.getParticleData();
        return data.particleEffect != null && data.particleEffect.description != null &&
               data.particleEffect.description.basicRenderParameters != null &&
               data.particleEffect.description.basicRenderParameters.glow > 0;
    }

    /**
     * Same as the full overload with an emitter rotation of 0 degrees, which only the
     * emitter_transform facing modes read.
     */
    public static void render(SnowstormEmitter emitter, PoseStack matrices,
                              DecoBuffers vertexConsumers, int light, Vec3 blockPos, Vec3 cameraPos) {
        render(emitter, matrices, vertexConsumers, light, blockPos, cameraPos, 0);
    }

    /**
     * blockPos is the origin the pose stack already sits at, and particle positions are world
     * coordinates made relative to it. The light argument only reaches the GPU marking; each quad
     * gets its own light from getParticleLight.
     */
    public static void render(SnowstormEmitter emitter, PoseStack matrices,
                              DecoBuffers vertexConsumers, int light, Vec3 blockPos, Vec3 cameraPos,
                              float emitterRotation) {
        // Runs before any early return, so GPU particles are marked shown even when the CPU list
        // is empty or culled.
        if (emitter.hasGpuParticles()) DecoGpuParticles.markShown(emitter, blockPos, light);
        List<ParticleInstance> particles = emitter.getActiveParticles();
        // Culling is per emitter: when no particle is near or their shared box is off-screen,
        // nothing is drawn at all.
        if (particles.isEmpty() || outOfSight(particles)) return;

        SnowstormParticle particleData = emitter.getParticleData();
        // Missing render config draws nothing rather than failing.
        if (particleData.particleEffect == null || particleData.particleEffect.description == null ||
            particleData.particleEffect.description.basicRenderParameters == null) return;
        
        // Get texture path from snowstorm config
        String texturePath = particleData.particleEffect.description.basicRenderParameters.texture;
        if (texturePath == null) return;
        
        // Check material type
        String material = particleData.particleEffect.description.basicRenderParameters.material;
        // Only the exact names particles_add and particles_blend set the flag; a null or any other
        // material leaves it false.
        boolean isAdditive = "particles_add".equals(material) || "particles_blend".equals(material);
        
        // Parse texture identifier
        Identifier textureId = parseTextureIdentifier(texturePath);
        
        // Get the vanilla particle atlas sprite
        Minecraft client = Minecraft.getInstance();
        // Without a client or texture manager there is no atlas to sample, so nothing is drawn.
        if (client == null || client.getTextureManager() == null) return;
        
        AbstractTexture atlasTexture = client.getTextureManager().getTexture(
            PARTICLE_ATLAS_TEXTURE
        );
        
        // The sprite lookup needs a TextureAtlas; any other texture type under the atlas id ends
        // the render.
        if (!(atlasTexture instanceof TextureAtlas atlas)) return;

        // Get sprite from the atlas
        var sprite = atlas.getSprite(textureId);
        
        // Determine rendering type
        RenderType renderType;
        if (isAdditive) {
            renderType = RenderTypes.entityTranslucent(PARTICLE_ATLAS_TEXTURE);
        } else {
            renderType = RenderTypes.entityTranslucent(PARTICLE_ATLAS_TEXTURE);
        }

        boolean glows = particleData.particleEffect.description.basicRenderParameters.glow > 0;
        // A glow render type replaces the translucent one only when DecoBlockRenderTypes returns a
        // non-null type.
        if (glows) {
            RenderType glowType = DecoBlockRenderTypes.glow(
                PARTICLE_ATLAS_TEXTURE
            );
            if (glowType != null) {
                renderType = glowType;
            }
        }

        // One buffer serves every particle of the emitter, so all its quads share a single render
        // type and texture.
        VertexConsumer buffer = vertexConsumers.getBuffer(renderType);

        // Facing mode is the same for every particle of the emitter; read it once
        // rather than once per particle
        String facingMode = null;
        // facingMode stays null without a billboard component; applyBillboardRotation then treats
        // it as rotate_xyz.
        if (particleData.particleEffect.components.particleAppearanceBillboard != null) {
            facingMode = particleData.particleEffect.components.particleAppearanceBillboard.facingCameraMode;
        }

        for (ParticleInstance particle : particles) {
            // Light is read per particle but cached per block and tick, so particles crowded into
            // one block cost one level lookup.
            int particleLight = getParticleLight(particle.position);

            renderParticleImmediate(particle, emitter, matrices, buffer, particleLight, 
                                    sprite, blockPos, cameraPos, facingMode, emitterRotation);
        }
    }
    
    /**
     * Every pose change for one particle happens between pushPose and popPose, so no particle's
     * transform leaks into the next.
     */
    private static void renderParticleImmediate(
        ParticleInstance particle,
        SnowstormEmitter emitter,
        PoseStack matrices,
        VertexConsumer buffer,
        int light,
        TextureAtlasSprite sprite,
        Vec3 blockPos,
        Vec3 cameraPos,
        String facingMode,
        float emitterRotation
    ) {
        matrices.pushPose();
        
        Vec3 pos = particle.position;
        
        // Translate to particle world position (relative to the block, not the camera)
        Vec3 relativePos = pos.subtract(blockPos);
        // Example: a particle at (10.5, 65.2, 3.0) with blockPos (10, 64, 3) translates by (0.5,
        // 1.2, 0.0).
        matrices.translate(relativePos.x, relativePos.y, relativePos.z);
        
        // Apply billboard rotation for the facing mode
        applyBillboardRotation(matrices, particle, pos, cameraPos, facingMode, emitterRotation);
        
        // Apply per-particle rotation around the quad's Z-axis
        if (particle.rotation != 0) {
            // Applied after the billboard rotation, so the particle spins within its own facing
            // plane; done first it would spin around the world Z axis instead.
            matrices.mulPose(Axis.ZP.rotation(particle.rotation));
        }
        
        // Get UV coordinates - flipbook frame, static UV region, or full sprite
        float[] uvs = getUVs(particle, emitter, sprite);
        
        // Calculate size
        float[] billboardSize = particle.getBillboardSize();
        // The quad is centred on the particle; a billboard size of 0.2 puts the corners at plus or
        // minus 0.1.
        float halfWidth = billboardSize[0] / 2.0f;
        float halfHeight = billboardSize[1] / 2.0f;
        
        // Apply particle color with alpha
        float[] color = particle.color; // RGBA from snowstorm
        
        // Check if particle lighting is enabled and glow is disabled
        boolean useLighting = emitter.getParticleData().particleEffect.components.particleAppearanceLighting != null &&
            emitter.getParticleData().particleEffect.description.basicRenderParameters.glow <= 0;
        
        // Calculate color values (apply lighting to RGB if enabled, but not alpha)
        float r = color[0];
        float g = color[1];
        float b = color[2];

        // Lighting applies only when the lighting component exists and glow is off, so glowing
        // particles keep their full color in the dark.
        if (useLighting) {
            // Brightness never falls below 0.2 (see getLightBrightness), so lit particles never
            // turn fully black.
            float brightness = getLightBrightness(light);
            r *= brightness;
            g *= brightness;
            b *= brightness;
        }
        
        // Alpha is never scaled by light. Components are taken as 0 to 1 and written as (int)(c *
        // 255), which truncates, so 0.5 becomes 127.
        float a = color[3];
        
        // Render quad (flat, no rotation - rotation handled by matrix)
        Matrix4f positionMatrix = matrices.last().pose();
        
        // Vertex 1: bottom-left
        buffer.addVertex(positionMatrix, -halfWidth, -halfHeight, 0)
            .setColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255))
            .setUv(uvs[0], uvs[3])
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 1, 0);
        
        // Vertex 2: bottom-right
        buffer.addVertex(positionMatrix, halfWidth, -halfHeight, 0)
            .setColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255))
            .setUv(uvs[2], uvs[3])
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 1, 0);
        
        // Vertex 3: top-right
        buffer.addVertex(positionMatrix, halfWidth, halfHeight, 0)
            .setColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255))
            .setUv(uvs[2], uvs[1])
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 1, 0);
        
        // Vertex 4: top-left
        buffer.addVertex(positionMatrix, -halfWidth, halfHeight, 0)
            .setColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255))
            .setUv(uvs[0], uvs[1])
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(0, 1, 0);
        
        // Restores the pose stack to the emitter origin for the next particle.
        matrices.popPose();
    }
    
    /**
     * Applies the billboard rotation for the given facing mode to the pose stack.
     * Must be called after translating to particle position but before rotating for particle.rotation.
     * 
     * - ROTATE_XYZ / LOOKAT_XYZ: full camera-facing orientation
     * - ROTATE_Y / LOOKAT_Y: Only Y-axis rotation toward camera
     * - LOOKAT_DIRECTION: aligned with the particle direction, rolled toward the camera
     * - DIRECTION_X/Y/Z: fixed quad orientation along the named axis
     * - EMITTER_TRANSFORM_XY/XZ/YZ: orientation from the emitter rotation
     */
    private static void applyBillboardRotation(PoseStack matrices, ParticleInstance particle, Vec3 particlePos, Vec3 cameraPos,
                                                String facingMode, float emitterRotation) {
        if (facingMode == null) {
            facingMode = "rotate_xyz"; // Default
        }
        
        // Get the Minecraft camera from the game renderer
        Camera camera = Minecraft.getInstance().gameRenderer.mainCamera();
        
        // Lower-casing lets the mode match in any case; any unknown name falls to the default
        // branch.
        switch (facingMode.toLowerCase()) {
            // Uses the camera's own yaw and pitch rather than the particle-to-camera vector, so
            // every particle shares one orientation and the quaternion can be cached.
            case "rotate_xyz", "lookat_xyz" -> {
                // Full camera-facing orientation
                matrices.mulPose(facingCamera(camera.yRot(), camera.xRot()));
            }
            case "rotate_y", "lookat_y" -> {
                // Only Y-axis rotation
                Vec3 lookDir = cameraPos.subtract(particlePos);
                // atan2(x, z) gives 0 when the camera lies along +Z from the particle and 90 when
                // it lies along +X; pitch is ignored, so the quad stays upright.
                float yaw = (float) Math.toDegrees(Math.atan2(lookDir.x, lookDir.z));
                matrices.mulPose(Axis.YP.rotationDegrees(yaw));
            }
            case "lookat_direction" -> {
                // Billboard aligned with the particle direction
                Vec3 directionVec = particle.getDirectionForBillboard();
                // A particle without a direction falls back to the same camera-facing rotation as
                // the default branch.
                if (directionVec != null) {
                    Vec3 toCamera = cameraPos.subtract(particlePos);
                    applyDirectionRotation(matrices, directionVec, toCamera);
                } else {
                    // Default to camera-facing if no direction available
                    matrices.mulPose(Axis.YP.rotationDegrees(-camera.yRot() + 180));
                    matrices.mulPose(Axis.XP.rotationDegrees(-camera.xRot() ));
                }
            }
            case "direction_x" -> {
                // The unrotated quad lies in the XY plane with its normal on Z; turning 90 degrees
                // about Y moves the normal onto X.
                matrices.mulPose(Axis.YP.rotationDegrees(90f));
            }
            case "direction_y" -> {
                // Turning -90 degrees about X lays the quad flat with its normal on Y.
                matrices.mulPose(Axis.XP.rotationDegrees(-90f));
            }
            case "direction_z" -> {
                // Quad already lies in the XY plane facing Z
            }
            case "emitter_transform_xy" -> {
                // Particle plane aligns with emitter XY plane
                matrices.mulPose(Axis.YP.rotationDegrees(emitterRotation));
            }
            case "emitter_transform_xz" -> {
                // Particle plane aligns with emitter XZ plane
                matrices.mulPose(Axis.YP.rotationDegrees(emitterRotation));
                // Applied after the yaw, so the tip happens in the already turned frame and the
                // flat quad follows the emitter's heading.
                matrices.mulPose(Axis.XP.rotationDegrees(-90f));
            }
            case "emitter_transform_yz" -> {
                // Particle plane aligns with emitter YZ plane
                matrices.mulPose(Axis.YP.rotationDegrees(emitterRotation + 90f));
            }
            default -> {
                // Default fallback: camera-facing orientation
                matrices.mulPose(Axis.YP.rotationDegrees(-camera.yRot() + 180));
                matrices.mulPose(Axis.XP.rotationDegrees(-camera.xRot() ));
            }
        }
    }

    /**
     * Apply direction-based billboard rotation (LOOKAT_DIRECTION mode):
     * yaw/pitch toward the direction, then a roll toward the camera.
     */
    private static void applyDirectionRotation(PoseStack matrices, Vec3 direction, Vec3 toCamera) {
        // asin needs |direction.y| no more than 1, so direction is expected to be unit length.
        // Example: (0, 0, 1) gives yaw 0 and pitch 0; (1, 0, 0) gives yaw 90.
        float yaw = (float) Math.toDegrees(Math.atan2(direction.x, direction.z));
        float pitch = (float) Math.toDegrees(-Math.asin(direction.y));

        matrices.mulPose(Axis.YP.rotationDegrees(yaw));
        matrices.mulPose(Axis.XP.rotationDegrees(pitch));

        // Calculate right vector (perpendicular to both direction and world up)
        Vec3 worldUp = new Vec3(0, 1, 0);
        // For a vertical direction the cross product with world up is zero, which the check below
        // replaces with +X.
        Vec3 right = direction.cross(worldUp).normalize();

        // If direction is nearly parallel to up, use a different reference
        if (right.lengthSqr() < 0.001) {
            right = new Vec3(1, 0, 0);
        }

        // Calculate up vector (perpendicular to direction and right)
        Vec3 upVec = right.cross(direction).normalize();

        // Calculate roll angle to make billboard face camera
        double rollAngle = toCamera.dot(upVec);
        // rollAngle is a dot product, not an angle; toCamera is not normalized, so its magnitude
        // is clamped to 1 before acos and the sign is restored below. Example: 0.5 gives 60
        // degrees, -0.5 gives -60, and any value of 1 or more gives 0.
        float roll = (float) Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(rollAngle))));
        if (rollAngle < 0) roll = -roll;

        matrices.mulPose(Axis.ZP.rotationDegrees(roll));
    }

    /**
     * Single result array returned by uvs and so by getUVs and atlasUv; its content changes on
     * every call.
     */
    private static final float[] UVS = new float[4];
    private static final double PARTICLE_REACH = 2.0;

    // Shared result array; callers must consume it before the next call
    private static float[] uvs(float minU, float minV, float maxU, float maxV) {
        UVS[0] = minU;
        UVS[1] = minV;
        UVS[2] = maxU;
        UVS[3] = maxV;
        // Returns the same array each time, which is why renderParticleImmediate reads the four
        // values before moving to the next particle.
        return UVS;
    }

    /**
     * Same UV choice render makes, for one particle, or null when the render config, client or
     * atlas is missing. The result is the shared UVS array, so a caller that keeps it must copy
     * it.
     */
    static float @Nullable [] atlasUv(ParticleInstance particle, SnowstormEmitter emitter) {
        SnowstormParticle data = emitter.getParticleData();
        if (data.particleEffect == null || data.particleEffect.description == null ||
            data.particleEffect.description.basicRenderParameters == null ||
            data.particleEffect.description.basicRenderParameters.texture == null) return null;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getTextureManager() == null) return null;
        if (!(client.getTextureManager().getTexture(PARTICLE_ATLAS_TEXTURE) instanceof TextureAtlas atlas)) return null;
        var sprite = atlas.getSprite(parseTextureIdentifier(data.particleEffect.description.basicRenderParameters.texture));
        return getUVs(particle, emitter, sprite);
    }

    /**
     * Picks the first available of flipbook frame, static UV region, or whole sprite, and returns
     * minU, minV, maxU, maxV in atlas coordinates.
     */
    private static float[] getUVs(
        ParticleInstance particle,
        SnowstormEmitter emitter,
        TextureAtlasSprite sprite
    ) {
        // Check snowstorm billboard UV configuration
        SnowstormParticle.ParticleAppearanceBillboard billboard = 
            emitter.getParticleData().particleEffect.components.particleAppearanceBillboard;
        
        // Use flipbook if available
        if (billboard != null && billboard.uv != null && billboard.uv.flipbook != null) {
            SnowstormParticle.Flipbook flipbook = billboard.uv.flipbook;
            // These sizes are divisors, so they must be positive for the fractions below to be
            // finite.
            int textureWidth = billboard.uv.textureWidth;
            int textureHeight = billboard.uv.textureHeight;
            
            // baseUV, sizeUV and stepUV each need at least two entries; non-numeric entries read
            // as 0.
            int baseU = getNumericValue(flipbook.baseUV.get(0));
            int baseV = getNumericValue(flipbook.baseUV.get(1));
            int sizeU = getNumericValue(flipbook.sizeUV.get(0));
            int sizeV = getNumericValue(flipbook.sizeUV.get(1));
            int stepU = getNumericValue(flipbook.stepUV.get(0));
            int stepV = getNumericValue(flipbook.stepUV.get(1));

            // Example: base (0, 0), step (8, 0), size (8, 8), frame 3 gives frameU 24 and frameV
            // 0; on a 128 by 8 texture U runs from 24/128 = 0.1875 to 32/128 = 0.25 and V from 0
            // to 1. currentFrame is not wrapped here.
            int frameU = baseU + (stepU * particle.currentFrame);
            int frameV = baseV + (stepV * particle.currentFrame);

            // Convert texture pixel coords to fraction [0, 1], then map into sprite's atlas region
            float normalizedMinU = (float)(frameU) / (float)textureWidth;
            float normalizedMinV = (float)(frameV) / (float)textureHeight;
            float normalizedMaxU = (float)(frameU + sizeU) / (float)textureWidth;
            float normalizedMaxV = (float)(frameV + sizeV) / (float)textureHeight;

            float spriteMinU = sprite.getU0();
            float spriteMaxU = sprite.getU1();
            float spriteMinV = sprite.getV0();
            float spriteMaxV = sprite.getV1();

            // Map the normalized UV coordinates to the sprite's atlas region
            float minU = spriteMinU + (spriteMaxU - spriteMinU) * normalizedMinU;
            float minV = spriteMinV + (spriteMaxV - spriteMinV) * normalizedMinV;
            float maxU = spriteMinU + (spriteMaxU - spriteMinU) * normalizedMaxU;
            float maxV = spriteMinV + (spriteMaxV - spriteMinV) * normalizedMaxV;
            
            return uvs(minU, minV, maxU, maxV);
        }
        
        // Use static UV if available
        if (billboard != null && billboard.uv != null && billboard.uv.uv != null && billboard.uv.uvSize != null) {
            int textureWidth = billboard.uv.textureWidth;
            int textureHeight = billboard.uv.textureHeight;
            
            float uvU = particle.uvU;
            float uvV = particle.uvV;
            float uvWidth = particle.uvWidth;
            float uvHeight = particle.uvHeight;

            // Inset small UV regions to prevent UV bleeding
            float epsilon = 0.0f;
            // Each edge is pulled inward by epsilon pixels. A 1 by 1 region at uvU 4 spans 4.49 to
            // 4.51, sampling close to that texel's centre; up to 2 by 2 the inset is 0.25; larger
            // regions use 0.
            if (uvWidth <= 1 && uvHeight <= 1) {
                epsilon = 0.49f;
            } else if (uvWidth <= 2 && uvHeight <= 2) {
                epsilon = 0.25f;
            }

            float normalizedMinU = (uvU + epsilon) / (float)textureWidth;
            float normalizedMinV = (uvV + epsilon) / (float)textureHeight;
            float normalizedMaxU = (uvU + uvWidth - epsilon) / (float)textureWidth;
            float normalizedMaxV = (uvV + uvHeight - epsilon) / (float)textureHeight;

            float spriteMinU = sprite.getU0();
            float spriteMaxU = sprite.getU1();
            float spriteMinV = sprite.getV0();
            float spriteMaxV = sprite.getV1();

            // Map the normalized UV coordinates to the sprite's atlas region
            float minU = spriteMinU + (spriteMaxU - spriteMinU) * normalizedMinU;
            float minV = spriteMinV + (spriteMaxV - spriteMinV) * normalizedMinV;
            float maxU = spriteMinU + (spriteMaxU - spriteMinU) * normalizedMaxU;
            float maxV = spriteMinV + (spriteMaxV - spriteMinV) * normalizedMaxV;

            return uvs(minU, minV, maxU, maxV);
        }
        
        // Use full sprite UV coordinates
        return uvs(
            sprite.getU0(),
            sprite.getV0(),
            sprite.getU1(),
            sprite.getV1()
        );
    }
    
    /**
     * Gets numeric value from JSON object.
     */
    private static int getNumericValue(Object value) {
        // Fractional numbers truncate, so 7.9 becomes 7; null, strings and other types give 0.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return 0;
    }
    
    /**
     * Calculate light brightness from packed light value.
     */
    private static float getLightBrightness(int packedLight) {
        // Extract block and sky light
        int blockLight = packedLight & 0xFFFF;
        // Takes the low and high 16-bit halves and shifts each right by 4, so a half holding 0xC0
        // yields level 12.
        int skyLight = (packedLight >> 16) & 0xFFFF;

        // Convert to 0-15 levels, using max of block/sky for overall brightness
        int blockLightLevel = blockLight >> 4; // Divide by 16
        int skyLightLevel = skyLight >> 4;
        // The brighter of block and sky light wins. Example: levels 3 and 6 give 6 / 15 = 0.4;
        // levels 0 and 0 are raised to the 0.2 floor.
        int maxLight = Math.max(blockLightLevel, skyLightLevel);

        // Minimum brightness to prevent completely black particles
        return Math.max(0.2f, maxLight / 15.0f);
    }

    /**
     * Whether none of {@code particles} can be seen: true when no particle is within render
     * distance, or when their bounding box lies outside the camera's frustum. Never true while
     * a mirror is being rendered.
     */
    private static boolean outOfSight(List<ParticleInstance> particles) {
        // The checks below use the main camera, so while the mirror flag is set everything counts
        // as visible.
        if (MirrorWorldRenderer.RENDERING_MIRROR) return false;
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 eye = camera.position();
        // Render distance is in chunks of 16 blocks plus 2 blocks of margin: 12 chunks gives 194
        // blocks. Only horizontal distance counts, since y is left out below.
        double far = mc.options.getEffectiveRenderDistance() * 16.0 + 2.0;
        double far2 = far * far;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        boolean near = false;
        for (int i = 0; i < particles.size(); i++) {
            Vec3 at = particles.get(i).position;
            // Null positions are skipped; if every position is null, near stays false and the
            // emitter counts as out of sight.
            if (at == null) continue;
            double dx = at.x - eye.x, dz = at.z - eye.z;
            if (dx * dx + dz * dz <= far2) near = true;
            minX = Math.min(minX, at.x);
            minY = Math.min(minY, at.y);
            minZ = Math.min(minZ, at.z);
            maxX = Math.max(maxX, at.x);
            maxY = Math.max(maxY, at.y);
            maxZ = Math.max(maxZ, at.z);
        }
        // No particle within render distance => not visible, no matter where the camera faces.
        if (!near) return true;
        // The box of particle centres is padded by 2 blocks on each side before the frustum test,
        // so quads whose centres lie just outside it are not culled.
        return !camera.getCullFrustum().isVisible(
                new AABB(minX - 2, minY - 2, minZ - 2, maxX + 2, maxY + 2, maxZ + 2));
    }

    /**
     * Starting at NaN forces a rebuild on the first call, since NaN compares unequal to every yaw
     * and pitch.
     */
    private static final Quaternionf FACING = new Quaternionf();
    private static float facingYaw = Float.NaN;
    private static float facingPitch = Float.NaN;

    /**
     * The camera's {@code YP(180 - yaw)} * {@code XP(-pitch)} orientation, cached - it depends only on
     * the yaw/pitch pair, so all particles drawn with the same camera angles share it.
     */
    private static Quaternionf facingCamera(float yaw, float pitch) {
        // Rebuilt only when the camera angles change; the returned quaternion is shared and must
        // not be modified by the caller.
        if (yaw != facingYaw || pitch != facingPitch) {
            facingYaw = yaw;
            facingPitch = pitch;
            // set then mul gives YP(180 - yaw) times XP(-pitch), the same result as the two
            // mulPose calls in the default branch.
            FACING.set(Axis.YP.rotationDegrees(-yaw + 180)).mul(Axis.XP.rotationDegrees(-pitch));
        }
        return FACING;
    }

    /**
     * Maps packed block positions to packed light; a lookup default of -1 marks a miss, so no
     * stored light value may be -1.
     */
    private static final Long2IntOpenHashMap LIGHTS = new Long2IntOpenHashMap();
    private static long lightsTick = Long.MIN_VALUE;
    private static Object lightsLevel;

    /**
     * The packed light of the block a particle sits in, keyed by block position and cleared once per
     * game tick or when the level changes - several particles pile into one block, and a lookup is
     * otherwise paid per particle.
     */
    private static int getParticleLight(Vec3 particlePos) {
        Minecraft client = Minecraft.getInstance();
        // Without a level a fixed packed value is returned and nothing is cached.
        if (client == null || client.level == null) return 0xF000F0;

        long tick = client.level.getGameTime();
        // Clears on any change of game time or of the level object (compared by identity), so
        // light never outlives a tick or a level.
        if (tick != lightsTick || client.level != lightsLevel) {
            LIGHTS.clear();
            lightsTick = tick;
            lightsLevel = client.level;
        }

        // Flooring maps negative coordinates to the right block: x = -0.5 lands in block -1, not
        // 0.
        long key = BlockPos.asLong(Mth.floor(particlePos.x), Mth.floor(particlePos.y), Mth.floor(particlePos.z));
        int known = LIGHTS.getOrDefault(key, -1);
        if (known != -1) return known;
        int light = lookUpParticleLight(client, particlePos);
        LIGHTS.put(key, light);
        return light;
    }

    private static int lookUpParticleLight(Minecraft client, Vec3 particlePos) {
        BlockPos pos = BlockPos.containing(particlePos.x, particlePos.y, particlePos.z);

        // If particle is in a solid block, use the light at the block above
        if (client.level.getBlockState(pos).isSolidRender()) {
            // One step up only: a particle inside stone at y 63 reads light at y 64, even if that
            // block is solid too.
            pos = pos.above();
        }

        // Both levels are combined by LightCoordsUtil.pack into the form that setLight and
        // getLightBrightness read.
        int blockLight = client.level.getBrightness(LightLayer.BLOCK, pos);
        int skyLight = client.level.getBrightness(LightLayer.SKY, pos);

        // LightCoordsUtil.pack expects (blockLight, skyLight) in that order
        return LightCoordsUtil.pack(blockLight, skyLight);
    }
    
    // Cache for parsed texture identifiers to avoid repeated string operations
    private static final Map<String, Identifier> TEXTURE_IDS = new ConcurrentHashMap<>();

    /**
     * Parse snowstorm texture path to Minecraft identifier, cached per path.
     */
    private static Identifier parseTextureIdentifier(String texturePath) {
        // Entries are never removed, so the map holds one identifier per distinct path string.
        Identifier known = TEXTURE_IDS.get(texturePath);
        if (known != null) return known;
        Identifier id = parseTextureIdentifierUncached(texturePath);
        TEXTURE_IDS.put(texturePath, id);
        return id;
    }

    private static Identifier parseTextureIdentifierUncached(String texturePath) {
        // Remove "textures/" prefix if present
        if (texturePath.startsWith("textures/")) {
            // Stripped only at the very start: textures/particle/flame.png becomes particle/flame,
            // then minecraft:particle/flame.
            texturePath = texturePath.substring("textures/".length());
        }
        
        // Remove ".png" extension if present
        if (texturePath.endsWith(".png")) {
            texturePath = texturePath.substring(0, texturePath.length() - 4);
        }
        
        // Check if it contains a namespace (mod:texture)
        if (texturePath.contains(":")) {
            // The limit of 2 splits at the first colon only: foo:particle/spark.png becomes
            // foo:particle/spark, while foo:textures/x.png keeps its textures/ part because that
            // prefix sits after the namespace.
            String[] parts = texturePath.split(":", 2);
            return Identifier.fromNamespaceAndPath(parts[0], parts[1]);
        } else {
            // Default to minecraft namespace
            return Identifier.fromNamespaceAndPath("minecraft", texturePath);
        }
    }
}
