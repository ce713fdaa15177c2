// Stand-in for Minecraft's PackCompatibility: whether a pack fits this game version.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD, TOO_NEW, UNKNOWN, COMPATIBLE
}
