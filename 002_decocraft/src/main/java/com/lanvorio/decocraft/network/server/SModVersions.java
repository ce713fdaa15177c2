/*
 * Carries a map from mod id to name and version, built either from ModVersions.local() or from a
 * buffer. Each entry is written as three strings after a VarInt count.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.common.ModVersions;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SModVersions(Map<String, ModVersions.Mod> mods) implements CustomPacketPayload {

    public static final Type<SModVersions> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "mod_versions"));
    public static final StreamCodec<FriendlyByteBuf, SModVersions> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.mods.size());
                // Entries go out in the map's own iteration order, and the reader does not depend
                // on that order because it rebuilds a sorted map.
                payload.mods.forEach((id, mod) -> {
                    buf.writeUtf(id);
                    buf.writeUtf(mod.name());
                    buf.writeUtf(mod.version());
                });
            },
            buf -> {
                var count = buf.readVarInt();
                var mods = new TreeMap<String, ModVersions.Mod>();

                for (int i = 0; i < count; i++) {
                    // Java evaluates constructor arguments left to right, so the second readUtf
                    // yields the name and the third the version, matching the write order; a
                    // repeated id keeps the last entry read.
                    mods.put(buf.readUtf(), new ModVersions.Mod(buf.readUtf(), buf.readUtf()));
                }

                return new SModVersions(mods);
            }
    );

    public static SModVersions local() {
        return new SModVersions(ModVersions.local());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
