/*
 * The rule planner of connecting blocks: an entry's "connect_rules" list, read in order. Each rule
 * names a piece model, the quarter turns it is drawn at on top of the block's facing, and the sides
 * (in the block's own frame) that must or must not be joined to a same-group block ("joined") and
 * must or must not be solid ("solid"), written as in BBConnectCondition without the brackets, e.g.
 * "ns!e". The block takes the first rule whose conditions hold; a missing condition always holds.
 * When none holds the first rule is taken (chosen here: rule 0 is also the lone block's rule).
 */
package com.lanvorio.decocraft.common.properties;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBConnectCondition;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class ConnectRules {
    private ConnectRules() {
    }

    public static boolean has(@Nullable JsonContainer.Entry entry) {
        return entry != null && entry.connect_rules != null && !entry.connect_rules.isEmpty();
    }

    public static int count(JsonContainer.Entry entry) {
        return has(entry) ? entry.connect_rules.size() : 0;
    }

    /** The index of the first rule that holds for the local joined and solid masks. */
    public static int choose(JsonContainer.Entry entry, int localLinks, int localSolid) {
        for (int i = 0; i < count(entry); i++) {
            JsonContainer.ConnectRule rule = entry.connect_rules.get(i);
            if (holds(rule.joined, localLinks) && holds(rule.solid, localSolid)) return i;
        }
        return 0;
    }

    /** Whether a side condition such as "n!s" holds for the mask; null or blank always holds. */
    static boolean holds(@Nullable String sides, int mask) {
        BBConnectCondition condition = sides == null ? null : BBConnectCondition.parse("[" + sides.trim() + "]");
        return condition == null || condition.holds(mask);
    }

    public static @Nullable String modelOf(JsonContainer.Entry entry, int rule) {
        return rule >= 0 && rule < count(entry) ? entry.connect_rules.get(rule).model : null;
    }

    public static int turnOf(JsonContainer.Entry entry, int rule) {
        return rule >= 0 && rule < count(entry) ? entry.connect_rules.get(rule).turn : 0;
    }

    /** The piece models of every rule, each once; empty for an entry without rules. */
    public static Collection<String> models(@Nullable JsonContainer.Entry entry) {
        Set<String> names = new LinkedHashSet<>();
        if (has(entry)) for (JsonContainer.ConnectRule rule : entry.connect_rules) if (rule.model != null) names.add(rule.model);
        return names;
    }
}
