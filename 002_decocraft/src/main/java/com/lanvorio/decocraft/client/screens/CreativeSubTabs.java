/*
 * Paints and drives a group bar above a creative tab's items, and narrows the tab's item list to
 * the picked group. Every public call first maps the tab to its key in GroupSelector.TABS and
 * resolves the tab's children. layout and listBox compute the rectangles that both painting and
 * click handling use, so a painted part and its hit area always agree. PICKED holds the picked
 * child per tab, while open and first hold the one open list and its top row for all tabs
 * together. scrollList acts only while a list is open and scroll only while none is, so a wheel
 * event never moves both.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.groups.DecocraftGroup;
import com.lanvorio.decocraft.common.groups.GroupSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The small bar at the top of every creative tab that has groups: a left
 * button, the label of the current group and a right button. Clicking the
 * label opens a scrolling list of the tab's groups below it; a click on a row
 * picks that group and closes the list.
 *
 * <p>
 * A tab uses the {@code children} declared in its group file. Categories must
 * declare theirs; any other tab derives them from the categories its
 * JSON-shipped items claim, and shows no bar with fewer than two.
 */
@Environment(EnvType.CLIENT)
public final class CreativeSubTabs {

	private CreativeSubTabs() {
	}

	/**
	 * Left offset of the bar from leftPos. Y is the label text's top offset from topPos, and RIGHT
	 * bounds the band on the right, so the right button never starts past leftPos + RIGHT - BW.
	 */
	private static final int X = 8;
	private static final int Y = 6;
	private static final int COLOUR = 0xFF404040;
	private static final int RIGHT = 169;
	// Buttons are 10x12 cells on a 256x256 sheet; the hovered look sits at u=20.

	private static final int BW = 10;
	private static final int BH = 12;
	/**
	 * BY is the buttons' top offset from topPos, GAP the space between a button and the label, and
	 * MARK the width kept for the down arrow at the label's end.
	 */
	private static final int BY = 4;
	private static final int GAP = 3;
	private static final int MARK = 7;

	/**
	 * Each list row is ROW pixels high, PAD pads the rows at top and bottom, at most SHOWN rows
	 * are visible at once, and TRACK is the scrollbar width.
	 */
	private static final int ROW = 18;
	private static final int PAD = 3;
	private static final int SHOWN = 7;
	private static final int TRACK = 14;
	// Size of the vanilla scroller knob sprite.
	private static final int KNOB_W = 12;
	private static final int KNOB_H = 15;

	private static final Identifier SCROLLER = Identifier.withDefaultNamespace("container/creative_inventory/scroller");
	private static final Identifier BUTTONS = Identifier.fromNamespaceAndPath("fabric",
			"textures/gui/creative_buttons.png");

	/**
	 * Maps a tab key to its picked child; a missing entry means the tab alone is shown.
	 */
	private static final Map<String, String> PICKED = new HashMap<>();
	/**
	 * Icon stacks cached by icon id, so GroupSelector::iconStack runs once per id.
	 */
	private static final Map<String, ItemStack> ICONS = new HashMap<>();
	/**
	 * Key of the tab whose list is open, or null; only one list can be open at a time.
	 */
	private static @Nullable String open;
	/**
	 * Stop index shown in the top visible row, shared by whatever list is open.
	 */
	private static int first;

	/**
	 * Reverse lookup by identity over GroupSelector.TABS; null and tabs not registered there get
	 * null and so show no bar.
	 */
	private static @Nullable String keyOf(@Nullable CreativeModeTab tab) {
		if (tab == null)
			return null;
		for (Map.Entry<String, CreativeModeTab> e : GroupSelector.TABS.entrySet())
			if (e.getValue() == tab)
				return e.getKey();
		return null;
	}

	/**
	 * Declared children win, then cached or freshly derived ones. The result is empty for a null
	 * key, for a category without declared children, or for a tab whose items claim fewer than two
	 * categories.
	 */
	private static List<String> children(@Nullable String key) {
		if (key == null)
			return List.of();
		List<String> named = GroupSelector.CHILDREN.get(key);
		if (named != null && !named.isEmpty())
			return named;
		// A category must declare its children; never derive them from its contents.
		if (GroupSelector.CATEGORY.contains(key))
			return List.of();
		// Other tabs without declared children derive them from the categories
		// their items claim; the result is cached per tab.
		List<String> derived = DERIVED.get(key);
		if (derived != null)
			return derived;
		CreativeModeTab tab = GroupSelector.TABS.get(key);
		// A tab missing from TABS or with no display items yields an empty list without caching
		// it, so a later call tries again once items exist.
		Collection<ItemStack> items = tab == null ? List.of() : tab.getDisplayItems();
		if (items.isEmpty())
			return List.of();
		// The TreeSet keeps the derived children sorted and free of duplicates, whatever the item
		// order.
		Set<String> found = new TreeSet<>();
		for (ItemStack stack : items) {
			// Only JSON-shipped items name their categories.
			JsonContainer.Entry entry = DecoBenches.entryOf(stack.getItem());
			if (entry == null)
				continue;
			for (String t : entry.tabList())
				if (GroupSelector.CATEGORY.contains(t) && GroupSelector.TABS.containsKey(t))
					found.add(t);
		}
		// Example: items claiming only one category give an empty list, so the tab shows no bar;
		// two or more give them in sorted order.
		derived = found.size() >= 2 ? List.copyOf(found) : List.of();
		DERIVED.put(key, derived);
		return derived;
	}

	/**
	 * Per-tab cache of derived children, filled by children and never cleared in this class.
	 */
	private static final Map<String, List<String>> DERIVED = new HashMap<>();

	/** Whether this tab should show the bar: it has something to subdivide. */
	public static boolean has(@Nullable CreativeModeTab tab) {
		return !children(keyOf(tab)).isEmpty();
	}

	/** Whether the list of this tab is open, i.e. the slider takes input. */
	public static boolean listOpen() {
		return open != null;
	}

	/** Closes the list. */
	public static void closeList() {
		open = null;
	}

	/**
	 * The items of this tab limited to the picked group; JSON-shipped items are
	 * tested on their own tabs, loose ones on the items registered for that
	 * group. Unpicked tabs pass through.
	 */
	public static Collection<ItemStack> filter(@Nullable CreativeModeTab tab, Collection<ItemStack> items) {
		String key = keyOf(tab);
		String picked = key == null ? null : PICKED.get(key);
		// A pick that is no longer among the tab's children is ignored instead of filtering
		// everything out.
		if (picked == null || !children(key).contains(picked))
			return items;
		List<Item> loose = ModuleBlocks.ITEMS_PER_GROUP.getOrDefault(picked, List.of());
		List<ItemStack> out = new ArrayList<>();
		for (ItemStack stack : items) {
			JsonContainer.Entry entry = DecoBenches.entryOf(stack.getItem());
			// An item with a JSON entry stays only if it lists the picked tab; any other item must
			// be among the items ModuleBlocks registered for that group.
			if (entry != null ? entry.hasTab(picked) : loose.contains(stack.getItem()))
				out.add(stack);
		}
		return out;
	}

	/** The stops to choose between: null for the tab alone, then every child in order. */
	private static List<String> stops(String key) {
		// Index 0 is always the tab itself, so index and step treat no pick as the first stop.
		List<String> out = new ArrayList<>();
		out.add(null); // null stands for the tab alone
		out.addAll(children(key));
		return out;
	}

	private static int index(String key) {
		// With no pick, PICKED.get returns null, which indexOf finds at 0. A pick missing from the
		// stops gives -1, which is clamped to 0, so the label falls back to the tab name.
		return Math.max(stops(key).indexOf(PICKED.get(key)), 0);
	}

	private static Component name(@Nullable CreativeModeTab tab, @Nullable String child) {
		if (child == null)
			return tab != null ? tab.getDisplayName() : Component.literal("");
		DecocraftGroup group = GroupSelector.SELECT.get(child);
		if (group == null)
			return Component.literal(child);
		// Categories drop the "Decocraft - " prefix of their label for the display only.
		if (GroupSelector.CATEGORY.contains(child)) {
			// Translated first, so the prefix is matched on the displayed text, not on the
			// translation key.
			String full = Component.translatable(group.label()).getString();
			return Component.literal(full.startsWith("Decocraft - ") ? full.substring("Decocraft - ".length()) : full);
		}
		return Component.translatable(group.label());
	}

	private static ItemStack icon(@Nullable String child, String key) {
		// A null child stands for the tab, so the tab's own key picks the group.
		DecocraftGroup group = GroupSelector.SELECT.get(child != null ? child : key);
		return ICONS.computeIfAbsent(group != null ? group.icon() : "", GroupSelector::iconStack);
	}

	// ---- geometry: shared by painting and hit testing so they can't drift ----

	/** {@code {leftX, labelLeft, labelRight, rightX, y, textY}}: bar hugging its own label. */
	private static int[] layout(@Nullable CreativeModeTab tab, String key, Font font, int leftPos, int topPos) {
		// Example with leftPos 100 and a 40-pixel label: left 108, nameX 121, nameEnd 121 + 40 + 3
		// + 7 = 171, right min(174, 259) = 174 and labelRight min(171, 171) = 171. A very long
		// label is cut: right stops at 259 and labelRight at 256.
		int left = leftPos + X;
		int nameX = left + BW + GAP;
		// The label ends after its text, a gap and the mark; the right button
		// follows, kept inside the tab.
		int nameEnd = nameX + font.width(name(tab, stops(key).get(index(key)))) + GAP + MARK;
		int right = Math.min(nameEnd + GAP, leftPos + RIGHT - BW);
		return new int[] { left, nameX, Math.min(nameEnd, right - GAP), right, topPos + BY, topPos + Y };
	}

	/** The part of the bar under the cursor: -1 left end, 1 right end, 2 label, 0 miss. */
	private static int partAt(int[] lay, double mx, double my) {
		// Only the button row's height counts vertically. The ends are tested before the label, so
		// where the margins overlap a button, the button wins.
		if (my < lay[4] || my >= lay[4] + BH)
			return 0;
		if (mx >= lay[0] && mx < lay[0] + BW)
			return -1;
		if (mx >= lay[3] && mx < lay[3] + BW)
			return 1;
		// The label counts with a small margin on either side.
		if (mx >= lay[1] - 2 && mx < lay[2] + 2)
			return 2;
		return 0;
	}

	/**
	 * The open list: {x, y, width, height, rows, rowsWidth}, glued under the bar.
	 * Width is the widest child plus icon, padding and frame, and the slider when
	 * the rows overflow.
	 */
	private static int[] listBox(@Nullable CreativeModeTab tab, String key, Font font, int[] lay, int screenH) {
		List<String> stops = stops(key);
		int width = 0;
		for (String s : stops)
			width = Math.max(width, font.width(name(tab, s)));
		// One pixel below the buttons, so the list hangs just under the bar.
		int y = lay[4] + BH + 1;
		// Only what fits below the bar; more children scroll.
		int rows = Math.max(1, Math.min(Math.min(stops.size(), SHOWN), (screenH - y - 4 - 6) / ROW));
		// Row width is the padding, the 16-pixel icon, a 4-pixel gap, the widest label, padding
		// again and the 2-pixel frame. Overflow adds 17 for the scrollbar to the right of the
		// rows.
		int rowsW = PAD + 16 + 4 + width + PAD + 2;
		int w = rowsW + (rows < stops.size() ? 17 : 0);
		// The box starts PAD + 1 left of the label, so row text lines up under the bar's label.
		return new int[] { lay[1] - PAD - 1, y, w, rows * ROW + PAD * 2, rows, rowsW };
	}

	/** Row under the cursor in the list, or -1. */
	private static int rowAt(int[] box, int count, double mx, double my) {
		// Strictly inside the rows' area; the padding belongs to no row.
		if (mx < box[0] || my < box[1] + PAD || mx >= box[0] + box[5] || my >= box[1] + box[3] - PAD)
			return -1;
		// Example: 40 pixels below the padded top gives row 40 / 18 = 2, so stop first + 2. A
		// point past the last stop in a partly filled list gives -1.
		int i = first + (int) ((my - box[1] - PAD) / ROW);
		return i < count ? i : -1;
	}

	/** The scrollbar: {x, top, height}, or null without overflow. */
	private static int @Nullable [] track(int[] box, int count) {
		if (box[4] >= count)
			return null;
		// Placed right of the rows, spanning the rows' height without the padding.
		return new int[] { box[0] + box[5], box[1] + PAD, box[4] * ROW };
	}

	private static void clampFirst(int rows, int count) {
		// Keeps first within 0..count - rows; with 10 stops and 7 rows it stays in 0..3. rows
		// never exceeds count, since stops always hold at least the tab itself.
		first = Math.max(0, Math.min(first, count - rows));
	}

	public static void draw(GuiGraphicsExtractor g, Font font, @Nullable CreativeModeTab tab, int leftPos, int topPos,
			int screenH, int mouseX, int mouseY) {
		String key = keyOf(tab);
		// A tab without groups paints nothing and drops any open list.
		if (children(key).isEmpty()) {
			open = null;
			return;
		}
		// A list opened on another tab closes as soon as a different tab is drawn.
		if (open != null && !open.equals(key))
			open = null;
		int[] lay = layout(tab, key, font, leftPos, topPos);
		// Hover look only while the list is closed.
		int hovered = open == null ? partAt(lay, mouseX, mouseY) : 0;
		// The left button uses the hovered cell at u = 20 only while the cursor is on it.
		g.blit(RenderPipelines.GUI_TEXTURED, BUTTONS, lay[0], lay[4], hovered == -1 ? 2 * BW : 0, 0, BW, BH, 256, 256);
		int u = hovered == 1 ? 2 * BW : 0;
		g.blit(RenderPipelines.GUI_TEXTURED, BUTTONS, lay[3], lay[4], u, 0, BW, BH, 256, 256);
		// Glyph inset into the right button, taken from the cell beside its face.
		g.blit(RenderPipelines.GUI_TEXTURED, BUTTONS, lay[3] + 2, lay[4] + 2, u + BW + 1, 2,
				MARK, MARK + 1, 256, 256);
		g.text(font, name(tab, stops(key).get(index(key))), lay[1], lay[5], COLOUR, false);
		// Small down arrow at the end of the label.
		int mx = lay[2] - MARK + 1, my = lay[5] + 2;
		g.fill(mx, my, mx + 5, my + 1, COLOUR);
		g.fill(mx + 1, my + 1, mx + 4, my + 2, COLOUR);
		g.fill(mx + 2, my + 2, mx + 3, my + 3, COLOUR);
		// Underline under the label while it is hovered or while its list is open.
		if (hovered == 2 || open != null)
			g.fill(lay[1], lay[5] + 9, lay[2], lay[5] + 10, COLOUR);
		if (open != null)
			drawList(g, font, tab, key, lay, screenH, mouseX, mouseY);
	}

	/** The list block: bevelled frame, hovered and current rows, slider. */
	private static void drawList(GuiGraphicsExtractor g, Font font, @Nullable CreativeModeTab tab, String key,
			int[] lay, int screenH, int mouseX, int mouseY) {
		List<String> stops = stops(key);
		int[] box = listBox(tab, key, font, lay, screenH);
		// scrollList bounds first only from below, so the upper bound is applied here, against the
		// box for the current screen height.
		clampFirst(box[4], stops.size());
		int x0 = box[0], y0 = box[1], x1 = x0 + box[2], y1 = y0 + box[3];
		// Above the item layer, so slots underneath can't show through.
		g.nextStratum();
		// Bevelled frame: black outline, grey fill, white top/left and dark grey
		// bottom/right.
		g.fill(x0, y0, x1, y1, 0xFF000000);
		g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFC6C6C6);
		g.fill(x0 + 1, y0 + 1, x1 - 2, y0 + 2, 0xFFFFFFFF);
		g.fill(x0 + 1, y0 + 1, x0 + 2, y1 - 2, 0xFFFFFFFF);
		g.fill(x0 + 2, y1 - 2, x1 - 1, y1 - 1, 0xFF555555);
		g.fill(x1 - 2, y0 + 2, x1 - 1, y1 - 1, 0xFF555555);
		int hoveredRow = rowAt(box, stops.size(), mouseX, mouseY);
		int current = index(key);
		for (int r = 0; r < box[4] && first + r < stops.size(); r++) {
			int i = first + r;
			int ry = y0 + PAD + r * ROW;
			// The current stop keeps its darker fill even when hovered, and its text turns white.
			if (i == current)
				g.fill(x0 + 2, ry, x0 + box[5] - 2, ry + ROW, 0xFF8B8B8B);
			else if (i == hoveredRow)
				g.fill(x0 + 2, ry, x0 + box[5] - 2, ry + ROW, 0x80FFFFFF);
			g.item(icon(stops.get(i), key), x0 + PAD + 1, ry + 1);
			g.text(font, name(tab, stops.get(i)), x0 + PAD + 1 + 16 + 4, ry + 5, i == current ? 0xFFFFFFFF : COLOUR, false);
		}
		int[] trk = track(box, stops.size());
		if (trk != null) {
			// Sunken track drawn with fills; the knob is the vanilla scroller sprite.
			g.fill(trk[0], trk[1], trk[0] + TRACK, trk[1] + trk[2], 0xFF8B8B8B);
			g.fill(trk[0], trk[1], trk[0] + TRACK - 1, trk[1] + 1, 0xFF373737);
			g.fill(trk[0], trk[1], trk[0] + 1, trk[1] + trk[2] - 1, 0xFF373737);
			g.fill(trk[0] + 1, trk[1] + trk[2] - 1, trk[0] + TRACK, trk[1] + trk[2], 0xFFFFFFFF);
			g.fill(trk[0] + TRACK - 1, trk[1] + 1, trk[0] + TRACK, trk[1] + trk[2], 0xFFFFFFFF);
			// Example: 10 stops, 7 rows and a track 126 high give span 3. With first 1, the knob
			// sits round(109 / 3) = 36 pixels below the track's top plus one.
			int span = stops.size() - box[4];
			int ky = trk[1] + 1 + Math.round((trk[2] - 2 - KNOB_H) * ((float) first / span));
			g.blitSprite(RenderPipelines.GUI_TEXTURED, SCROLLER, trk[0] + 1, ky, KNOB_W, KNOB_H);
		}
	}

	private static void step(String key, int dir) {
		List<String> stops = stops(key);
		// floorMod wraps both ways: at index 0 with 4 stops, dir -1 gives 3, the last child.
		pick(key, stops.get(Math.floorMod(index(key) + dir, stops.size())));
	}

	private static void pick(String key, @Nullable String child) {
		// Picking the tab itself removes the entry, which filter then reads as no pick.
		if (child == null)
			PICKED.remove(key);
		else
			PICKED.put(key, child);
	}

	/** What a press did: NONE = event stays open, PICKED = a stop took effect, TAKEN = fully consumed. */
	public enum Click { NONE, PICKED, TAKEN }

	/**
	 * Handles a press when the tab has groups: while the list is open the slider
	 * drags, a row picks its stop and any other press just closes the list; while
	 * closed the label opens it, and the left and right ends step through the
	 * stops, wrapping around.
	 */
	public static Click click(@Nullable CreativeModeTab tab, Font font, double mx, double my, int leftPos, int topPos,
			int screenH) {
		String key = keyOf(tab);
		if (children(key).isEmpty()) {
			open = null;
			return Click.NONE;
		}
		int[] lay = layout(tab, key, font, leftPos, topPos);
		if (open != null) {
			int[] box = listBox(tab, key, font, lay, screenH);
			int[] trk = track(box, stops(key).size());
			// A press jumps the list to the pressed spot on the track: halfway down a 126-pixel
			// track with span 3 gives round(0.5 * 3) = 2 as the new top row. The list stays open.
			if (trk != null && mx >= trk[0] && mx < trk[0] + TRACK && my >= trk[1] && my < trk[1] + trk[2]) {
				first = Math.round((float) ((my - trk[1]) / trk[2]) * (stops(key).size() - box[4]));
				clampFirst(box[4], stops(key).size());
				return Click.TAKEN;
			}
			int row = rowAt(box, stops(key).size(), mx, my);
			// Any press that misses the track closes the list, including a press on a row.
			open = null;
			// A press outside the list closes it and is swallowed; it must not fall
			// through to a slot and pick up an item behind the closing box.
			if (row < 0)
				return Click.TAKEN;
			String before = PICKED.get(key);
			pick(key, stops(key).get(row));
			// Choosing the stop that is already picked changes nothing, and reports TAKEN instead
			// of PICKED.
			return Objects.equals(before, PICKED.get(key)) ? Click.TAKEN : Click.PICKED;
		}
		int part = partAt(lay, mx, my);
		if (part == 2) {
			open = key;
			// Open centered on the current pick.
			int rows = listBox(tab, key, font, lay, screenH)[4];
			// Example: current index 5 with 7 rows gives first 2, which is then clamped into
			// 0..count - rows.
			first = index(key) - rows / 2;
			clampFirst(rows, stops(key).size());
			return Click.TAKEN;
		}
		// Off the bar: the event stays unhandled.
		if (part == 0)
			return Click.NONE;
		// part is -1 or 1 here and is used directly as the step direction.
		step(key, part);
		return Click.PICKED;
	}

	/** Scrolls the open list by one row. */
	public static void scrollList(double scrollY) {
		if (open == null || scrollY == 0)
			return;
		// Wheel up moves one row back. Only the lower bound is kept here; drawList applies the
		// upper one when it next draws.
		first = Math.max(0, first + (scrollY > 0 ? -1 : 1));
	}

	/** Wheel steps through the stops only while the list is closed and over the bar band. */
	public static boolean scroll(@Nullable CreativeModeTab tab, double mx, double my, double scrollY, int leftPos,
			int topPos) {
		String key = keyOf(tab);
		if (children(key).isEmpty() || scrollY == 0 || open != null)
			return false;
		// The whole bar band, not just the buttons.
		if (mx < leftPos + X || mx >= leftPos + RIGHT || my < topPos + BY || my >= topPos + BY + BH)
			return false;
		// Wheel up steps to the previous stop and wheel down to the next, wrapping like the
		// buttons.
		step(key, scrollY > 0 ? -1 : 1);
		return true;
	}

}
