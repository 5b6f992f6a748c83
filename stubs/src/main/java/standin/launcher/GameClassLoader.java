// Stand-in for Fabric Loader's class loader (Knot): defines the game, Fabric, Brigadier and mod classes of the build
// output itself, child-first, through the Mixin transformer; the launcher, the backend stand-in, libraries and the JDK
// come from the parent.
package standin.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

public final class GameClassLoader extends ClassLoader {

	static {
		registerAsParallelCapable();
	}

	/** Finds resources in the build output only (no parent). */
	private final URLClassLoader root;

	GameClassLoader(URL buildOutput, ClassLoader parent) {
		super("game", parent);
		this.root = new URLClassLoader(new URL[] {buildOutput}, null);
	}

	/** Class bytes from the build output, or null if the class is not one of it. */
	byte[] classBytes(String name) throws IOException {
		URL url = root.findResource(name.replace('.', '/') + ".class");
		if (url == null) return null;
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (name.startsWith("standin.launcher.") || name.startsWith("standin.backend.")) {
			return super.loadClass(name, resolve);
		}
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				byte[] bytes;
				try {
					bytes = classBytes(name);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
				if (bytes == null) return super.loadClass(name, resolve);
				bytes = StandinMixinService.transformer.transformClassBytes(name, name, bytes);
				c = defineClass(name, bytes, 0, bytes.length);
			}
			if (resolve) resolveClass(c);
			return c;
		}
	}

	@Override
	protected URL findResource(String name) {
		return root.findResource(name);
	}
}
