// Stand-in for Minecraft's LevelRenderer: the view area of sections and the sections visible this frame.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class LevelRenderer {
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private final List<SectionRenderDispatcher.RenderSection> visibleSections = new ArrayList<>();
    private ViewArea viewArea;

    public SectionRenderDispatcher sectionRenderDispatcher() { return sectionRenderDispatcher; }
    public List<SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }
}
