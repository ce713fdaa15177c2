/*
 * A connection condition carried by an outliner group name: the group (and everything in it) is
 * shown only for the join masks the condition allows.
 *
 * Name syntax (chosen here): the name ends in brackets holding side letters, n e s w u d, each
 * one required to be joined, or forbidden when preceded by '!'. Case is ignored. For example
 * "arm[n]" shows only when joined to the north, "post_end[n!s]" when joined north and not south.
 * A name without such a bracket (or with any other character in it) carries no condition.
 *
 * Side bits (shared with ConnectMask, in the block's own frame, facing north):
 * north 1, east 2, south 4, west 8, up 16, down 32; so 0b1010 is east and west, across the facing.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.Locale;

public class BBConnectCondition {
    /** Side letters in bit order. */
    private static final String SIDES = "neswud";

    /** Sides that must be joined. */
    public final int required;
    /** Sides that must not be joined. */
    public final int forbidden;

    public BBConnectCondition(int required, int forbidden) {
        this.required = required;
        this.forbidden = forbidden;
    }

    /** The condition in a group name, or null when the name carries none. */
    public static BBConnectCondition parse(String groupName) {
        if (groupName == null || !groupName.endsWith("]")) return null;
        int open = groupName.lastIndexOf('[');
        if (open < 0 || open == groupName.length() - 2) return null;
        int required = 0, forbidden = 0;
        boolean not = false;
        for (char c : groupName.substring(open + 1, groupName.length() - 1).toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '!') {
                not = true;
                continue;
            }
            int side = SIDES.indexOf(c);
            if (side < 0) return null;
            if (not) forbidden |= 1 << side;
            else required |= 1 << side;
            not = false;
        }
        return new BBConnectCondition(required, forbidden);
    }

    public boolean holds(int connectMask) {
        return (connectMask & required) == required && (connectMask & forbidden) == 0;
    }

    /** Whether the element shows for the mask: every condition on its group chain holds; -1 shows all. */
    public static boolean visible(BBModelParts.Element e, int connectMask) {
        if (connectMask == -1) return true;
        for (BBModelParts.OutlinerGroup g = e.parent; g != null; g = g.parent) {
            BBConnectCondition c = parse(g.name);
            if (c != null && !c.holds(connectMask)) return false;
        }
        return true;
    }

    /** True when no mask shows both elements: one's chain requires a side the other's forbids. */
    public static boolean exclusive(BBModelParts.Element a, BBModelParts.Element b) {
        int required = 0, forbidden = 0;
        for (BBModelParts.Element e : new BBModelParts.Element[] {a, b}) {
            for (BBModelParts.OutlinerGroup g = e.parent; g != null; g = g.parent) {
                BBConnectCondition c = parse(g.name);
                if (c == null) continue;
                required |= c.required;
                forbidden |= c.forbidden;
            }
        }
        return (required & forbidden) != 0;
    }
}
