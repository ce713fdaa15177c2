// Stand-in for Minecraft's Holder: a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A value registered under an id. */
    record Reference<T>(net.minecraft.resources.Identifier id, T value) implements Holder<T> {
    }
}
