// The stand-in game's console (stands in for playing Minecraft): starts the client with the mods, then reads
// commands from standard input and prints what the game shows.
//
// Output lines: "> <command>" echoes each command; "[chat] <plain text>" for what the chat shows;
// "[overlay] ..." for the action bar; "[toast] title | text"; "[browser] ..."; "[server <channel>] <bytes>"
// (non-printable bytes as \xNN); "[server-chat] <text or /command>"; "[tab] <name>" per tab-list entry;
// "[screen <class>]" followed by "y x #AARRGGBB text" per drawn text (position and colour of its first drawn
// glyph), "y x texture <id>" (with " (missing)" when the id is neither registered nor on the classpath) and
// "y x skin <player>"; "[game] ..." for the game's own notes.
// Colour runs: a chat or tab line with coloured or formatted parts is followed by a line
//   "  runs: #RRGGBB"text" #RRGGBB+bold"text" ..."
// listing its parts in order, each with its colour (#------ for none) and formats (+bold, +italic,
// +underline, +strike, +obf).
package standin.game;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.MessageType;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_642;

public final class Game {
	/** The channels a server running the WKG plugin announces. */
	public static final List<class_2960> PLUGIN_CHANNELS = List.of(
			class_2960.method_60655("handshaker", "handshake"), class_2960.method_60655("wkg", "mod"));

	private static PrintStream out = System.out;
	private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
	private static final class_355 PLAYER_LIST = new class_355();
	private static class_310 client;
	private static int mouseX = -1, mouseY = -1;

	private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
		@Override
		public void sendFeedback(class_2561 message) { chat(message); }

		@Override
		public void sendError(class_2561 message) { chat(class_2561.method_43473().method_10852(message).method_54663(0xFF5555)); }

		@Override
		public class_310 getClient() { return client; }
	};

	private Game() {}

	public static void run(List<String> modIds, Runnable initMods, InputStream in, PrintStream output) throws Exception {
		out = output;
		FabricLoader.getInstance().setMods(modIds);
		client = new class_310();
		initMods.run();
		ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null; ) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#")) continue;
			print("> " + line);
			if (line.equals("quit")) break;
			try {
				// The client ticks only after a console command asks for it, unlike Minecraft,
				// whose client ticks about twenty times a second on its own; "tick" advances time
				// explicitly and then returns false, so no extra tick follows.
				if (command(line)) client.tick();
			} catch (Exception e) {
				print("[game] error: " + e);
			}
		}
		if (client.method_1562() != null) client.method_76795(null, false);
	}

	public static synchronized void print(String line) {
		out.println(line);
		out.flush();
	}

	/** Shows a text in the chat, with its colour runs. */
	public static void chat(class_2561 text) { printStyled("[chat] ", text); }

	/** The text as the player reads it (legacy § codes applied). */
	public static String plain(class_2561 text) {
		StringBuilder sb = new StringBuilder();
		text.asOrderedText().accept((i, style, cp) -> { sb.appendCodePoint(cp); return true; });
		return sb.toString();
	}

	public static String escape(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (b >= 0x20 && b < 0x7F && b != '\\') sb.append((char) b);
			else sb.append(String.format("\\x%02X", b & 0xFF));
		}
		return sb.toString();
	}

	private static void printStyled(String prefix, class_2561 text) {
		List<String> runs = new ArrayList<>();
		StringBuilder plain = new StringBuilder(), run = new StringBuilder();
		String[] current = {null};
		boolean[] styled = {false};
		text.asOrderedText().accept((i, style, cp) -> {
			String d = style.describe();
			if (!d.equals(current[0])) {
				if (current[0] != null) runs.add(current[0] + "\"" + run + "\"");
				run.setLength(0);
				current[0] = d;
				styled[0] |= !d.equals("#------");
			}
			run.appendCodePoint(cp);
			plain.appendCodePoint(cp);
			return true;
		});
		if (current[0] != null) runs.add(current[0] + "\"" + run + "\"");
		print(prefix + plain);
		if (styled[0]) print("  runs: " + String.join(" ", runs));
	}

	private static byte[] unescape(String data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < data.length(); ) {
			if (data.startsWith("\\x", i) && i + 4 <= data.length()) {
				bytes.write(Integer.parseInt(data.substring(i + 2, i + 4), 16));
				i += 4;
			} else {
				int cp = data.codePointAt(i);
				bytes.writeBytes(Character.toString(cp).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp);
			}
		}
		return bytes.toByteArray();
	}

	/** Runs one console command; true when a tick should follow. */
	private static boolean command(String line) throws Exception {
		if (line.startsWith("/")) {
			clientCommand(line.substring(1));
			return true;
		}
		String[] p = line.split(" ", 2);
		String rest = p.length > 1 ? p[1].strip() : "";
		String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		class_437 screen = client.field_1755;
		class_634 handler = client.method_1562();
		switch (p[0]) {
			case "say" -> {
				if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(rest)) toServer(rest);
			}
			case "key" -> {
				int code = switch (rest.toLowerCase()) {
					case "esc", "escape" -> class_11908.ESCAPE;
					case "enter" -> 257;
					case "backspace" -> class_11908.BACKSPACE;
					default -> Character.toUpperCase(rest.charAt(0));
				};
				if (screen != null) screen.method_25404(new class_11908(code));
				else class_304.press(code);
			}
			case "esc" -> {
				if (screen != null) screen.method_25404(new class_11908(class_11908.ESCAPE));
			}
			case "connect", "connect-plain" -> {
				String address = args[0];
				String name = p[0].equals("connect") && args.length > 1 ? rest.substring(rest.indexOf(' ') + 1).strip() : address;
				client.join(new class_642(name, address, class_642.class_8678.field_45611),
						p[0].equals("connect") ? PLUGIN_CHANNELS : List.of());
			}
			case "singleplayer" -> client.join(null, List.of());
			case "disconnect" -> client.method_76795(null, false);
			case "recv" -> {
				if (handler == null) {
					print("[game] not connected");
				} else {
					String[] c = args[0].split(":", 2);
					String data = rest.length() > args[0].length() ? rest.substring(args[0].length() + 1) : "";
					ClientPlayNetworking.receive(class_2960.method_60655(c[0], c[1]), unescape(data));
				}
			}
			case "players" -> {
				if (handler == null) {
					print("[game] not connected");
				} else {
					handler.players.clear();
					for (String n : args) handler.players.put(n, new class_640(n));
				}
			}
			case "tablist" -> {
				if (handler != null) for (class_640 e : handler.method_2880()) printStyled("[tab] ", PLAYER_LIST.method_1918(e));
			}
			case "chatmsg" -> {
				String sender = args[0], text = rest.substring(sender.length()).strip();
				class_2561 msg = class_2561.method_43470("<").method_10852(class_2561.method_43470(sender)).append("> " + text);
				GameProfile profile = new GameProfile(sender);
				if (ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(msg, null, profile,
						new MessageType.Parameters(), Instant.now())) {
					chat(msg);
				}
			}
			case "gamemsg" -> {
				class_2561 msg = class_2561.method_43470(rest);
				// Only MODIFY_GAME runs here; Fabric also asks ALLOW_GAME before it and fires GAME
				// after it, so a mod's listeners on those two events are not called for "gamemsg".
				chat(ClientReceiveMessageEvents.MODIFY_GAME.invoker().modifyReceivedGameMessage(msg, false));
			}
			case "screen" -> printScreen();
			case "chatscreen" -> {
				client.method_1507(new class_408(rest));
				printScreen();
			}
			case "click" -> {
				class_332 frame = render();
				if (frame == null) break;
				int x, y;
				if (args.length == 2 && args[0].matches("-?\\d+") && args[1].matches("-?\\d+")) {
					x = Integer.parseInt(args[0]);
					y = Integer.parseInt(args[1]);
				} else {
					class_332.Draw hit = frame.draws.stream().filter(d -> d.kind().equals("text") && d.text().toString().contains(rest))
							.min((a, b) -> a.y() != b.y() ? Float.compare(a.y(), b.y()) : Float.compare(a.x(), b.x())).orElse(null);
					if (hit == null) {
						print("[game] no text \"" + rest + "\" on the screen");
						break;
					}
					x = (int) hit.x() + client.field_1772.method_1727(hit.text().toString()) / 2;
					y = (int) hit.y() + 4;
				}
				mouseX = x;
				mouseY = y;
				render();
				client.field_1755.method_25402(new class_11909(x, y, 0), false);
			}
			case "type" -> {
				if (screen != null && p.length > 1) p[1].codePoints().forEach(screen::charTyped);
			}
			case "scroll" -> {
				mouseX = Integer.parseInt(args[0]);
				mouseY = Integer.parseInt(args[1]);
				if (render() != null) client.field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(args[2]));
			}
			case "tick" -> {
				int n = args.length > 0 ? Integer.parseInt(args[0]) : 1;
				for (int i = 0; i < n; i++) client.tick();
				return false;
			}
			case "wait" -> Thread.sleep(Long.parseLong(args[0]));
			default -> print("[game] unknown command: " + p[0]);
		}
		return true;
	}

	/** A typed command: client commands run here; others (unknown to the client) go to the server. */
	private static void clientCommand(String command) {
		try {
			DISPATCHER.execute(command, SOURCE);
			return;
		} catch (CommandSyntaxException e) {
			if (!e.getRawMessage().getString().equals(CommandDispatcher.UNKNOWN_COMMAND)) {
				SOURCE.sendError(class_2561.method_43470(e.getMessage()));
				return;
			}
		} catch (RuntimeException e) {
			SOURCE.sendError(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
			e.printStackTrace();
			return;
		}
		if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) toServer("/" + command);
	}

	/**
	 * Nothing is sent over a connection: a chat line or command that the real client would send to
	 * the server is only printed, or reported as not connected when there is no play handler.
	 */
	private static void toServer(String text) {
		if (client.method_1562() == null) print("[game] not connected: " + text);
		else print("[server-chat] " + text);
	}

	private static class_332 render() {
		if (client.field_1755 == null) return null;
		class_332 frame = new class_332();
		client.field_1755.method_25394(frame, mouseX, mouseY, 0.0F);
		return frame;
	}

	private static void printScreen() {
		class_332 frame = render();
		if (frame == null) {
			print("[screen none]");
			return;
		}
		print("[screen " + client.field_1755.getClass().getSimpleName() + "]");
		for (String l : frame.lines()) print(l);
	}
}
