// Stand-in for Minecraft's Profiler: the current thread's profiler; this one keeps the open section names.
package net.minecraft.util.profiling;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Profiler {
    private static final ThreadLocal<ProfilerFiller> CURRENT = ThreadLocal.withInitial(Stack::new);

    private Profiler() {}

    public static ProfilerFiller get() { return CURRENT.get(); }

    /** Makes the filler this thread's profiler until the scope closes. */
    public static Scope use(ProfilerFiller filler) {
        ProfilerFiller before = CURRENT.get();
        CURRENT.set(filler);
        return () -> CURRENT.set(before);
    }

    public interface Scope extends AutoCloseable {
        @Override void close();
    }

    private static final class Stack implements ProfilerFiller {
        private final Deque<String> open = new ArrayDeque<>();

        @Override public void push(String name) { open.push(name); }
        @Override public void pop() { open.pop(); }
    }
}
