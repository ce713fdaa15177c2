/*
 * Wraps each relative get() on the write buffer inside VulkanRenderPass.pushDescriptors and
 * returns a kept struct per slot in place of a new one. The kept structs sit in one static array
 * shared by every render pass. A kept struct is reused only while its address equals the buffer's
 * address for that slot.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.lwjgl.system.Struct;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuses the descriptor write structs handed out by {@code VkWriteDescriptorSet.Buffer.get()} in
 * pushDescriptors instead of creating a new one per write, for the first 32 positions.
 */
@Mixin(targets = "com.mojang.blaze3d.vulkan.VulkanRenderPass")
public abstract class VulkanDescriptorWritesMixin {
    /**
     * The index is the buffer position the struct was made at, so only positions 0 to 31 are ever
     * kept.
     */
    private static final VkWriteDescriptorSet[] decocraft$writes = new VkWriteDescriptorSet[32];

    @WrapOperation(
            method = "pushDescriptors",
            require = 0,
            at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VkWriteDescriptorSet$Buffer;get()Lorg/lwjgl/system/Struct;")
    )
    private Struct decocraft$reuseWrite(VkWriteDescriptorSet.Buffer writes, Operation<Struct> original) {
        int at = writes.position();
        // Reuse the kept struct only while it still points at this slot's address.
        if (at >= 0 && at < writes.limit() && at < decocraft$writes.length) {
            VkWriteDescriptorSet kept = decocraft$writes[at];
            if (kept != null && kept.address() == writes.address(at)) {
                // A relative get() advances the position by one, so skipping the wrapped call
                // means advancing it here.
                writes.position(at + 1);
                return kept;
            }
        }
        Struct made = original.call(writes);
        // Example: at position 3 of a buffer at a new address, the original struct is made and
        // replaces the struct kept for slot 3.
        if (at >= 0 && at < decocraft$writes.length && made instanceof VkWriteDescriptorSet write) {
            decocraft$writes[at] = write;
        }
        return made;
    }
}
