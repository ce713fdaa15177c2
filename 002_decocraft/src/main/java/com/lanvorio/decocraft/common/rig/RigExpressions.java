/*
 * Brings an animation's expression keyframes up to date before it is sampled: every data point in
 * Animation.dynamic gets each component that holds an expression set to that expression's value
 * for the given variables. Data points are shared by every block using the model, so the values
 * hold until the next update. Texts are compiled once and shared; a text that cannot be read
 * counts as 0, as the loader left it.
 */
package com.lanvorio.decocraft.common.rig;

import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class RigExpressions {

    private static final Expr ZERO = v -> 0f;

    private static final Map<String, Expr> COMPILED = new ConcurrentHashMap<>();

    private RigExpressions() {
    }

    public static void update(@Nullable BBModelParts.Animation animation, Expr.Vars vars) {
        if (animation == null || animation.dynamic == null) return;
        for (BBModelParts.DataPoint point : animation.dynamic) {
            String[] e = point.expressions;
            if (e == null) continue;
            if (e[0] != null) point.x = compiled(e[0]).eval(vars);
            if (e[1] != null) point.y = compiled(e[1]).eval(vars);
            if (e[2] != null) point.z = compiled(e[2]).eval(vars);
        }
    }

    private static Expr compiled(String text) {
        return COMPILED.computeIfAbsent(text, t -> {
            try {
                return Expr.parse(t);
            } catch (IllegalArgumentException e) {
                return ZERO;
            }
        });
    }
}
