// Stand-in for Minecraft's ModelDebugName: a lazily built name for messages.
package net.minecraft.client.resources.model;

@FunctionalInterface
public interface ModelDebugName {
    String debugName();
}
