// Stand-in for Minecraft's ViewArea: the render sections around the camera.
package net.minecraft.client.renderer;

import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class ViewArea {
    protected RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections;
}
