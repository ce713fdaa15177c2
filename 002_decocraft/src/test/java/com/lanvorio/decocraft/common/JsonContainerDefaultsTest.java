/*
 * Parses small catalogue snippets with Gson and checks the values JsonContainer types take when
 * keys are missing, and how tab lists and model-switch keys are read. Absent keys must leave give
 * chance at 1, script time at -1, animations null and the tab list empty. A comma-separated tab
 * string becomes a trimmed list with empty pieces dropped, and a tool's modelswitch name picks its
 * entry from modelswitches.
 */
package com.lanvorio.decocraft.common;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The values callers rely on when a catalogue leaves a key out. */
class JsonContainerDefaultsTest {
    private static final Gson GSON = new Gson();

    @Test
    void absentKeysKeepTheDefaultsCallersRelyOn() {
        JsonContainer.Entry entry = GSON.fromJson("""
                {"material": "x", "script": {"on_use": {"give": [{"item": "apple"}]}}}""", JsonContainer.Entry.class);
        // A give entry with no chance gets 1, which is a full chance.
        assertEquals(1f, entry.script.on_use.give.get(0).chance);
        assertEquals(-1, entry.script.time);
        assertNull(entry.script.on_use.animations);
        assertEquals(List.of(), entry.tabList());
        // A tool with no modelswitch of its own uses the "tool_modelswitch" key.
        assertEquals("tool_modelswitch", new JsonContainer.Tool().switchKey());
    }

    @Test
    void tabsAndSwitchKeysAreRead() {
        JsonContainer.Entry entry = GSON.fromJson("""
                {"tab": "furniture, kitchen,", "script": {"tool_modelswitch": {"link": "a"},
                 "modelswitches": {"shears": {"link": "b"}}}}""", JsonContainer.Entry.class);
        // "furniture, kitchen," gives two tabs: the spaces are trimmed and the empty piece after
        // the last comma is dropped.
        assertEquals(List.of("furniture", "kitchen"), entry.tabList());
        assertTrue(entry.hasTab("kitchen"));
        JsonContainer.Tool shears = GSON.fromJson("{\"id\": \"shears\", \"modelswitch\": \"shears\"}", JsonContainer.Tool.class);
        // The shears tool's key, "shears", finds the entry under modelswitches, while
        // "tool_modelswitch" finds the script's own entry and an unknown key gives null.
        assertEquals("b", entry.script.modelSwitch(shears.switchKey()).link);
        assertEquals("a", entry.script.modelSwitch("tool_modelswitch").link);
        assertNull(entry.script.modelSwitch("other"));
    }
}
