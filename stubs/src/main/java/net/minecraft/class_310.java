// Stand-in for Minecraft's MinecraftClient (class_310): the client singleton with its task queue, screen,
// player, world, connection, session, text renderer, toasts, sounds and textures.
package net.minecraft;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;

public class class_310 {
	public static final int WIDTH = 854, HEIGHT = 480;
	private static class_310 instance;

	public class_437 field_1755;
	public ClientPlayer field_1724;
	public ClientWorld field_1687;
	public final class_327 field_1772 = new class_327();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Session session = new Session(System.getProperty("standin.player", "Tester"));
	private final ToastManager toasts = new ToastManager();
	private final SoundManager sounds = new SoundManager();
	private final TextureManager textures = new TextureManager();
	private class_634 handler;
	private class_642 server;
	private boolean singleplayer;

	public class_310() { instance = this; }

	public static class_310 method_1551() { return instance; }

	public void execute(Runnable task) { tasks.add(task); }

	public void method_63588(Runnable task) { tasks.add(task); }

	/** setScreen: the old screen is left, the new one initialised. The stand-in has no title screen: null leaves none open. */
	public void method_1507(class_437 screen) {
		field_1755 = screen;
		if (screen != null) screen.init(this, WIDTH, HEIGHT);
	}

	public Session method_1548() { return session; }

	public boolean method_1542() { return singleplayer; }

	public class_642 method_1558() { return server; }

	public class_634 method_1562() { return handler; }

	public ToastManager method_1566() { return toasts; }

	public SoundManager method_1483() { return sounds; }

	public TextureManager method_1531() { return textures; }

	/** One client tick: queued tasks, the open screen's tick, then END_CLIENT_TICK. */
	public void tick() {
		for (Runnable r; (r = tasks.poll()) != null; ) r.run();
		if (field_1755 != null) field_1755.method_25393();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	/** Joins a world: a server (info non-null) or singleplayer; a plugin server then announces its channels. */
	public void join(class_642 info, List<class_2960> channels) {
		if (handler != null) method_76795(null, false);
		handler = new class_634();
		server = info;
		singleplayer = info == null;
		field_1687 = new ClientWorld();
		field_1724 = new ClientPlayer(new GameProfile(session.method_1676()));
		method_1507(null);
		PacketSender sender = new PacketSender() {};
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, sender, this);
		if (!channels.isEmpty()) {
			handler.channels.addAll(channels);
			C2SPlayChannelEvents.REGISTER.invoker().onChannelRegister(handler, sender, this, channels);
		}
	}

	/** disconnect: leaves the world (firing DISCONNECT) and shows the given screen. */
	public void method_76795(class_437 screen, boolean transferring) {
		if (handler != null) {
			class_634 old = handler;
			handler = null;
			server = null;
			singleplayer = false;
			field_1687 = null;
			field_1724 = null;
			ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
		}
		method_1507(screen);
	}
}
