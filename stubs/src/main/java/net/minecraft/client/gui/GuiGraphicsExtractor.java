// Stand-in for Minecraft's GuiGraphicsExtractor: the GUI draw calls; nothing is drawn, only the pose stack and tooltip are kept.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private List<Component> tooltip;

    public Matrix3x2fStack pose() { return pose; }

    public List<Component> tooltip() { return tooltip; }

    public void nextStratum() {}

    /**
     * Draws nothing, like every draw call in this stub, and the tooltip setters only keep the
     * lines, where Minecraft's GUI renders all of them on screen.
     */
    public void fill(int x0, int y0, int x1, int y1, int argb) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int srcWidth, int srcHeight, int texWidth, int texHeight) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {}

    public void item(ItemStack stack, int x, int y) {}

    public void fakeItem(ItemStack stack, int x, int y) {}

    public void itemDecorations(Font font, ItemStack stack, int x, int y, String count) {}

    public void setTooltipForNextFrame(Component text, int x, int y) { tooltip = List.of(text); }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) { tooltip = List.copyOf(lines); }
}
