/*
 * Tests how side letters in brackets in an outliner group's name turn into bitmasks of required
 * and forbidden sides, and how an element's visibility depends on its chain of parent groups.
 */
package com.lanvorio.decocraft.models.bbmodel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BBConnectConditionTest {
    /**
     * These side bits match the masks the parser produces in the test below.
     */
    private static final int N = 1, E = 2, S = 4;

    private static BBModelParts.OutlinerGroup group(String name, BBModelParts.OutlinerGroup parent) {
        BBModelParts.OutlinerGroup g = new BBModelParts.OutlinerGroup();
        g.name = name;
        g.parent = parent;
        return g;
    }

    private static BBModelParts.Element in(BBModelParts.OutlinerGroup parent) {
        BBModelParts.Element e = new BBModelParts.Element();
        e.parent = parent;
        return e;
    }

    @Test
    void parsesSideLettersIntoMasks() {
        // In "Post_End[N!s]", the N before '!' is required (mask 1) and the s after it is
        // forbidden (mask 4). The letter case does not matter.
        BBConnectCondition c = BBConnectCondition.parse("Post_End[N!s]");
        assertEquals(N, c.required);
        assertEquals(S, c.forbidden);
        // A name with no brackets, with a digit in them, or with empty brackets yields null.
        assertNull(BBConnectCondition.parse("post"));
        assertNull(BBConnectCondition.parse("slot[0]"));
        assertNull(BBConnectCondition.parse("empty[]"));
    }

    @Test
    void visibleFollowsTheParentChain() {
        BBModelParts.Element arm = in(group("arm", group("north[n]", null)));
        // arm inherits [n] from its grandparent group. N|E = 3 contains N, E = 2 does not, and -1,
        // with every bit set, passes.
        assertTrue(BBConnectCondition.visible(arm, N | E));
        assertFalse(BBConnectCondition.visible(arm, E));
        assertTrue(BBConnectCondition.visible(arm, -1));

        BBModelParts.Element end = in(group("end[!n]", null));
        // arm needs n where end forbids n, so the two are exclusive. arm and east[e] have no such
        // clash.
        assertTrue(BBConnectCondition.exclusive(arm, end));
        assertFalse(BBConnectCondition.exclusive(arm, in(group("east[e]", null))));
    }
}
