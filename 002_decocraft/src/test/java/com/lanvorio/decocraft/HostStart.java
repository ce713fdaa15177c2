package com.lanvorio.decocraft;

import net.fabricmc.loader.impl.Host;

/** The host's start, once per test run: the mods loaded through their entrypoints and the server with its level; tests then drive it. */
public final class HostStart {
    public static final Host HOST = start();

    private static Host start() {
        Host host = new Host();
        try {
            host.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return host;
    }
}
