// Stand-in for Fabric Loader's FabricLoader: the loaded mods, as the launcher names them.
package net.fabricmc.loader.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A class here, while Fabric Loader's FabricLoader is an interface.
 */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private final List<ModContainer> mods = new ArrayList<>();

	public static FabricLoader getInstance() { return INSTANCE; }

	public void setMods(List<String> ids) {
		mods.clear();
		for (String id : ids) mods.add(() -> () -> id);
	}

	public boolean isModLoaded(String id) {
		return mods.stream().anyMatch(m -> m.getMetadata().getId().equals(id));
	}

	public Collection<ModContainer> getAllMods() { return List.copyOf(mods); }
}
