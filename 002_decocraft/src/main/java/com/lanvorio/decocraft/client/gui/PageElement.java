/*
 * Models one element placed on a guide page, holding the fields of every element kind in a single
 * class, and converts it to and from a Gson JSON object. fromJson reads only the keys for the
 * element's type plus the shared state, lock, hidden and link keys; toJson writes the same keys
 * back and leaves optional ones out when they hold their defaults, so a loaded element survives a
 * save and reload. Fields of other types keep their constructor defaults. StateOverride is a
 * sparse set of appearance changes with its own JSON form. A hover or click override that sets
 * nothing is stored as null. copy makes an independent element, including its grid and overrides,
 * so an editor can change it without touching the source.
 */
package com.lanvorio.decocraft.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One placed element on a page. */
@Environment(EnvType.CLIENT)
public final class PageElement {

    /**
     * In JSON the type is written as its lowercase name, such as "sprite", and fromJson matches it
     * in any case.
     */
    public enum Type { SPRITE, TEXT, ITEM, RECIPE, IMAGE, LINK }

    public Type type = Type.SPRITE;
    public int x;
    public int y;

    // sprite
    public String sprite = "";
    public int variant = 0;       // which frame when the group holds several
    public float scale = 1.0f;    // the sprite's raw pixel size times this scale
    public int stretchW = 0;      // 0 = draw at the raw size; else fit into this box
    public int stretchH = 0;
    public boolean flipX = false;   // mirror horizontally
    public int rotation = 0;        // rotate by this many degrees, about the element's box centre

    // text
    public String text = "";
    /**
     * ARGB; colours parsed from JSON always get an alpha of 0xFF.
     */
    public int color = 0xFF333333;
    /**
     * Wrap width in unscaled pixels; the drawn width is this times scale.
     */
    public int width = 100;
    public boolean bold = false;
    public boolean italic = false;
    public boolean underline = false;
    public boolean strikethrough = false;

    // item
    public String itemId = "";

    // image — a raw texture, not an atlas region
    public String texture = "";
    public int u, v;     // top-left of the visible part on the texture
    public int srcW;     // size of the visible part
    public int srcH;
    public int texW = 256;   // the texture's real size
    public int texH = 256;

    // link — an invisible region that jumps to another page (and its size);
    // any other element can also carry a target when flagged as linked.
    public int linkW = 40, linkH = 12;
    /**
     * Read from the LINK element's own "tab"/"page" keys, or from the "link" block of a linked
     * element of any other type.
     */
    public int targetTab = 0, targetPage = 0;
    public boolean linked = false;   // a non-LINK element that jumps to targetTab/targetPage
    /**
     * Round-tripped as "locked", written only when true; nothing in this class reads it.
     */
    public boolean locked = false;
    public boolean hidden = false;   // not drawn, and adds no link region

    // state overrides — change appearance while the cursor hovers, or is pressed
    public StateOverride hover;     // null = no hover state
    public StateOverride click;     // null = no click state

    /** A per-state appearance tweak; any field left at its "unset" default doesn't override. */
    public static final class StateOverride {
        public String sprite = null;   // swap the sprite name
        public int variant = -1;       // swap the variant frame
        public float scale = -1f;      // resize
        public boolean hasColor = false;   // has its own colour (text)
        public int color = 0xFF333333;
        public int dx = 0, dy = 0;     // nudge the position slightly

        /**
         * color is ignored here unless hasColor is set, so a colour value alone doesn't make an
         * override non-empty.
         */
        public boolean isEmpty() {
            return sprite == null && variant < 0 && scale <= 0f && !hasColor && dx == 0 && dy == 0;
        }
        public StateOverride copy() {
            StateOverride c = new StateOverride();
            c.sprite = sprite; c.variant = variant; c.scale = scale;
            c.hasColor = hasColor; c.color = color; c.dx = dx; c.dy = dy;
            return c;
        }
        /**
         * Returns null instead of an empty override, so callers treat null as "no state" and never
         * hold an override that changes nothing.
         */
        public static StateOverride fromJson(JsonObject o) {
            StateOverride s = new StateOverride();
            if (o.has("sprite")) s.sprite = o.get("sprite").getAsString();
            if (o.has("variant")) s.variant = o.get("variant").getAsInt();
            if (o.has("scale")) s.scale = o.get("scale").getAsFloat();
            // Any "color" key sets hasColor, even when the text fails to parse and falls back to
            // dark grey.
            if (o.has("color")) { s.color = parseColor(o.get("color").getAsString()); s.hasColor = true; }
            if (o.has("dx")) s.dx = o.get("dx").getAsInt();
            if (o.has("dy")) s.dy = o.get("dy").getAsInt();
            return s.isEmpty() ? null : s;
        }
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            if (sprite != null) o.addProperty("sprite", sprite);
            if (variant >= 0) o.addProperty("variant", variant);
            if (scale > 0f) o.addProperty("scale", scale);
            // Only RGB is written; parseColor puts back a full 0xFF alpha on load.
            if (hasColor) o.addProperty("color", String.format("#%06X", color & 0xFFFFFF));
            if (dx != 0) o.addProperty("dx", dx);
            if (dy != 0) o.addProperty("dy", dy);
            return o;
        }
    }

    // recipe: 3×3 grid of item ids ("" = empty), and a result id
    public String[] grid = new String[9];
    public String result = "";

    /**
     * Replaces the nulls of a new String array with "", the "empty cell" value that toJson writes
     * and the renderer skips.
     */
    public PageElement() { Arrays.fill(grid, ""); }

    /**
     * Strings are shared, since they are immutable. The grid array is cloned and the overrides are
     * copied, so changing the copy's cells or states leaves this element as it was.
     */
    public PageElement copy() {
        PageElement c = new PageElement();
        c.type = type; c.x = x; c.y = y;
        c.sprite = sprite; c.variant = variant; c.scale = scale; c.stretchW = stretchW; c.stretchH = stretchH;
        c.flipX = flipX; c.rotation = rotation;
        c.text = text; c.color = color; c.width = width;
        c.bold = bold; c.italic = italic; c.underline = underline; c.strikethrough = strikethrough;
        c.itemId = itemId; c.grid = grid.clone(); c.result = result;
        c.texture = texture; c.u = u; c.v = v; c.srcW = srcW; c.srcH = srcH; c.texW = texW; c.texH = texH;
        c.linkW = linkW; c.linkH = linkH; c.targetTab = targetTab; c.targetPage = targetPage;
        c.linked = linked; c.locked = locked; c.hidden = hidden;
        c.hover = hover == null ? null : hover.copy();
        c.click = click == null ? null : click.copy();
        return c;
    }

    /**
     * Returns null when "type" is missing or names no Type. Outside that lookup no exception is
     * caught, so a wrong-typed value in another key reaches the caller.
     */
    public static PageElement fromJson(JsonObject o) {
        PageElement el = new PageElement();
        // Locale.ROOT keeps the upper-casing from depending on the default locale, so "link"
        // always becomes "LINK".
        try { el.type = Type.valueOf(o.get("type").getAsString().toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return null; }   // missing or unknown element type
        el.x = o.has("x") ? o.get("x").getAsInt() : 0;
        el.y = o.has("y") ? o.get("y").getAsInt() : 0;
        switch (el.type) {
            case SPRITE -> {
                // SPRITE's JSON keys differ from the field names: "name", "w", "h", "flip", "rot".
                el.sprite = getString(o, "name", "");
                el.variant = getInt(o, "variant", 0);
                el.scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
                el.stretchW = getInt(o, "w", 0);
                el.stretchH = getInt(o, "h", 0);
                el.flipX = o.has("flip") && o.get("flip").getAsBoolean();
                el.rotation = getInt(o, "rot", 0);
            }
            case TEXT -> {
                el.text = getString(o, "text", "");
                el.width = getInt(o, "width", 100);
                // The default "#333333" parses to 0xFF333333, the same as the field default.
                el.color = parseColor(getString(o, "color", "#333333"));
                el.scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
                el.bold = o.has("bold") && o.get("bold").getAsBoolean();
                el.italic = o.has("italic") && o.get("italic").getAsBoolean();
                el.underline = o.has("underline") && o.get("underline").getAsBoolean();
                el.strikethrough = o.has("strikethrough") && o.get("strikethrough").getAsBoolean();
            }
            case ITEM -> {
                el.itemId = getString(o, "id", "");
                el.scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
            }
            case RECIPE -> {
                el.result = getString(o, "result", "");
                if (o.has("grid")) {
                    JsonArray g = o.getAsJsonArray("grid");
                    // Reads at most nine entries. Extra entries are ignored, and a shorter array
                    // leaves the remaining cells as "".
                    for (int i = 0; i < Math.min(9, g.size()); i++) el.grid[i] = g.get(i).getAsString();
                }
            }
            case IMAGE -> {
                el.texture = getString(o, "texture", "");
                el.u = getInt(o, "u", 0);
                el.v = getInt(o, "v", 0);
                el.srcW = getInt(o, "src_w", 0);
                el.srcH = getInt(o, "src_h", 0);
                el.texW = getInt(o, "tex_w", 256);
                el.texH = getInt(o, "tex_h", 256);
                el.scale = o.has("scale") ? o.get("scale").getAsFloat() : 1f;
                el.flipX = o.has("flip") && o.get("flip").getAsBoolean();
                el.rotation = getInt(o, "rot", 0);
            }
            case LINK -> {
                // A LINK has no visual size, so "w"/"h" set its click box (default 40×12) instead
                // of a stretch box.
                el.linkW = getInt(o, "w", 40);
                el.linkH = getInt(o, "h", 12);
                el.targetTab = getInt(o, "tab", 0);
                el.targetPage = getInt(o, "page", 0);
            }
        }
        // state overrides (any element type)
        if (o.has("hover")) el.hover = StateOverride.fromJson(o.getAsJsonObject("hover"));
        if (o.has("click")) el.click = StateOverride.fromJson(o.getAsJsonObject("click"));
        if (o.has("locked")) el.locked = o.get("locked").getAsBoolean();
        if (o.has("hidden")) el.hidden = o.get("hidden").getAsBoolean();

        // any element may carry a "link": click it to jump to another page
        if (el.type != Type.LINK && o.has("link")) {
            JsonObject lo = o.getAsJsonObject("link");
            el.targetTab = lo.has("tab") ? lo.get("tab").getAsInt() : 0;
            el.targetPage = lo.has("page") ? lo.get("page").getAsInt() : 0;
            el.linked = true;
        }
        return el;
    }

    /**
     * Uses the same key names that fromJson reads. A value left out here is restored to the same
     * default on load.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("type", type.name().toLowerCase(Locale.ROOT));
        o.addProperty("x", x);
        o.addProperty("y", y);
        // Optional fields are emitted only when non-default.
        switch (type) {
            case SPRITE -> {
                o.addProperty("name", sprite);
                if (variant != 0) o.addProperty("variant", variant);
                // Exact float comparison against the 1f default; any other scale is written.
                if (scale != 1f) o.addProperty("scale", scale);
                if (stretchW > 0) o.addProperty("w", stretchW);
                if (stretchH > 0) o.addProperty("h", stretchH);
                if (flipX) o.addProperty("flip", true);
                if (rotation != 0) o.addProperty("rot", rotation);
            }
            case TEXT -> {
                o.addProperty("text", text);
                // Width and colour are always written for TEXT, even at their defaults.
                o.addProperty("width", width);
                // Drops the alpha byte. For example, 0xFF1A2B3C becomes "#1A2B3C".
                o.addProperty("color", String.format("#%06X", color & 0xFFFFFF));
                if (scale != 1f) o.addProperty("scale", scale);
                if (bold) o.addProperty("bold", true);
                if (italic) o.addProperty("italic", true);
                if (underline) o.addProperty("underline", true);
                if (strikethrough) o.addProperty("strikethrough", true);
            }
            case ITEM -> {
                o.addProperty("id", itemId);
                if (scale != 1f) o.addProperty("scale", scale);
            }
            case RECIPE -> {
                JsonArray g = new JsonArray();
                // All nine cells are written, including empty "" ones, so cell positions are kept
                // on reload.
                for (String s : grid) g.add(s);
                o.add("grid", g);
                o.addProperty("result", result);
            }
            case IMAGE -> {
                o.addProperty("texture", texture);
                o.addProperty("u", u); o.addProperty("v", v);
                o.addProperty("src_w", srcW); o.addProperty("src_h", srcH);
                o.addProperty("tex_w", texW); o.addProperty("tex_h", texH);
                if (scale != 1f) o.addProperty("scale", scale);
                if (flipX) o.addProperty("flip", true);
                if (rotation != 0) o.addProperty("rot", rotation);
            }
            case LINK -> {
                // LINK always writes its size and target, with no default omission.
                o.addProperty("w", linkW); o.addProperty("h", linkH);
                o.addProperty("tab", targetTab); o.addProperty("page", targetPage);
            }
        }
        // An override set in code to all-unset values is left out, matching the null that fromJson
        // would produce for it anyway.
        if (hover != null && !hover.isEmpty()) o.add("hover", hover.toJson());
        if (click != null && !click.isEmpty()) o.add("click", click.toJson());
        // A LINK element IS its own target (tab/page on itself); any other type carries
        // an optional "link" block, written only when flagged.
        if (linked && type != Type.LINK) {
            JsonObject lo = new JsonObject();
            lo.addProperty("tab", targetTab);
            lo.addProperty("page", targetPage);
            o.add("link", lo);
        }
        if (locked) o.addProperty("locked", true);
        if (hidden) o.addProperty("hidden", true);
        return o;
    }

    /** Parses "#RRGGBB" (or "RRGGBB") into ARGB; bad input gives a dark grey ink. */
    public static int parseColor(String s) {
        try {
            String hex = s.startsWith("#") ? s.substring(1) : s;
            return 0xFF000000 | Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return 0xFF333333;
        }
    }

    /**
     * Returns def only when the key is absent; a present key with the wrong type throws.
     */
    private static String getString(JsonObject o, String key, String def) {
        return o.has(key) ? o.get(key).getAsString() : def;
    }

    private static int getInt(JsonObject o, String key, int def) {
        return o.has(key) ? o.get(key).getAsInt() : def;
    }
}
