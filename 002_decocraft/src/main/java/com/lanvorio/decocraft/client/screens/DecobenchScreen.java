/*
 * Client-side screen for a decoration bench. It draws the bench panel from a per-bench texture and
 * lists category tabs. Clicks, drags, wheel scrolling and typing become local changes on the
 * DecobenchScreenHandler plus matching packets sent through ClientNetworkHandler. Shared state is
 * the tab index, the 0..1 scroll offset and the cursor pixel offset derived from it, the search
 * flag, and the last inventory slot clicked; scrolled, mouseDragged and updateTab each rewrite
 * offset and cursor together and then send CDecobenchScroll. Colors, crafting progress and raw
 * material counts are read from the handler every frame and never stored here, while containerTick
 * drives the blinking highlight, the crafting icon flicker and repeat scrolling while an arrow is
 * held.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.client.network.ClientNetworkHandler;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.CraftableItem;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;
import com.lanvorio.decocraft.network.client.CDecobenchAmount;
import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import com.lanvorio.decocraft.resources.DynamicDecocraftPack;
import com.lanvorio.decocraft.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang3.StringUtils;

/**
 * Loaded only on the client. The panel is 203 by 140 pixels. The player inventory strip is drawn
 * below it from the same texture, so the outside-click test treats that strip as part of the
 * screen.
 */
@Environment(EnvType.CLIENT)
public class DecobenchScreen extends AbstractContainerScreen<DecobenchScreenHandler> {

    /**
     * Instance field despite the constant-style name: it is resolved in the constructor from the
     * bench id, with "decobench" as the default sheet name. Every blit in this class reads from it
     * with a 256 by 256 atlas size.
     */
    private final Identifier DECOBENCH_TEXTURE;

    /**
     * All positions below are pixel offsets from leftPos/topPos. Drawing and mouse hit tests share
     * them, so changing one value moves both the art and its clickable area.
     */
    private static final int TABS_LEFT = 48;
    private static final int TABS_HSPACING = 127;

    private static final int TABS_TOP = 21;

    private static final int TABS_WIDTH = 9;
    private static final int TABS_HEIGHT = 9;

    /**
     * Scroll elevator: the arrows are 57 pixels apart, the bar is 49 pixels tall, and the 6-pixel
     * cursor travels 49 - 6 - 1 = 42 pixels.
     */
    private static final int ELEV_LEFT = 185;
    private static final int ELEV_TOP = 39;
    private static final int ELEV_ARROW_WIDTH = 9;
    private static final int ELEV_ARROW_HEIGHT = 8;
    private static final int ELEV_MAIN_WIDTH = 9;
    private static final int ELEV_MAIN_HEIGHT = 49;
    private static final int ELEV_CURSOR_WIDTH = 9;
    private static final int ELEV_CURSOR_HEIGHT = 6;
    private static final int ELEV_ARROW_VSPACING = 57;
    private static final int ELEV_MAIN_VSPACING = 8;
    private static final int ELEV_CURSOR_VSPACING = 9;

    private static final int CLOSE_LEFT = 188;
    private static final int CLOSE_TOP = 3;
    private static final int CLOSE_WIDTH = 11;
    private static final int CLOSE_HEIGHT = 11;

    private static final int WIDGET_LEFT = 49;
    private static final int WIDGET_TOP = 115;
    private static final int WIDGET_WIDTH = 39;
    private static final int WIDGET_HEIGHT = 21;
    private static final int WIDGET_V = 188;
    private static final int WIDGET_ACTIVE_U = 40;

    private static final int CRAFTING_LEFT = 49;
    private static final int CRAFTING_TOP = 119;
    private static final int CRAFTING_WIDTH = 38;
    private static final int CRAFTING_HEIGHT = 12;

    private static final int SEARCH_LEFT = 188;
    private static final int SEARCH_TOP = 21;
    private static final int SEARCH_WIDTH = 11;
    private static final int SEARCH_HEIGHT = 11;

    private static final int INVENTORY_TOP = 140;
    private static final int INVENTORY_WIDTH = 171;
    private static final int INVENTORY_HEIGHT = 29;

    /**
     * Three 9-pixel-wide color bars sit side by side from x 9 to 36, each up to 25 pixels high.
     */
    private static final int COLORS_LEFT = 9;
    private static final int COLORS_TOP = 54;
    private static final int COLORS_SPACING = 9;
    private static final int COLORS_HEIGHT = 25;

    private static final int RAW_MATERIAL_TOP = 107;
    private static final int RAW_MATERIAL_LEFT = 15;
    private static final int RAW_MATERIAL_WIDTH = 14;
    private static final int RAW_MATERIAL_HEIGHT = 16;
    private static final int RAW_ITEM_CENTER_X = 22;
    private static final int RAW_ITEM_CENTER_Y = 118;

    /** Cached override art ({@code textures/item/<icon>.png}) for raw-material items, if the bench material names one. */
    private static final java.util.Map<net.minecraft.world.item.Item, Optional<Identifier>> ICONS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Looks up a raw-material item's override art once per item and caches the result. A missing
     * icon is cached too, as an empty Optional, so later frames skip both the material lookup and
     * the resource lookup. Returns null when there is no art.
     */
    private static Identifier iconOf(net.minecraft.world.item.Item item) {
        return ICONS.computeIfAbsent(item, i -> {
            var material = DecoBenches.material(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(i).getPath());
            if (material == null || material.icon == null || material.icon.isBlank()) {
                return Optional.empty();
            }
            Identifier texture = Identifier.fromNamespaceAndPath("decocraft", "textures/item/" + material.icon.trim() + ".png");
            // Only a texture the resource manager actually finds is cached as present. A material
            // that names an icon with no matching png therefore falls through to the item-model
            // branch in extractContents.
            return Minecraft.getInstance().getResourceManager().getResource(texture).isPresent()
                    ? Optional.of(texture)
                    : Optional.empty();
        }).orElse(null);
    }

    /**
     * Frame of the crafting progress bar. The yellow fill and the gradient start one pixel inside
     * it.
     */
    private static final int CRAFTING_BAR_TOP = 122;
    private static final int CRAFTING_BAR_LEFT = 109;
    private static final int CRAFTING_BAR_WIDTH = 57;
    private static final int CRAFTING_BAR_HEIGHT = 7;
    private static final int CRAFTING_BAR_SPRITE_WIDTH = 62;
    private static final int CRAFTING_BAR_CAP = 3;

    /**
     * Hitboxes of the + and − tabs on the amount widget, relative to WIDGET_LEFT/WIDGET_TOP. Both
     * are 7 wide and 4 tall; plus sits at row 0 and minus at row 17.
     */
    private static final int TAB_LEFT = 6;
    private static final int TAB_WIDTH = 7;
    private static final int PLUS_TAB_TOP = 0;
    private static final int MINUS_TAB_TOP = 17;
    private static final int TAB_HEIGHT = 4;
    private static final int GLYPH_LEFT = 8;
    private static final int MINUS_GLYPH_TOP = 16;

    /**
     * Digit strip for the amount. Each glyph is 3 by 5 at u = digit * 4, on row 176, or on row 182
     * while crafting.
     */
    private static final int COUNT_LEFT = 2;
    private static final int COUNT_WIDTH = 15;
    private static final int COUNT_TOP = 7;
    private static final int FONT_V = 176;
    private static final int FONT_ACTIVE_V = 182;
    private static final int FONT_X_U = 40;
    private static final int HOVER_PLUS_U = 48;
    private static final int HOVER_MINUS_U = 52;
    private static final int HOVER_V = 176;

    /**
     * Color values are capped at 256 before scaling, so any value of 256 or more fills a bar
     * completely.
     */
    private static final float COLORS_MAX_HEIGHT = 25f;
    private static final float COLORS_BAR_FULL = 256f;

    /**
     * A progress count of 40 fills the full 55 pixels of the crafting bar.
     */
    private static final float CRAFTING_MAX_LENGTH = 55f;

    /**
     * Control the mouse is currently holding. It is set in mouseClicked, drawn as a pressed sprite
     * in extractContents, read by containerTick for arrow repeat, and reset to NONE on every
     * release.
     */
    private enum Button {
        NONE, TABS_LEFT, TABS_RIGHT, ELEV_UP, ELEV_DOWN, ELEV_MAIN_TOP, ELEV_MAIN_BOTTOM,
        ELEV_CURSOR, CRAFTING, CLOSE, SEARCH
    }

    /**
     * Tab ids in display order. Index 0 is always "all", and currentTab indexes into this list.
     */
    private final List<String> tabs = new ArrayList<>();

    /**
     * Scroll position from 0 (top) to 1 (bottom), always clamped. elevCurVSpacing is the same
     * position in pixels on the 42-pixel track.
     */
    private float scrollOffset;
    private Button currentButton = Button.NONE;
    private boolean searchMode = false;
    private int currentTab = 0;
    private EditBox searchBox;
    /**
     * Tab to return to when search mode ends, since entering search switches the list to "all".
     */
    private String prevTab = "all";
    private int elevCurVSpacing = 0;
    /**
     * Inventory slot clicked last. It gets the blinking highlight, and its item is resent to the
     * server after every scroll.
     */
    private Slot lastSlotClicked;

    /**
     * containerTick flips cursorUV's row between 22 and 44 every 10 ticks, making the highlight
     * blink.
     */
    private int cursorTimer = 0;
    private int[] cursorUV = { 203, 22 };

    /**
     * craftUV's column alternates between 203 and 222 every 5 ticks while crafting, and snaps back
     * to 203 when idle.
     */
    private int craftTimer = 0;
    private int[] craftUV = { 203, 66 };

    public DecobenchScreen(DecobenchScreenHandler handler, Inventory inventory, Component title) {
        // The 203 by 140 size passed to the base class is what leftPos/topPos are centred from.
        super(handler, inventory, title, 203, 140);
        DECOBENCH_TEXTURE = Identifier.fromNamespaceAndPath("decocraft", "textures/gui/" + DecoBenches.gui(handler.benchId(), "decobench") + ".png");

        // "all" is added first, so it is always index 0 and never depends on the handler. Other
        // groups follow in key order, and groups with no items for this bench are skipped, so
        // empty categories can never be tabbed to.
        tabs.add("all");
        MapUtil.sortByKey(GroupSelector.SELECT).forEach((key, value) -> {
            if (handler.tabHasItems(key)) {
                tabs.add(key);
            }
        });
    }

    @Override
    protected void init() {
        super.init();

        // The box covers the tab title row. It is registered with addWidget only, so it is drawn
        // manually in extractContents and appears only in search mode.
        searchBox = new EditBox(this.font, leftPos + 49, topPos + 21, 133, 9, Component.translatable("itemGroup.search"));
        searchBox.setMaxLength(50);
        searchBox.setBordered(true);
        searchBox.setVisible(false);
        searchBox.setTextColor(0xffffffff);
        addWidget(searchBox);
    }

    @Override
    protected void containerTick() {
        super.containerTick();

        cursorTimer++;
        if (cursorTimer >= 10) {
            cursorTimer = 0;
            cursorUV[1] = cursorUV[1] == 22 ? 44 : 22;
        }

        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            if (this.minecraft != null && this.minecraft.level != null && this.minecraft.level.isClientSide()) {
                screenHandler.getColorRed();
            }

            // crafting[0] is the on/off flag. A value of 0 puts the icon back on its idle frame
            // immediately rather than waiting for the timer.
            if (screenHandler.crafting[0] == 0) {
                craftUV[0] = 203;
            } else {
                craftTimer++;
                if (craftTimer >= 5) {
                    craftTimer = 0;
                    craftUV[0] = craftUV[0] == 203 ? 222 : 203;
                }
            }

            // While an arrow stays pressed, the list moves one row's worth per tick until
            // mouseReleased resets currentButton. A positive delta scrolls toward the top.
            switch (this.currentButton) {
                case ELEV_UP: {
                    scrolled(1.0);
                    break;
                }
                case ELEV_DOWN: {
                    scrolled(-1.0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        // These sprites are drawn after the base pass, so they sit over the slots and background.
        // Later blits in this method overlap earlier ones.
        super.extractContents(guiGraphics, mouseX, mouseY, delta);

        // Elevator arrow up
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP, 229, 0, ELEV_ARROW_WIDTH,
                ELEV_ARROW_HEIGHT, 256, 256);
        // Elevator arrow down
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_ARROW_VSPACING, 229, 8,
                ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
        // Elevator main bar
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_MAIN_VSPACING, 247, 0,
                ELEV_MAIN_WIDTH, ELEV_MAIN_HEIGHT, 256, 256);
        // Elevator cursor
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing,
                247, 49, ELEV_CURSOR_WIDTH, ELEV_CURSOR_HEIGHT, 256, 256);

        // Close icon
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 225, 34, CLOSE_WIDTH, CLOSE_HEIGHT,
                256, 256);

        // Widget
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT, topPos + WIDGET_TOP, 0, WIDGET_V, WIDGET_WIDTH,
                WIDGET_HEIGHT, 256, 256);

        // Search icon
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + SEARCH_LEFT, topPos + SEARCH_TOP, 225, 45, SEARCH_WIDTH, SEARCH_HEIGHT,
                256, 256);

        // Search icon (active)
        if (searchMode) {
            // In search mode the active search icon is drawn, and the tab arrows are not drawn at
            // all.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + SEARCH_LEFT, topPos + SEARCH_TOP, 236, 45, SEARCH_WIDTH,
                    SEARCH_HEIGHT, 256, 256);
        } else {
            // Tab change
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT, topPos + TABS_TOP, 229, 16, TABS_WIDTH, TABS_HEIGHT,
                    256, 256);
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT + TABS_HSPACING, topPos + TABS_TOP, 229, 25,
                    TABS_WIDTH, TABS_HEIGHT, 256, 256);
        }

        // Active icons
        switch (currentButton) {
            // Pressed variants are drawn on top of the normal sprites drawn above. Only one can
            // show at a time, because currentButton holds a single control.
            case TABS_LEFT:
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT, topPos + TABS_TOP, 238, 16, TABS_WIDTH,
                        TABS_HEIGHT, 256, 256);
                break;
            case TABS_RIGHT:
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + TABS_LEFT + TABS_HSPACING, topPos + TABS_TOP, 238, 25,
                        TABS_WIDTH, TABS_HEIGHT, 256, 256);
                break;
            case ELEV_UP:
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP, 238, 0, ELEV_ARROW_WIDTH,
                        ELEV_ARROW_HEIGHT, 256, 256);
                break;
            case ELEV_DOWN:
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT, topPos + ELEV_TOP + ELEV_ARROW_VSPACING, 238, 8,
                        ELEV_ARROW_WIDTH, ELEV_ARROW_HEIGHT, 256, 256);
                break;
            // The pressed cursor uses the row just below the normal cursor sprite (v 55 instead of
            // 49), at the same dragged position.
            case ELEV_CURSOR:
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + ELEV_LEFT,
                        topPos + ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing, 247, 55,
                        ELEV_CURSOR_WIDTH, ELEV_CURSOR_HEIGHT, 256, 256);
                break;
            case CLOSE:
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 236, 34, CLOSE_WIDTH,
                        CLOSE_HEIGHT, 256, 256);
                break;
            default:
                break;
        }

        // Crafting icon
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_LEFT + 41, topPos + CRAFTING_TOP + 1, craftUV[0],
                craftUV[1], 17, 13, 256, 256);

        // The top edge of each bar is offset by 25 minus 25 * min(value, 256) / 256, rounded up.
        // Example: red 128 gives 25 - 12.5 = 12.5, ceil 13, so the fill runs from y 67 to 79,
        // which is 12 pixels. A value of 0 gives an empty bar and 300 a full one.
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            // Draw red, green, blue colors
            int[] colorsDisplay = { (int) Math.ceil(COLORS_MAX_HEIGHT - Math.min((float) screenHandler.colors[0], COLORS_BAR_FULL) / COLORS_BAR_FULL * COLORS_MAX_HEIGHT),
                    (int) Math.ceil(COLORS_MAX_HEIGHT - Math.min((float) screenHandler.colors[1], COLORS_BAR_FULL) / COLORS_BAR_FULL * COLORS_MAX_HEIGHT),
                    (int) Math.ceil(COLORS_MAX_HEIGHT - Math.min((float) screenHandler.colors[2], COLORS_BAR_FULL) / COLORS_BAR_FULL * COLORS_MAX_HEIGHT) };
            guiGraphics.fill(leftPos + COLORS_LEFT, topPos + COLORS_TOP + colorsDisplay[0], leftPos + COLORS_LEFT + COLORS_SPACING,
                    topPos + COLORS_TOP + COLORS_HEIGHT, 0xFFFF0000);
            guiGraphics.fill(leftPos + COLORS_LEFT + COLORS_SPACING, topPos + COLORS_TOP + colorsDisplay[1],
                    leftPos + COLORS_LEFT + COLORS_SPACING + COLORS_SPACING, topPos + COLORS_TOP + COLORS_HEIGHT, 0xFF00FF00);
            guiGraphics.fill(leftPos + COLORS_LEFT + COLORS_SPACING + COLORS_SPACING, topPos + COLORS_TOP + colorsDisplay[2],
                    leftPos + COLORS_LEFT + COLORS_SPACING + COLORS_SPACING + COLORS_SPACING, topPos + COLORS_TOP + COLORS_HEIGHT, 0xFF0000FF);
        }
        // Main texture border
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + 7, topPos + 53, 203, 108, 30, 33, 256, 256);

        // Selected slot highlight
        if (lastSlotClicked != null) {
            // The 22-pixel highlight is drawn at (-5, -2) from the 16-pixel slot, using the blink
            // frame currently selected by cursorUV.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + lastSlotClicked.x - 5, topPos + lastSlotClicked.y - 2, cursorUV[0],
                    cursorUV[1], 22, 22, 256, 256);
        }

        // Animation
        if (this.menu instanceof DecobenchScreenHandler screenHandler && screenHandler.crafting[0] == 1) {
            // While crafting, the widget is redrawn with its active sprite from u 40.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT, topPos + WIDGET_TOP, WIDGET_ACTIVE_U, WIDGET_V, WIDGET_WIDTH,
                    WIDGET_HEIGHT, 256, 256);
            // crafting[1] counts toward 40 for a full bar. A count of 20 gives ceil(20 / 40 * 55)
            // = 28 pixels of yellow fill, and the gradient sprite is clipped to the same width.
            int craftingProgress = (int) Math.ceil(screenHandler.crafting[1] / DecobenchTileEntity.CRAFTING_TIME * CRAFTING_MAX_LENGTH);
            guiGraphics.fill(leftPos + CRAFTING_BAR_LEFT + 1, topPos + CRAFTING_BAR_TOP + 1,
                    leftPos + CRAFTING_BAR_LEFT + 1 + craftingProgress, topPos + CRAFTING_BAR_TOP + CRAFTING_BAR_HEIGHT - 1, 0xFFFFFF00);
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_BAR_LEFT + 1, topPos + CRAFTING_BAR_TOP + 1, 171, 148,
                    craftingProgress, 5, 256, 256);
            // The 54-pixel frame is drawn over the fill. Its last three pixels are then drawn
            // separately at x + 54, closing the 57-pixel bar.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_BAR_LEFT, topPos + CRAFTING_BAR_TOP, 171, 141,
                    54, 7, 256, 256);
            // Draw right-most section (Overlapping with texture gradient too)
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + CRAFTING_BAR_LEFT + CRAFTING_BAR_WIDTH - CRAFTING_BAR_CAP, topPos + CRAFTING_BAR_TOP, 230, 141, CRAFTING_BAR_CAP, CRAFTING_BAR_HEIGHT, 256, 256);
        }

        // Draw raw material icon
        if (this.menu instanceof DecobenchScreenHandler screenHandler && screenHandler.rawMaterial[0] > 0) {
            // rawMaterial[0] is the stored amount, and nothing is drawn while it is 0. The icon
            // comes from one of three sources: the shared raw material sprite on the bench sheet,
            // per-material override art, or the scaled item model.
            net.minecraft.world.item.Item rawItem = DecoBenches.rawMaterial(screenHandler.benchId());
            String msg = String.valueOf(screenHandler.rawMaterial[0]);
            if (rawItem == ModuleItems.RAW_MATERIAL) {
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + RAW_MATERIAL_LEFT, topPos + RAW_MATERIAL_TOP, 203, 92, RAW_MATERIAL_WIDTH,
                        RAW_MATERIAL_HEIGHT, 256, 256);
                // The count is centred horizontally on panel x 22, just below the sprite.
                guiGraphics.text(this.font, msg, leftPos + RAW_ITEM_CENTER_X - this.font.width(msg) / 2, topPos + RAW_MATERIAL_TOP + RAW_MATERIAL_HEIGHT, 0xFFFFFFFF, false);
            } else if (iconOf(rawItem) instanceof Identifier icon) {
                // Bench art drawn as a flat 16x16 sprite at 1:1 pixels, centered on the raw-material spot.
                int x = leftPos + RAW_ITEM_CENTER_X - 8;
                int y = topPos + RAW_ITEM_CENTER_Y - 8;
                guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 0.0f, 0.0f,
                        16, 16, 16, 16);
                guiGraphics.text(this.font, msg, leftPos + RAW_ITEM_CENTER_X - this.font.width(msg) / 2, y + 16, 0xFFFFFFFF, false);
            } else {
                // Untextured bench blocks keep the 3D block item, scaled and centered by the
                // item model's rendered pixel extent.
                var rawStack = new ItemStack(rawItem);
                // IconFit is looked up by the item's registry path, the same key iconOf uses for
                // the material.
                DynamicDecocraftPack.IconFit fit = DynamicDecocraftPack.iconFit(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(rawItem).getPath());
                // The scale is fit.width() / 16 / fit.scale(). For width 32 and scale 1 this gives
                // 2, so half = 16 and the model covers 32 pixels centred on panel point (22, 118).
                float scale = fit.width() / 16.0f / fit.scale();
                int half = Math.round(8.0f * scale);
                int x = leftPos + RAW_ITEM_CENTER_X - half;
                int y = topPos + RAW_ITEM_CENTER_Y - half;
                // The pose is pushed and popped around the model so the translate and scale do not
                // leak into later draws. The translate uses the unrounded offset, while x and y
                // use the rounded half.
                guiGraphics.pose().pushMatrix();
                guiGraphics.pose().translate(
                        leftPos + RAW_ITEM_CENTER_X - 8.0f * scale,
                        topPos + RAW_ITEM_CENTER_Y - 8.0f * scale);
                guiGraphics.pose().scale(scale, scale);
                guiGraphics.fakeItem(rawStack, 0, 0);
                guiGraphics.pose().popMatrix();
                // x + 2 * half - 16 puts the 16-pixel decoration box at the model's bottom-right
                // corner, so the count text lands there. With half 16, that is x + 16.
                guiGraphics.itemDecorations(this.font, rawStack, x + 2 * half - 16, y + 2 * half - 16, msg);
            }
        }

        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            // Number
            extractAmount(guiGraphics, screenHandler.getAmount(), screenHandler.crafting[0] == 1, mouseX - leftPos, mouseY - topPos);
        }

        if (searchMode) {
            searchBox.setVisible(true);
            // Visibility and focus are reapplied every frame from searchMode, so mouseClicked only
            // has to flip the flag.
            searchBox.setFocused(true);
            searchBox.extractWidgetRenderState(guiGraphics, mouseX, mouseY, delta);
        } else {
            searchBox.setVisible(false);
            searchBox.setFocused(false);
            String tab = tabTitle(tabs.get(currentTab));
            // The title is centred on panel x 116 using float math; for example, a 40-pixel title
            // starts at leftPos + 96.
            int tabTextX = (int) (leftPos + 116f - font.width(tab) / 2f);
            guiGraphics.text(this.font, tab, tabTextX, topPos + TABS_TOP, 0xFFFFFFFF, false);
        }
    }

    /**
     * Draws the panel from texture row 0, then the inventory strip. The strip is copied from one
     * texture row below INVENTORY_TOP onto topPos + 140.
     */
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
        int y = (height - imageHeight) / 2;
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos, y, 0, 0, imageWidth, imageHeight, 256, 256);
        // Inventory slots
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2, topPos + INVENTORY_TOP, 0,
                INVENTORY_TOP + 1, INVENTORY_WIDTH, INVENTORY_HEIGHT, 256, 256);
    }

    /**
     * Returns true only outside both the 203 by 140 panel and the inventory strip below it. The
     * strip spans x from leftPos + 16 to leftPos + 186 (101 ± 85) and y from topPos + 140 to 169,
     * so clicks there are not treated as outside the window.
     */
    protected boolean hasClickedOutside(double mouseX, double mouseY, int leftPos, int topPos) {
        boolean outsideMain = mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + this.imageWidth
                || mouseY >= topPos + this.imageHeight;
        boolean insideInventory = mouseX >= leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2
                && mouseX < leftPos + imageWidth / 2 + INVENTORY_WIDTH / 2
                && mouseY >= topPos + INVENTORY_TOP
                && mouseY < topPos + INVENTORY_TOP + INVENTORY_HEIGHT;
        return outsideMain && !insideInventory;
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput containerInput) {
        // Ids below 11 are the bench's own slots. Every click type except quick craft is turned
        // into a plain pickup, so shift-clicks, swaps and throws behave like ordinary clicks
        // there.
        if (slotId < 11) {
            // Custom slots
            super.slotClicked(slot, slotId, button,
                    containerInput == ContainerInput.QUICK_CRAFT ? containerInput : ContainerInput.PICKUP);
        } else {
            // Player inventory slots - move to slot automatically
            if (slot != null && slot.hasItem()) {
                // Inventory clicks never reach super. Instead the slot is remembered for the
                // highlight, the blink restarts from its first frame, and the item is sent to the
                // server as a CDecobenchClick. Empty slots are ignored.
                lastSlotClicked = slot;
                cursorTimer = 0;
                ClientNetworkHandler.sendToServer(new CDecobenchClick(slot.getItem()));
            }
        }
    }

    /**
     * Left empty; the tab title and the amount are drawn in extractContents.
     */
    protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {

    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Finds the first slot, in menu order, whose 16-pixel square contains the mouse.
        Slot hoveredSlot = null;
        for (Slot slot : menu.slots) {
            int slotX = leftPos + slot.x;
            int slotY = topPos + slot.y;

            if (mouseX >= slotX && mouseX < slotX + 16 && mouseY >= slotY && mouseY < slotY + 16) {
                hoveredSlot = slot;
                break;
            }
        }

        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            ItemStack stack = hoveredSlot.getItem();

            // Bench items get a custom tooltip and return early. It shows the name, then a blank
            // line and the RGB values when all three are non-negative, then the material cost when
            // it is above zero.
            if (stack.getItem() instanceof CraftableItem decoItem) {
                List<Component> tooltip = new ArrayList<>();

                tooltip.add(stack.getHoverName());

                int red = decoItem.getRed();
                int green = decoItem.getGreen();
                int blue = decoItem.getBlue();

                if (red >= 0 && green >= 0 && blue >= 0) {
                    tooltip.add(Component.literal(""));
                    tooltip.add(Component.literal("§cR§2G§9B§r: §c" + red + "§r §2" + green + "§r §9" + blue + "§r"));

                }

                int material = decoItem.getMaterial();
                if (material > 0) {
                    tooltip.add(Component.literal("Materials: " + material));
                }

                guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                return;
            }
        }

        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            int relX = mouseX - leftPos;
            int relY = mouseY - topPos;

            // Hover regions below use inclusive bounds. The color area is x 9..36 and y 54..79,
            // relative to the panel.
            if (relX >= COLORS_LEFT && relX <= COLORS_LEFT + COLORS_SPACING * 3 && relY >= COLORS_TOP
                    && relY <= COLORS_TOP + COLORS_HEIGHT) {

                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal("§cRed§r: §c" + screenHandler.colors[0] + "§r"));
                tooltip.add(Component.literal("§2Green§r: §2" + screenHandler.colors[1] + "§r"));
                tooltip.add(Component.literal("§9Blue§r: §9" + screenHandler.colors[2] + "§r"));

                guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                return;
            }

            // Raw material hover area: x 15..29 and y 107..123, showing the same count as the
            // drawn number.
            if (relX >= RAW_MATERIAL_LEFT && relX <= RAW_MATERIAL_LEFT + RAW_MATERIAL_WIDTH && relY >= RAW_MATERIAL_TOP
                    && relY <= RAW_MATERIAL_TOP + RAW_MATERIAL_HEIGHT) {

                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.literal("Materials: " + screenHandler.rawMaterial[0]));

                guiGraphics.setComponentTooltipForNextFrame(this.font, tooltip, mouseX, mouseY);
                return;
            }
        }

        // Anything not handled above gets the base tooltip.
        super.extractTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * True when a point at screen-relative {@code (relX, relY)} lies on the plus
     * button ({@code plus=true}) or the minus button ({@code plus=false}). Shared by the
     * click handler and the hover sprite, so they cannot disagree.
     */
    private static boolean overAmountButton(double relX, double relY, boolean plus) {
        // Upper bounds are exclusive. The plus tab covers x 55..61 and y 115..118; the minus tab
        // covers the same columns at y 132..135.
        int top = WIDGET_TOP + (plus ? PLUS_TAB_TOP : MINUS_TAB_TOP);
        return relX >= WIDGET_LEFT + TAB_LEFT && relX < WIDGET_LEFT + TAB_LEFT + TAB_WIDTH
                && relY >= top && relY < top + TAB_HEIGHT;
    }

    /**
     * Draws the amount as charcell digits ({@code u = digit*4, v = 176}, or {@code 182}
     * while crafting) after the × glyph at u=40, and highlights a hovered ± button.
     */
    private void extractAmount(GuiGraphicsExtractor guiGraphics, int amount, boolean active, int relX, int relY) {
        // Each character is mapped to its glyph by subtracting '0', so the amount must be
        // non-negative. mouseClicked keeps it within 1..16.
        String digits = String.valueOf(amount);
        int v = active ? FONT_ACTIVE_V : FONT_V;
        // × + digits, centered in the count area of the widget.
        int width = 3 + 4 * digits.length();
        int x = leftPos + WIDGET_LEFT + COUNT_LEFT + (COUNT_WIDTH - width) / 2;
        int y = topPos + WIDGET_TOP + COUNT_TOP + (active ? 1 : 0);

        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, x, y, FONT_X_U, v, 3, 5, 256, 256);
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(i) - '0';
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, x + 4 + i * 4, y, digit * 4, v, 3, 5, 256, 256);
        }

        // Light up the ± button under the cursor, using the same hitboxes as the click handler.
        if (overAmountButton(relX, relY, true)) {
            // Hover glyphs are 3 pixels wide (TAB_WIDTH - 4). The minus glyph is only 2 pixels
            // tall and sits at row 16.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT + GLYPH_LEFT, topPos + WIDGET_TOP + 1,
                    HOVER_PLUS_U, HOVER_V, TAB_WIDTH - 4, TAB_HEIGHT, 256, 256);
        } else if (overAmountButton(relX, relY, false)) {
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOBENCH_TEXTURE, leftPos + WIDGET_LEFT + GLYPH_LEFT, topPos + WIDGET_TOP + MINUS_GLYPH_TOP,
                    HOVER_MINUS_U, HOVER_V, TAB_WIDTH - 4, TAB_HEIGHT - 2, 256, 256);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Hit tests run in a fixed order with inclusive bounds, relative to the panel, and the
        // first match wins. Clicking the elevator track above or below the cursor scrolls by 4 and
        // -4 units. Every branch except the ± buttons still falls through to super.mouseClicked,
        // so slot clicks keep working.
        double mouseX = event.x();
        double mouseY = event.y();

        double relX = mouseX - leftPos;
        double relY = mouseY - topPos;

        if (!searchMode && relX >= TABS_LEFT && relX <= TABS_LEFT + TABS_WIDTH && relY >= TABS_TOP && relY <= TABS_TOP + TABS_HEIGHT) {
            // Left tab
            currentButton = Button.TABS_LEFT;
            // Tabs wrap both ways: left from 0 goes to the last tab, and right from the last goes
            // back to 0. Changing tab always resets scrolling to the top.
            currentTab--;
            if (currentTab < 0) {
                currentTab = tabs.size() - 1;
            }
            updateTab(tabs.get(currentTab), 0f);
        } else if (!searchMode && relX >= TABS_LEFT + TABS_HSPACING && relX <= TABS_LEFT + TABS_HSPACING + TABS_WIDTH && relY >= TABS_TOP
                && relY <= TABS_TOP + TABS_HEIGHT) {
            // Right tab
            currentButton = Button.TABS_RIGHT;
            currentTab++;
            if (currentTab >= tabs.size()) {
                currentTab = 0;
            }
            updateTab(tabs.get(currentTab), 0f);
        } else if (relX >= ELEV_LEFT && relX <= ELEV_LEFT + ELEV_ARROW_WIDTH && relY >= ELEV_TOP
                && relY <= ELEV_TOP + ELEV_ARROW_HEIGHT) {
            // Up elevator arrow
            currentButton = Button.ELEV_UP;
        } else if (relX >= ELEV_LEFT && relX <= ELEV_LEFT + ELEV_ARROW_WIDTH && relY >= ELEV_TOP + ELEV_ARROW_VSPACING
                && relY <= ELEV_TOP + ELEV_ARROW_VSPACING + ELEV_ARROW_HEIGHT) {
            // Down elevator arrow
            currentButton = Button.ELEV_DOWN;
        } else if (relX >= ELEV_LEFT && relX <= ELEV_LEFT + ELEV_CURSOR_WIDTH
                && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing
                && relY <= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing + ELEV_CURSOR_HEIGHT) {
            // Clicked in the elevator cursor, starting scroll dragging
            currentButton = Button.ELEV_CURSOR;
        } else if (relX >= ELEV_LEFT + 1 && relX <= ELEV_LEFT + ELEV_MAIN_WIDTH - 1
                && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING
                && relY <= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing) {
            // Clicked in the elevator top part
            scrolled(4);
        } else if (relX >= ELEV_LEFT + 1 && relX <= ELEV_LEFT + ELEV_MAIN_WIDTH - 1
                && relY >= ELEV_TOP + ELEV_CURSOR_VSPACING + elevCurVSpacing + ELEV_CURSOR_HEIGHT
                && relY <= ELEV_TOP + ELEV_ARROW_VSPACING) {
            // Clicked in the elevator bottom part
            scrolled(-4);
        } else if (relX >= CLOSE_LEFT && relX <= CLOSE_LEFT + CLOSE_WIDTH && relY >= CLOSE_TOP && relY <= CLOSE_TOP + CLOSE_HEIGHT) {
            // Close button
            currentButton = Button.CLOSE;
            // The screen closes on press, not on release.
            onClose();
        } else if (relX >= CRAFTING_LEFT && relX <= CRAFTING_LEFT + CRAFTING_WIDTH && relY >= CRAFTING_TOP
                && relY <= CRAFTING_TOP + CRAFTING_HEIGHT) {
            // Craft button
            currentButton = Button.CRAFTING;
            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                // The flag is flipped locally first, so the button and the animation react at
                // once; then the new value is sent to the server.
                screenHandler.crafting[0] = screenHandler.crafting[0] == 0 ? 1 : 0;
                ClientNetworkHandler.sendToServer(new CDecobenchCraft(screenHandler.crafting[0]));
            }
        } else if (overAmountButton(relX, relY, true) || overAmountButton(relX, relY, false)) {
            // + and - buttons. Shift steps by four; the amount stays within 1..16.
            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                // Example: at 15, shift-plus gives 19, which is clamped to 16; at 2, shift-minus
                // gives -2, which is clamped to 1.
                int step = event.hasShiftDown() ? 4 : 1;
                int delta = overAmountButton(relX, relY, true) ? step : -step;
                int amount = screenHandler.getAmount() + delta;
                amount = Math.max(1, Math.min(DecobenchTileEntity.MAX_AMOUNT, amount));
                screenHandler.setAmount(amount);
                ClientNetworkHandler.sendToServer(new CDecobenchAmount(amount));
            }
            // Returning here skips super.mouseClicked, so a ± click never reaches slot handling.
            return true;
        } else if (relX >= SEARCH_LEFT && relX <= SEARCH_LEFT + SEARCH_WIDTH && relY >= SEARCH_TOP && relY <= SEARCH_TOP + SEARCH_HEIGHT) {
            // Search button
            currentButton = Button.SEARCH;

            // Leaving search restores the saved tab. Entering search saves the current tab, lists
            // "all" and resends the box's current text so the server filters with it again.
            // currentTab is left unchanged either way.
            if (searchMode) {
                searchMode = false;
                updateTab(prevTab, 0f);
            } else {
                searchMode = true;
                prevTab = tabs.get(currentTab);
                updateTab("all", 0f);

                if (searchBox != null) {
                    ClientNetworkHandler.sendToServer(new CDecobenchSearch(searchBox.getValue()));
                }
            }
        } else {
            // Any other click outside of a button (e.g., slot or inv slots)
            currentButton = Button.NONE;
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Releasing anywhere ends both arrow repeat and cursor dragging.
        currentButton = Button.NONE;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {

        if (currentButton == Button.ELEV_CURSOR && this.menu instanceof DecobenchScreenHandler screenHandler) {
            // Drag moves one-for-one with the mouse: the 42-pixel track maps to 0..1, so dragging
            // 21 pixels down adds 0.5.
            float trackHeight = ELEV_MAIN_HEIGHT - ELEV_CURSOR_HEIGHT - 1;
            scrollOffset = Mth.clamp((float) (scrollOffset + deltaY / trackHeight), 0.0F, 1.0F);
            elevCurVSpacing = (int) (scrollOffset * trackHeight);

            // The handler is scrolled locally and the server is sent the same offset. The
            // remembered slot's item is then resent as a click.
            screenHandler.scrollTo(scrollOffset);
            ClientNetworkHandler.sendToServer(new CDecobenchScroll(scrollOffset));

            if (lastSlotClicked != null && lastSlotClicked.hasItem()) {
                ClientNetworkHandler.sendToServer(new CDecobenchClick(lastSlotClicked.getItem()));
            }
        }

        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Returning false lets the base screen handle the wheel when the handler reports nothing
        // to scroll.
        if (!canScroll()) {
            return false;
        } else {
            scrolled(verticalAmount);
            return true;
        }
    }

    private void scrolled(double delta) {
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            // rows is the number of 7-item rows beyond the 4 visible, ceil(items / 7) - 4. For
            // example, 70 items give 10 - 4 = 6, so one unit of delta moves the offset by 1/6.
            int rows = (screenHandler.getItemsSize() + DecobenchScreenHandler.COLUMNS - 1) / DecobenchScreenHandler.COLUMNS - DecobenchScreenHandler.ROWS;
            if (rows <= 0) {
                return;
            }
            scrollOffset = Mth.clamp((float) (scrollOffset - delta / rows), 0.0F, 1.0F);
            // The pixel cursor is recomputed from the clamped offset, so the two always agree.
            elevCurVSpacing = (int) (scrollOffset * (ELEV_MAIN_HEIGHT - ELEV_CURSOR_HEIGHT - 1));

            screenHandler.scrollTo(scrollOffset);
            ClientNetworkHandler.sendToServer(new CDecobenchScroll(scrollOffset));

            if (lastSlotClicked != null && lastSlotClicked.hasItem()) {
                ClientNetworkHandler.sendToServer(new CDecobenchClick(lastSlotClicked.getItem()));
            }
        }
    }

    /**
     * Loads the tab's items into the handler and jumps to the given offset, then sends the tab and
     * the offset as two separate packets. Every caller in this class passes 0.
     */
    private void updateTab(String name, float offset) {
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            screenHandler.getTabItems(name);
            screenHandler.scrollTo(offset);
        }

        scrollOffset = offset;
        elevCurVSpacing = (int) (scrollOffset * (ELEV_MAIN_HEIGHT - ELEV_CURSOR_HEIGHT - 1));
        ClientNetworkHandler.sendToServer(new CDecobenchSelectTab(name, offset));
        ClientNetworkHandler.sendToServer(new CDecobenchScroll(offset));
    }

    /**
     * Delegates to the handler; returns false when the menu is not a DecobenchScreenHandler.
     */
    private boolean canScroll() {
        if (this.menu instanceof DecobenchScreenHandler screenHandler) {
            return screenHandler.canScroll();
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // In search mode every typed character goes to the box. The handler then filters locally
        // and the server receives the full text, so both use the same query, and the event is
        // consumed.
        if (searchMode && searchBox != null) {
            searchBox.charTyped(event);

            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                screenHandler.search(searchBox.getValue());
            }

            ClientNetworkHandler.sendToServer(new CDecobenchSearch(searchBox.getValue()));

            return true;
        }

        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Close on ESC
        if (event.key() == 256) {
            // Escape is checked before search mode, so it closes the container even while typing.
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.closeContainer();
            }
            return true;
        }

        // While searching, every other key goes to the box and is consumed, so the base screen's
        // key handling does not run.
        if (searchMode && searchBox != null) {
            searchBox.keyPressed(event);

            if (this.menu instanceof DecobenchScreenHandler screenHandler) {
                screenHandler.search(searchBox.getValue());
            }

            ClientNetworkHandler.sendToServer(new CDecobenchSearch(searchBox.getValue()));

            return true;
        }

        return super.keyPressed(event);
    }

    private Slot getSlotUnderMouse(double mouseX, double mouseY) {
        // Scans slots in order and returns the first whose 16-pixel square, in panel-relative slot
        // coordinates, contains the point. Returns null when none does.
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                return slot;
            }
        }

        return null;
    }

    /**
     * Display name for a category tab: GroupSelector's translated label when it resolves,
     * without the "Decocraft - " prefix; else the id with underscores as spaces, capitalized.
     */
    private static String tabTitle(String id) {
        // With no group or label, the id itself is used: "wall_decor" becomes "Wall decor".
        var group = GroupSelector.SELECT.get(id);
        if (group != null && group.label() != null) {
            String full = Component.translatable(group.label()).getString();
            // A translation equal to its key is treated as missing, which also falls back to the
            // id form.
            if (!full.equals(group.label())) {
                String prefix = "Decocraft - ";
                return full.startsWith(prefix) ? full.substring(prefix.length()) : full;
            }
        }
        return StringUtils.capitalize(id.replace('_', ' '));
    }
}
