/*
 * Samples one animation on its own clock, for overlays layered on a block's main animation. The
 * keyframes are split per group and channel and sorted once; sampling interpolates linearly from
 * the leaving value of the last keyframe before the time to the arriving value of the first one
 * at or after it, and holds the end value outside them (as AnimatedTileEntity samples).
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BBAnimationSampler {
    private final BBModelParts.Animation animation;
    private final Map<UUID, Map<BBModelParts.Channel, List<BBModelParts.Keyframe>>> tracks = new LinkedHashMap<>();

    public BBAnimationSampler(BBModelParts.Animation a) {
        this.animation = a;
        for (Map.Entry<UUID, BBModelParts.Animator> e : a.animators.entrySet()) {
            Map<BBModelParts.Channel, List<BBModelParts.Keyframe>> byChannel = new EnumMap<>(BBModelParts.Channel.class);
            for (BBModelParts.Keyframe k : e.getValue().keyframes)
                if (k.channel != null) byChannel.computeIfAbsent(k.channel, c -> new ArrayList<>()).add(k);
            if (byChannel.isEmpty()) continue;
            for (List<BBModelParts.Keyframe> list : byChannel.values()) list.sort(Comparator.comparingDouble(k -> k.time));
            tracks.put(e.getKey(), byChannel);
        }
    }

    public BBModelParts.Animation animation() {
        return animation;
    }

    /** The shared clock (seconds) in this animation's time: held clamps at the end, others wrap. */
    public float clock(float overlayClock) {
        if (animation.length <= 0) return 0f;
        return "hold".equalsIgnoreCase(animation.loop) ? Math.min(overlayClock, animation.length) : overlayClock % animation.length;
    }

    /** The groups this animation has keyframes for. */
    public Set<UUID> groups() {
        return tracks.keySet();
    }

    /** Puts float[3] per keyed channel of the group at time, moved from rest by weight. */
    public void sampleInto(UUID group, float time, float weight, Map<BBModelParts.Channel, float[]> out) {
        Map<BBModelParts.Channel, List<BBModelParts.Keyframe>> byChannel = tracks.get(group);
        if (byChannel == null) return;
        for (Map.Entry<BBModelParts.Channel, List<BBModelParts.Keyframe>> e : byChannel.entrySet()) {
            List<BBModelParts.Keyframe> keys = e.getValue();
            int next = 0;
            while (next < keys.size() && keys.get(next).time < time) next++;
            BBModelParts.DataPoint a, b;
            float t = 0f;
            if (next == 0) {
                a = b = BBModelParts.arriving(keys.get(0));
            } else if (next == keys.size()) {
                a = b = BBModelParts.leaving(keys.get(next - 1));
            } else {
                BBModelParts.Keyframe k0 = keys.get(next - 1), k1 = keys.get(next);
                a = BBModelParts.leaving(k0);
                b = BBModelParts.arriving(k1);
                t = (time - k0.time) / (k1.time - k0.time);
            }
            float rest = e.getKey() == BBModelParts.Channel.SCALE ? 1f : 0f;
            out.put(e.getKey(), new float[] {
                rest + (a.x + (b.x - a.x) * t - rest) * weight,
                rest + (a.y + (b.y - a.y) * t - rest) * weight,
                rest + (a.z + (b.z - a.z) * t - rest) * weight});
        }
    }
}
