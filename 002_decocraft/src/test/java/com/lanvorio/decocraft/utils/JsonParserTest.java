package com.lanvorio.decocraft.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.JsonContainer.Entry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JsonParserTest {
    private static final String ROOT = "assets/decocraft/";

    /** The shipped catalogue read the way ModuleBlocks.loadFromCentralizedRegistry reads it. */
    @Test
    void shippedCatalogueLoadsWithPacksAndTabs() throws Exception {
        String[] files = JsonParser.parseFiles(ROOT + "decocraft.json");
        assertEquals(List.of("decobenches.json", "groups.json", "basic.json"), List.of(files).subList(0, 3), "other areas' files follow");

        List<Entry> entries = new ArrayList<>();
        Map<String, String> packOfRoot = new HashMap<>();
        for (JsonParser.Copy found : JsonParser.parseDecocraftCopies(ROOT + "decobenches.json")) {
            String pack = found.container().pack.trim();
            packOfRoot.put(JsonParser.rootOf(found.url(), ROOT + "decobenches.json"), pack);
            for (Entry e : found.container().models) if (e.pack == null) e.pack = pack;
            entries.addAll(List.of(found.container().models));
        }
        Map<String, Map<String, String>> groups = JsonParser.parseGroups(ROOT + "groups.json");
        JsonContainer basic = JsonParser.parseDecocraft(ROOT + "basic.json");
        String pack = packOfRoot.get(JsonParser.rootOf(JsonParser.preferredUrl(ROOT + "basic.json"), ROOT + "basic.json"));
        for (Entry e : basic.models) if (e.pack == null) e.pack = pack;
        entries.addAll(List.of(basic.models));

        assertEquals(List.of("decobench", "chair", "lamp"), entries.stream().map(e -> e.material).toList());
        assertTrue(entries.stream().allMatch(e -> "base".equals(e.pack)));
        assertEquals(List.of("crafting"), entries.get(0).tabList());
        Entry lamp = entries.get(2);
        assertTrue(lamp.hasTab("furniture") && !lamp.hasTab("crafting"));
        assertEquals("on", lamp.script.on_use.animations.get(0).to);
        // a second copy of an entry compares equal through Gson, as ModuleBlocks compares duplicates
        Entry copy = JsonParser.parseDecocraft(ROOT + "basic.json").models[1];
        copy.pack = "base";
        assertEquals(new Gson().toJson(lamp), new Gson().toJson(copy));
        // groups: every tab has label and icon, and the category flag comes out as text
        assertEquals(Set.of("crafting", "furniture", "storage"), groups.keySet());
        assertEquals("true", groups.get("furniture").get("category"));
        // every entry's model and texture ship with it
        for (Entry e : entries) {
            try (InputStream model = JsonParser.openPreferred(ROOT + "models/bbmodel/" + e.model + ".bbmodel");
                 InputStream texture = JsonParser.openPreferred(ROOT + "textures/block/" + e.material + ".png")) {
                assertNotNull(model, e.model);
                assertNotNull(texture, e.material);
            }
            assertNotEquals(0L, JsonParser.parseModel(ROOT + "models/bbmodel/" + e.model + ".bbmodel").sourceHash);
        }
    }

    @Test
    void absentFilesGiveNullOrNoCopies() throws Exception {
        String absent = ROOT + "absent.json";
        assertNull(JsonParser.preferredUrl(absent));
        assertNull(JsonParser.openPreferred(absent));
        assertNull(JsonParser.parseFiles(absent));
        assertNull(JsonParser.parseDecocraft(absent));
        assertNull(JsonParser.parseGroups(absent));
        assertNull(JsonParser.parseModel(ROOT + "models/bbmodel/absent.bbmodel"));
        assertTrue(JsonParser.parseDecocraftCopies(absent).isEmpty());
    }

    @Test
    void rootOfCutsThePathAndBundledPacksAreTheModsOwn() throws Exception {
        String path = ROOT + "basic.json";
        assertEquals("jar:file:/mods/addon.jar!/",
                JsonParser.rootOf(java.net.URI.create("jar:file:/mods/addon.jar!/" + path).toURL(), path));
        // basic.json has no pack, so it takes the pack its root's decobenches.json names
        assertEquals(Set.of("base"), JsonParser.bundledPacks());
    }
}
