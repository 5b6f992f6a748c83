// Stand-in for Minecraft's TextureManager: textures registered by id; others come from the classpath.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TextureManager {
	private final Map<String, class_1043> textures = new ConcurrentHashMap<>();

	public void method_4616(class_2960 id, class_1043 texture) { textures.put(id.toString(), texture); }

	/** Whether the id names a registered texture or a PNG at assets/<ns>/<path> on the classpath. */
	boolean exists(String id) {
		if (textures.containsKey(id)) return true;
		int c = id.indexOf(':');
		return TextureManager.class.getClassLoader().getResource("assets/" + id.substring(0, c) + "/" + id.substring(c + 1)) != null;
	}
}
