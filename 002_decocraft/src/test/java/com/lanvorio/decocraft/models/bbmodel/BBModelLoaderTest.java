/*
 * Loads Blockbench model fixtures from the test classpath and checks the parsed result. This
 * covers the resolution, texture slots, elements with per-face data, the outliner tree with its
 * parent links, locators, display settings, and an animation sampled between keyframes.
 */
package com.lanvorio.decocraft.models.bbmodel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class BBModelLoaderTest {

    private static BBModel load(String name) throws Exception {
        // Fixtures are read from /bbmodel/ on the classpath, and try-with-resources closes the
        // stream after loading.
        try (InputStream in = BBModelLoaderTest.class.getResourceAsStream("/bbmodel/" + name)) {
            return new BBModelLoader().loadModel(in);
        }
    }

    private static UUID id(String tail) {
        // A fixed prefix plus a 12-hex-digit tail lets the fixture ids be written by their tail
        // alone.
        return UUID.fromString("00000000-0000-4000-8000-" + tail);
    }

    @Test
    void loadsElementsFacesOutlinerAndLocators() throws Exception {
        BBModel model = load("lamp.bbmodel");
        assertEquals(32, model.resolution.width);
        assertArrayEquals(new String[] {"lamp", "shade"}, model.slotNames);
        assertTrue(model.textureSlots);

        BBModelParts.Element base = (BBModelParts.Element) model.uuidMap.get(id("000000000001"));
        BBModelParts.Face up = base.faces.get(Direction.UP);
        assertEquals(1, up.texture);
        assertEquals(10f, up.uv.v1);
        // A face with texture -1 stays in the map, while EAST is absent altogether, so an
        // untextured face and a missing face differ.
        assertEquals(-1, base.faces.get(Direction.DOWN).texture);
        assertFalse(base.faces.containsKey(Direction.EAST));
        assertTrue(base.shade);

        BBModelParts.OutlinerGroup lamp = (BBModelParts.OutlinerGroup) model.outliner.get(0);
        BBModelParts.OutlinerGroup head = (BBModelParts.OutlinerGroup) lamp.children.get(1);
        // Parent links point to the same group objects the outliner holds, and uuidMap maps the
        // head id to that same object.
        assertSame(lamp, base.parent);
        assertSame(head, model.uuidMap.get(id("0000000000a2")));
        assertSame(lamp, head.parent);
        assertEquals(10f, head.rotation.z);
        assertEquals(2, model.outlinerFlatList.size());

        BBModelParts.Locator top = model.locators.get("display_top");
        // The locator is one object, reached as the head's second child, by name in locators and
        // in displaySlots.
        assertSame(top, head.children.get(1));
        assertSame(head, top.parent);
        assertSame(top, model.displaySlots.get("display_top"));
        assertInstanceOf(BBModelParts.OutlinerCube.class, head.children.get(0));

        // The first scale component of the gui display entry.
        assertEquals(0.5f, model.display.get("gui").scale[0]);
    }

    @Test
    void animationSamplesBetweenKeyframes() throws Exception {
        BBModel model = load("lamp.bbmodel");
        assertEquals("swing", model.animationPerName.keySet().iterator().next());
        BBModelParts.Animation swing = model.animationPerName.get("swing");
        // The single sound keyframe sits at 0.5 and is named creak.
        assertArrayEquals(new float[] {0.5f}, swing.soundTimes);
        assertEquals("creak", swing.soundNames[0]);
        assertEquals(1, swing.dynamic.size());
        assertFalse(swing.animators.containsKey(null));

        BBAnimationSampler sampler = new BBAnimationSampler(swing);
        // clock wraps a time of 4.25 back to 0.25 within the animation.
        assertEquals(0.25f, sampler.clock(4.25f), 1e-5f);
        UUID head = id("0000000000a2");
        Map<BBModelParts.Channel, float[]> out = new EnumMap<>(BBModelParts.Channel.class);
        // At 0.25 the head's rotation is 22.5 about Y. At 1.5 it is 90. The same out map is
        // reused, so the second call overwrites the first result.
        sampler.sampleInto(head, 0.25f, 1f, out);
        assertArrayEquals(new float[] {0f, 22.5f, 0f}, out.get(BBModelParts.Channel.ROTATION), 1e-4f);
        sampler.sampleInto(head, 1.5f, 1f, out);
        assertEquals(90f, out.get(BBModelParts.Channel.ROTATION)[1], 1e-4f);
    }

    @Test
    void readsGroupsListedApartFromTheOutliner() throws Exception {
        BBModel model = load("grouped.bbmodel");
        // grouped.bbmodel lists its groups apart from the outliner. The loader still gives the
        // outliner group its name and its Y rotation of 90, and links element …011 to it as
        // parent.
        BBModelParts.OutlinerGroup legs = (BBModelParts.OutlinerGroup) model.outliner.get(0);
        assertEquals("legs", legs.name);
        assertEquals(90f, legs.rotation.y);
        assertSame(legs, model.uuidMap.get(id("000000000011")).parent);
    }
}
