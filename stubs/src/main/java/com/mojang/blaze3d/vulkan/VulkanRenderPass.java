// Stand-in for Blaze3d's VulkanRenderPass: takes the next descriptor write of a pass (nothing is pushed to a device).
package com.mojang.blaze3d.vulkan;

import org.lwjgl.vulkan.VkWriteDescriptorSet;

public class VulkanRenderPass {
    void pushDescriptors(VkWriteDescriptorSet.Buffer writes) {
        writes.get();
    }
}
