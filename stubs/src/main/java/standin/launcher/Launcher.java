// Stand-in for Fabric Loader's start of a client (its launcher): reads the mod's fabric.mod.json, applies the mixins
// of its mixin configs with the real Mixin library, defines game and mod classes through the Mixin transformer, and
// calls the mod's client entrypoints from standin.game.Game.run, which then reads the game commands from stdin.
package standin.launcher;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {

	/** The loader that defines the game and mod classes; the Mixin service reads class bytes through it. */
	static GameClassLoader loader;

	private Launcher() {}

	public static void main(String[] args) throws Throwable {
		// UTF-8 out, whatever the locale: the mod draws symbols such as ➤ and ✔
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
		run(System.in, System.out);
		// Closing the game ends the process, as the real game does, whatever threads the mods left running
		System.exit(0);
	}

	public static void run(InputStream in, PrintStream out) throws Throwable {
		loader = new GameClassLoader(Launcher.class.getProtectionDomain().getCodeSource().getLocation(),
				Launcher.class.getClassLoader());

		JsonObject mod;
		try (InputStream s = loader.getResourceAsStream("fabric.mod.json")) {
			if (s == null) throw new IllegalStateException("fabric.mod.json not found on the classpath");
			mod = JsonParser.parseReader(new InputStreamReader(s, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		String modId = mod.get("id").getAsString();

		MixinBootstrap.init();
		if (mod.has("mixins")) {
			for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
		}
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

		List<String> entrypoints = new ArrayList<>();
		JsonObject eps = mod.getAsJsonObject("entrypoints");
		if (eps != null && eps.has("client")) {
			for (JsonElement e : eps.getAsJsonArray("client")) entrypoints.add(e.getAsString());
		}
		Runnable initMods = () -> {
			for (String name : entrypoints) {
				try {
					Object entrypoint = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
					entrypoint.getClass().getMethod("onInitializeClient").invoke(entrypoint);
				} catch (InvocationTargetException e) {
					throw new RuntimeException("Entrypoint " + name + " failed", e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException("Entrypoint " + name + " could not be created", e);
				}
			}
		};

		Thread.currentThread().setContextClassLoader(loader);
		Class<?> game = Class.forName("standin.game.Game", true, loader);
		try {
			game.getMethod("run", List.class, Runnable.class, InputStream.class, PrintStream.class)
					.invoke(null, List.of(modId), initMods, in, out);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
