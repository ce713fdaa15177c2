package com.lanvorio.decocraft.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.JsonContainer.Entry;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JsonParserTest {
    private static final String ROOT = "assets/decocraft/";

    /** The shipped catalogue as the host's start has ModuleBlocks read it through these readers. */
    @Test
    void shippedCatalogueLoadsWithPacksAndTabs() throws Exception {
        assertNotNull(HostStart.HOST);
        String[] files = JsonParser.parseFiles(ROOT + "decocraft.json");
        assertEquals(List.of("decobenches.json", "groups.json", "basic.json"), List.of(files).subList(0, 3), "other areas' files follow");

        Entry bench = ModuleBlocks.MAT_TO_ENTRY.get("decobench"), lamp = ModuleBlocks.MAT_TO_ENTRY.get("lamp");
        assertEquals("base", bench.pack);
        assertEquals("base", lamp.pack, "an entry without a pack takes the pack of its root's decobenches.json");
        assertEquals(List.of("crafting"), bench.tabList());
        assertTrue(lamp.hasTab("furniture") && !lamp.hasTab("crafting"));
        assertEquals("on", lamp.script.on_use.animations.get(0).to);
        // a second copy of an entry compares equal through Gson, as ModuleBlocks compares duplicates
        Entry copy = JsonParser.parseDecocraft(ROOT + "basic.json").models[1];
        copy.pack = "base";
        assertEquals(new Gson().toJson(lamp), new Gson().toJson(copy));
        // groups: every tab has label and icon, and the category flag comes out as text
        Map<String, Map<String, String>> groups = JsonParser.parseGroups(ROOT + "groups.json");
        assertEquals(Set.of("crafting", "furniture", "storage"), groups.keySet());
        assertEquals("true", groups.get("furniture").get("category"));
        // every entry's model ships with it
        for (Entry e : ModuleBlocks.MAT_TO_ENTRY.values()) {
            if (e.model == null) continue;
            try (InputStream model = JsonParser.openPreferred(ROOT + "models/bbmodel/" + e.model + ".bbmodel")) {
                assertNotNull(model, e.model);
            }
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
