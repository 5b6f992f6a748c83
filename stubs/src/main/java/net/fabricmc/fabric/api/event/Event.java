// Stand-in for Fabric API's Event: listeners registered in order, called through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
	private final List<T> listeners = new CopyOnWriteArrayList<>();
	private final T invoker;

	private Event(Function<List<T>, T> invokerFactory) { this.invoker = invokerFactory.apply(listeners); }

	/** An event whose invoker, built once over the live listener list, calls the listeners. */
	public static <T> Event<T> create(Function<List<T>, T> invokerFactory) { return new Event<>(invokerFactory); }

	public void register(T listener) { listeners.add(listener); }

	public T invoker() { return invoker; }
}
