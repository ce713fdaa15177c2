/*
 * Registers three sound events whose sound ids are the same as their registry ids. It keeps them
 * both in named fields and in SOUNDS, keyed by their bare path, so code can look a sound up by
 * name.
 */
package com.lanvorio.decocraft.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public class ModuleSounds {
    /**
     * The map stays empty until initialize fills it. Looking up a name that isn't there, such as
     * "chime", returns null.
     */
    public static Map<String, SoundEvent> SOUNDS = new HashMap<>();

    public static SoundEvent DOORBELL;
    public static SoundEvent CUCKOO;
    public static SoundEvent TICK;

    public static void initialize() {
        // A variable-range event has no fixed hearing distance; how far it can be heard grows with
        // the volume it is played at.
        DOORBELL = Registry.register(
            BuiltInRegistries.SOUND_EVENT,
            Identifier.fromNamespaceAndPath("decocraft", "doorbell"),
            SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("decocraft", "doorbell"))
        );

        CUCKOO = Registry.register(
            BuiltInRegistries.SOUND_EVENT,
            Identifier.fromNamespaceAndPath("decocraft", "cuckoo"),
            SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("decocraft", "cuckoo"))
        );

        TICK = Registry.register(
            BuiltInRegistries.SOUND_EVENT,
            Identifier.fromNamespaceAndPath("decocraft", "tick"),
            SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("decocraft", "tick"))
        );

        // These keys must match the paths used above, so that SOUNDS.get("tick") returns the same
        // object as TICK.
        SOUNDS.put("doorbell", DOORBELL);
        SOUNDS.put("cuckoo", CUCKOO);
        SOUNDS.put("tick", TICK);
    }
}
