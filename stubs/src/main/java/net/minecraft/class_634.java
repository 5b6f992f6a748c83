// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): one connection, its tab list and the channels the server announced.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class class_634 {
	public final Map<String, class_640> players = new LinkedHashMap<>();
	public final Set<class_2960> channels = new CopyOnWriteArraySet<>();

	public Collection<class_640> method_2880() { return players.values(); }

	public class_640 method_2874(String name) { return players.get(name); }
}
