// Stand-in for Fabric API's Event: a list of listeners and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Phases are not ordered in this stand-in: the listener joins the list like any other. */
    public void register(net.minecraft.resources.Identifier phase, T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** The listeners registered so far, in order. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
