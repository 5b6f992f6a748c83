/*
 * Client entry point that loads settings, starts the account, presence, friends, cosmetics and
 * chat managers, and registers a hotkey, a tick handler, four payload types, two receivers,
 * connection handlers, a command filter and the client commands. The handshake uses the
 * handshaker:handshake channel and the project and feature data use wkg:mod, each with one payload
 * type per direction. Static fields hold the per-server state: handshake status, project ids,
 * disabled commands, chat channels and AFK tracking. The wkg:mod receiver writes these fields,
 * commands and other classes read them through the getters, and the join and disconnect handlers
 * reset them. On join the handshake and feature packets are sent once per connection, and later
 * server replies update the project, the cosmetics and the presence.
 */
package net.prisato.wkgmod;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.C2SPlayChannelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;
import net.prisato.wkgmod.chat.WkgChatManager;
import net.prisato.wkgmod.cosmetics.ChatNameTagTransformer;
import net.prisato.wkgmod.cosmetics.WkgCosmeticsManager;
import net.prisato.wkgmod.events.WkgEventsManager;
import net.prisato.wkgmod.friends.WkgFriendsManager;
import net.prisato.wkgmod.gui.WkgAccountScreen;
import net.prisato.wkgmod.gui.WkgChatScreen;
import net.prisato.wkgmod.gui.WkgEffectsScreen;
import net.prisato.wkgmod.gui.WkgFriendsScreen;
import net.prisato.wkgmod.gui.WkgHubScreen;
import net.prisato.wkgmod.gui.WkgStoreScreen;
import net.prisato.wkgmod.net.WkgApi;
import net.prisato.wkgmod.presence.WkgPresenceManager;
import net.prisato.wkgmod.projects.WkgProjectsManager;
import net.prisato.wkgmod.shop.WkgShopManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WKG Mod – Fabric Client Mod.
 *
 * <h3>Kanal / Protokoll: {@code handshaker:handshake}</h3>
 * <h3>Features:</h3>
 * <ul>
 *   <li>Handshake mit dem Server (Status per /handshake)</li>
 *   <li>OAuth-Client-Login (Browser-basierte Anmeldung)</li>
 *   <li>Presence Sync (Multiplayer, Singleplayer, Projekte)</li>
 *   <li>WKG Hub Screen (In-Game GUI)</li>
 *   <li>Keybinding [K] – öffnet den WKG Hub</li>
 * </ul>
 */
public class WkgMod implements ClientModInitializer {

	/**
	 * Used as the logger name, as the namespace of the keybinding category and as the first entry
	 * of the mod list. collectInstalledMods skips it in the loop so it appears only once.
	 */
	public static final String MOD_ID = "wkg-mod";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	// ==================== Handshake-Status ====================

	public enum HandshakeState {
		/**
		 * Initial value, and the value restored on disconnect. The /handshake status command
		 * reports it through its default branch.
		 */
		NOT_SENT,
		/**
		 * Set by sendHandshake just before the packets go out, and kept until a reply with byte 2,
		 * byte 3, "OK" or "DISABLED" arrives.
		 */
		WAITING,
		/**
		 * Set when the handshake reply starts with byte 2 or its text contains "OK".
		 */
		VERIFIED,
		/**
		 * Set when the handshake reply starts with byte 3 or its text contains "DISABLED". This is
		 * tested before the "OK" case, so a reply containing both words ends here.
		 */
		DISABLED_ON_SERVER
	}

	/**
	 * Written by the receivers, sendHandshake and the disconnect handler. The /handshake status
	 * command is its only reader.
	 */
	private static HandshakeState handshakeState = HandshakeState.NOT_SENT;
	/**
	 * Mod string from the last sendHandshake. answerHandshakeChallenge signs this same text, so
	 * the answer matches what the server already received. If a challenge arrives before any
	 * handshake, the string is built on demand.
	 */
	private static String lastHandshakeMods = null;
	
	// Option um Join-Logging zu aktivieren/deaktivieren
	private static boolean logOnJoinEnabled = false;
	
	// Server Projekt Informationen
	private static String currentProjectId = null;
	/**
	 * Document id from the project_doc token. getCurrentProjectWebId prefers it over
	 * currentProjectId.
	 */
	private static String currentProjectDocId = null;
	/**
	 * Stored exactly as received. An empty value stays an empty string, unlike the id fields,
	 * which become null.
	 */
	private static String currentProjectName = null;
	/**
	 * Set from the joined token. executeProjectJoin also sets it after a successful join whose
	 * target equals the current id or the current document id.
	 */
	private static boolean currentProjectJoined = false;
	/**
	 * Holds normalized names only, so "/Minecraft:TP" and "tp" are the same entry. The set is
	 * cleared and refilled on each disabled_cmds token and emptied by resetServerState.
	 */
	private static final Set<String> disabledCommands = Collections.synchronizedSet(new HashSet<>());

	// Chat channel sync – populated by server via wkg:mod ACK
	private static volatile Map<String, String> serverChannels = Map.of();
	/**
	 * Null when the server sends an empty active_channel, and after resetServerState.
	 */
	private static volatile String activeServerChannel = null;

	/**
	 * Returns the current unmodifiable snapshot. The map is replaced as a whole and never changed
	 * in place, and its order follows the server's list.
	 */
	public static Map<String, String> getServerChannels() { return serverChannels; }
	public static String getActiveServerChannel() { return activeServerChannel; }

	// ==================== AFK Tracking ====================
	private static long lastActivityTime = System.currentTimeMillis();
	/**
	 * Position and rotation from the previous once-per-second sample. They change only when
	 * activity is detected and are compared exactly.
	 */
	private static double lastPlayerX = 0;
	private static double lastPlayerY = 0;
	private static double lastPlayerZ = 0;
	private static float lastPlayerYaw = 0;
	private static float lastPlayerPitch = 0;
	/**
	 * Switches only on transitions, and each switch pushes presence once, so the once-per-second
	 * check does not resend presence.
	 */
	private static boolean isAfk = false;
	/**
	 * Counts calls from the tick handler so that only every 20th call samples the player.
	 */
	private static int afkTickCounter = 0;

	/**
	 * Read by the join and ack handlers to choose "afk" or "online" for presence updates.
	 */
	public static boolean isPlayerAfk() { return isAfk; }

	/**
	 * Runs from END_CLIENT_TICK on every tick and samples once every 20 ticks. Moving, turning or
	 * having field_1755 set refreshes lastActivityTime. For example, with the last activity at
	 * t=0, the sample at t=300 001 ms with no change marks AFK and sends "afk" presence. The next
	 * movement sends "online".
	 */
	private static void checkAfkStatus(class_310 client) {
		// Without a player the timer keeps restarting, so time spent without one never counts
		// toward AFK.
		if (client == null || client.field_1724 == null) {
			isAfk = false;
			lastActivityTime = System.currentTimeMillis();
			return;
		}

		// The counter only advances while field_1724 exists, so the first sample after a player
		// appears comes 20 ticks later.
		afkTickCounter++;
		if (afkTickCounter < 20) return; // Check every 1 second
		afkTickCounter = 0;

		double x = client.field_1724.method_23317();
		double y = client.field_1724.method_23318();
		double z = client.field_1724.method_23321();
		float yaw = client.field_1724.method_36454();
		float pitch = client.field_1724.method_36455();

		// Any change, even a tiny one in yaw alone, counts as movement because the values are
		// compared with != and no tolerance.
		boolean moved = x != lastPlayerX || y != lastPlayerY || z != lastPlayerZ ||
		                yaw != lastPlayerYaw || pitch != lastPlayerPitch;

		// A non-null field_1755 counts as activity by itself, so standing still with a screen open
		// never leads to AFK.
		boolean inScreen = client.field_1755 != null;

		if (moved || inScreen) {
			lastPlayerX = x;
			lastPlayerY = y;
			lastPlayerZ = z;
			lastPlayerYaw = yaw;
			lastPlayerPitch = pitch;
			lastActivityTime = System.currentTimeMillis();

			// Presence is only pushed on the AFK-to-active transition, not on every active sample.
			if (isAfk) {
				isAfk = false;
				LOGGER.info("[WKG-Mod] Spieler ist wieder aktiv (online).");
				// Presence sofort synchronisieren
				WkgPresenceManager.updateActivity(WkgPresenceManager.getCurrentActivity(), "online");
			}
		} else {
			// Check if 5 minutes (300,000 ms) have elapsed
			if (!isAfk && (System.currentTimeMillis() - lastActivityTime > 300000L)) {
				isAfk = true;
				LOGGER.info("[WKG-Mod] Spieler ist seit 5 Minuten inaktiv (afk).");
				// Presence sofort synchronisieren
				WkgPresenceManager.updateActivity(WkgPresenceManager.getCurrentActivity(), "afk");
			}
		}
	}

	public static String getCurrentProjectId() {
		return currentProjectId;
	}

	public static String getCurrentProjectDocId() {
		return currentProjectDocId;
	}

	/** Returns project_doc if available, otherwise project_id (for web API use). */
	public static String getCurrentProjectWebId() {
		// For example, project=abc with no project_doc gives "abc", and project_doc=d1 gives "d1"
		// whatever the project id is.
		return currentProjectDocId != null ? currentProjectDocId : currentProjectId;
	}

	public static String getCurrentProjectName() {
		return currentProjectName;
	}

	public static boolean isCurrentProjectJoined() {
		return currentProjectJoined;
	}

	public static boolean isCommandDisabled(String cmd) {
		// Null is never disabled. Any other input is normalized the same way as the stored entries
		// before the lookup.
		if (cmd == null) return false;
		return disabledCommands.contains(normalizeCommand(cmd));
	}

	/**
	 * Trims, lower-cases, removes one leading slash and keeps only the text after the first colon.
	 * For example, " /Minecraft:TP" becomes "/minecraft:tp", then "minecraft:tp", then "tp".
	 */
	private static String normalizeCommand(String cmd) {
		String normalized = cmd.trim().toLowerCase();
		if (normalized.startsWith("/")) normalized = normalized.substring(1);
		if (normalized.contains(":")) normalized = normalized.substring(normalized.indexOf(':') + 1);
		return normalized;
	}

	public static Set<String> getDisabledCommands() {
		// Read-only view backed by the live set, so later disabled_cmds updates show through it.
		return Collections.unmodifiableSet(disabledCommands);
	}

	/**
	 * Relative path, resolved against the process working directory. Both loadConfig and
	 * saveConfig use it.
	 */
	private static final Path CONFIG_PATH = Paths.get("config", "wkg-mod.properties");

	// Keybinding [K]
	public static final class_304.class_11900 WKG_CATEGORY = class_304.class_11900.method_74698(
			class_2960.method_60655(MOD_ID, "title")
	);
	/**
	 * Assigned in onInitializeClient before the tick handler that reads it is registered.
	 */
	public static class_304 accountKeyBinding;

	// ==================== Init ====================

	@Override
	public void onInitializeClient() {
		// Only the log text depends on this check. Initialization continues the same way in both
		// branches.
		if (FabricLoader.getInstance().isModLoaded("wkg-mod-lightweight")) {
			LOGGER.info("[WKG-Mod] Vollversion aktiv. Lightweight-Mod in dieser Instanz erkannt — Vollversion übernimmt alle Aufgaben.");
		} else {
			LOGGER.info("[WKG-Mod] Initialisiere Handshake-, OAuth-, Presence- und Feature-Module...");
		}

		// Lade gespeicherte Konfiguration aus der Config-Datei
		loadConfig();
		// Logged after loadConfig, so the URLs shown already include any overrides from the config
		// file.
		if (WkgApi.isLocalTestBuild()) {
			LOGGER.warn("[WKG-Mod] LOKALE TEST-VERSION – Website: {} | Live-API: {}",
					WkgApi.getWebsiteBaseUrl(), WkgPresenceManager.getLiveApiBaseUrl());
		}

		// Lade Account Manager State
		WkgAccountManager.loadAccount();

		// Initialisiere Präsenz, Freunde, Kosmetik und Chat
		WkgPresenceManager.init();
		// Started after loadConfig and WkgAccountManager.loadAccount, so these managers see the
		// stored settings and the stored account.
		WkgFriendsManager.init();
		WkgCosmeticsManager.loadCosmetics();
		WkgChatManager.init();
		ChatNameTagTransformer.register();

		// Registriere [K]-Keybinding (75 = Taste K)
		accountKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.wkg-mod.account",
				75,
				WKG_CATEGORY
		));

		// Tick-Handler für [K]-Input
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Runs once for each true result of method_1436. When field_1755 is set, that pass
			// opens nothing.
			while (accountKeyBinding.method_1436()) {
				// Kein GUI öffnen, wenn gerade ein Screen aktiv ist
				if (client.field_1755 == null) {
					client.method_1507(WkgHubScreen.open(null));
				}
			}

			// Called on every tick. checkAfkStatus limits itself to one sample per second.
			checkAfkStatus(client);
		});

		// Registriere Payload-Typen für Fabric Networking API
		PayloadTypeRegistry.playC2S().register(HandshakePayload.TYPE, HandshakePayload.CODEC);
		// Each direction has its own payload type on the same identifier: HandshakePayload for
		// sending and HandshakeAckPayload for receiving. The wkg:mod pair below follows the same
		// pattern.
		PayloadTypeRegistry.playS2C().register(HandshakeAckPayload.TYPE, HandshakeAckPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ModFeaturePayload.TYPE, ModFeaturePayload.CODEC);
		PayloadTypeRegistry.playS2C().register(ModFeatureAckPayload.TYPE, ModFeatureAckPayload.CODEC);

		// ── Server → Client: Handshake-ACK / Challenge ──────────────────────
		ClientPlayNetworking.registerGlobalReceiver(HandshakeAckPayload.TYPE, (payload, context) -> {
			byte[] data = payload.rawData();
			// A null or empty payload gives byte 0 and empty text, matches no branch and leaves
			// handshakeState unchanged.
			byte firstByte = (data != null && data.length > 0) ? data[0] : 0;
			String strContent = (data != null && data.length > 0) ? new String(data, StandardCharsets.UTF_8) : "";

			LOGGER.debug("[WKG-Mod] Handshake-Paket empfangen (0x{})", Integer.toHexString(firstByte & 0xFF));

			// Byte 4 marks a challenge and is tested first, so challenge bytes that happen to
			// spell "OK" or "DISABLED" are never taken as a status.
			if (firstByte == 4) {
				answerHandshakeChallenge(context.client(), data);
			} else if (firstByte == 3 || strContent.contains("DISABLED")) {
				handshakeState = HandshakeState.DISABLED_ON_SERVER;
				LOGGER.info("[WKG-Mod] Handshake-System ist auf diesem Server inaktiv/deaktiviert.");

				if (logOnJoinEnabled) {
					// The chat message is posted through execute, and the player is checked again
					// inside the task in case it is gone by then.
					context.client().execute(() -> {
						if (context.client().field_1724 != null) {
							context.client().field_1724.method_7353(
									class_2561.method_43470("§8[§bWKG-Handshake§8] §eDas WKG-Plugin ist installiert, aber das Handshake-System ist auf diesem Server deaktiviert."),
									false
							);
						}
					});
				}
			} else if (firstByte == 2 || strContent.contains("OK")) {
				// Marks the handshake verified for /handshake status. The chat notice depends on
				// the log_on_join setting.
				handshakeState = HandshakeState.VERIFIED;
				LOGGER.info("[WKG-Mod] Handshake-Bestätigung (ACK) vom Server empfangen.");

				if (logOnJoinEnabled) {
					context.client().execute(() -> {
						if (context.client().field_1724 != null) {
							context.client().field_1724.method_7353(
									class_2561.method_43470("§8[§bWKG-Handshake§8] §aHandshake erfolgreich vom Server verifiziert & bestätigt!"),
									false
							);
						}
					});
				}
			}
		});

		// ── Server → Client: mod-Feature-ACK ────────────────────────────────
		ClientPlayNetworking.registerGlobalReceiver(ModFeatureAckPayload.TYPE, (payload, context) -> {
			byte[] data = payload.rawData();
			if (data != null && data.length > 0) {
				String str;
				// A leading byte 2 is treated as a header and removed. For example, {2,'O','K'}
				// gives "OK". Any other first byte is decoded as part of the text.
				if (data[0] == 2 && data.length > 1) {
					str = new String(data, 1, data.length - 1, StandardCharsets.UTF_8);
				} else {
					str = new String(data, StandardCharsets.UTF_8);
				}

				LOGGER.debug("[WKG-Mod] Mod-Feature ACK (wkg:mod) empfangen: {}", str);

				// Tokens are applied in order, so a repeated key keeps its last value. For
				// example, "OK;project=abc;name=Spawn;joined=true" skips OK and sets the id to
				// abc, the name to Spawn and joined to true.
				String[] tokens = str.split(";");
				for (String token : tokens) {
					String cleanToken = token.trim();
					if (cleanToken.isEmpty() || cleanToken.equalsIgnoreCase("OK")) continue;

					// The limit of 2 lets values contain '=' characters. Tokens without '=' are
					// ignored. Keys are lower-cased, while values keep their case and are only
					// trimmed.
					String[] kv = cleanToken.split("=", 2);
					if (kv.length == 2) {
						String key = kv[0].trim().toLowerCase();
						String val = kv[1].trim();

						if ("project".equals(key)) {
							// An empty value means no project and clears the id, as for project_doc.
							currentProjectId = val.isEmpty() ? null : val;
						} else if ("project_doc".equals(key)) {
							// WkgEventsManager receives the new document id on every project_doc
							// token, and null when the value is empty.
							currentProjectDocId = val.isEmpty() ? null : val;
							WkgEventsManager.onProjectServer(currentProjectDocId);
						} else if ("name".equals(key)) {
							currentProjectName = val;
						} else if ("joined".equals(key)) {
							// Boolean.parseBoolean gives true only for "true" in any letter case.
							// Every other value, including an empty one, gives false.
							currentProjectJoined = Boolean.parseBoolean(val);
						} else if ("nametag".equals(key)) {
							// Applies the tag to the local name from field_1724 and is skipped
							// when field_1724 is null. An empty value clears the tag.
							String localName = context.client().field_1724 != null ? context.client().field_1724.method_5477().getString() : null;
							if (localName != null) {
								WkgCosmeticsManager.setPlayerNameTag(localName, val.isEmpty() ? null : val);
							}
						} else if ("player_cosmetics".equals(key)) {
							// Format: PlayerName:NameTagName
							String[] pkv = val.split(":", 2);
							// For example, "Alex:Gold" sets Gold for Alex, while "Alex" or "Alex:
							// " clears Alex's tag because the tag part is missing or blank.
							if (pkv.length >= 1) {
								String targetPlayer = pkv[0].trim();
								String targetNt = (pkv.length > 1 && !pkv[1].isBlank()) ? pkv[1].trim() : null;
								WkgCosmeticsManager.setPlayerNameTag(targetPlayer, targetNt);
								LOGGER.debug("[WKG-Mod] Live NameTag Update für {}: {}", targetPlayer, targetNt);
							}
						} else if ("all_cosmetics".equals(key)) {
							// Format: PlayerName1:NameTag1,PlayerName2:NameTag2,...
							if (!val.isEmpty()) {
								// For example, "A:x,B:" gives A the tag x and clears B. Players
								// who are not listed keep their tags, and an empty value changes
								// nothing.
								String[] entries = val.split(",");
								for (String entry : entries) {
									String[] pkv = entry.trim().split(":", 2);
									if (pkv.length >= 1) {
										String targetPlayer = pkv[0].trim();
										String targetNt = (pkv.length > 1 && !pkv[1].isBlank()) ? pkv[1].trim() : null;
										WkgCosmeticsManager.setPlayerNameTag(targetPlayer, targetNt);
									}
								}
							}
						} else if ("channels".equals(key)) {
							// Format: channel_id:Label,channel_id2:Label2,...
							Map<String, String> map = new LinkedHashMap<>();
							// Builds a new map each time. For example, "global:Global,team" gives
							// {global=Global, team=team}, because a missing label falls back to
							// the id and entries with a blank id are dropped. An empty value
							// yields an empty map.
							for (String entry : val.split(",")) {
								String[] kv2 = entry.split(":", 2);
								if (!kv2[0].isBlank()) {
									map.put(kv2[0].trim(), kv2.length > 1 && !kv2[1].isBlank() ? kv2[1].trim() : kv2[0].trim());
								}
							}
							serverChannels = Collections.unmodifiableMap(map);
						} else if ("active_channel".equals(key)) {
							activeServerChannel = val.isEmpty() ? null : val;
						} else if ("open_effects".equals(key)) {
							// The server can open the effects screen directly. An empty value
							// passes null.
							WkgEffectsScreen.open(val.isEmpty() ? null : val);
						} else if ("disabled_cmds".equals(key)) {
							// Replaces the whole set rather than merging. For example,
							// "/Tp,minecraft:give" leaves {tp, give}, and an empty value removes
							// every restriction.
							disabledCommands.clear();
							if (!val.isEmpty()) {
								for (String c : val.split(",")) {
									if (!c.isBlank()) {
										disabledCommands.add(normalizeCommand(c));
									}
								}
							}
							LOGGER.info("[WKG-Mod] Deaktivierte Server-Befehle aktualisiert: {}", disabledCommands);
						}
					}
				}

				// Runs after every ack while a project id is known, including one kept from an
				// earlier ack, so each ack notifies WkgChatManager again and resends project
				// presence. The presence text uses the name, or the id when no name is known.
				if (currentProjectId != null && !currentProjectId.isBlank()) {
					WkgChatManager.onProjectServer();
					LOGGER.info("[WKG-Mod] Server-Projekt erkannt: ID={}, Name={}, Joined={}", currentProjectId, currentProjectName, currentProjectJoined);

					// Sofort die Presence mit Projekt-Details aktualisieren
					WkgPresenceManager.updatePresenceImmediate(
							"project",
							currentProjectId,
							"spielt " + (currentProjectName != null ? currentProjectName : currentProjectId),
							isAfk ? "afk" : "online"
					);
				}
			}
		});

		// ── C2S: Client sendet Handshake + Feature-Paket beim Verbinden ──────
		C2SPlayChannelEvents.REGISTER.register((handler, sender, client, channels) -> {
			// Runs when the server announces its channels, and only if it lists
			// handshaker:handshake. The send goes through client.execute, and the check inside
			// sendHandshake stops a second send for a handler the JOIN path already used.
			if (channels.contains(HandshakePayload.TYPE.comp_2242())) {
				client.execute(() -> sendHandshake(client, handler));
			}
		});

		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			try {
				// Clears the project data of the previous server before anything is sent for this
				// one.
				resetServerState();
				// sendHandshake ignores a repeat for the same handler, so this path and the
				// REGISTER path send the handshake only once per connection.
				if (ClientPlayNetworking.canSend(HandshakePayload.TYPE)) {
					sendHandshake(client, handler);
				}

				boolean isSp = client.method_1542();
				class_642 entry = client.method_1558();

				// The server address is shared only outside singleplayer, with a non-null entry on
				// which method_2994 and method_52811 both return false. In every other case null
				// is set.
				WkgPresenceManager.setCurrentServer(!isSp && entry != null && !entry.method_2994() && !entry.method_52811() ? entry.field_3761 : null);

				if (isSp) {
					WkgPresenceManager.updatePresenceImmediate(
							"singleplayer",
							"singleplayer",
							"spielt Singleplayer",
							isAfk ? "afk" : "online"
					);
				} else {
					// Multiplayer
					String serverAddress = client.method_1558() != null ? client.method_1558().field_3761 : "Server";
					// The address falls back to "Server" when method_1558 is null, and the name
					// falls back to the address.
					String serverName = client.method_1558() != null ? client.method_1558().field_3752 : serverAddress;

					// Ort-ID bestimmen (Projekt-ID oder Server-Adresse)
					String locId = (currentProjectId != null && !currentProjectId.isBlank()) ? currentProjectId : serverAddress;
					String locType = (currentProjectId != null && !currentProjectId.isBlank()) ? "project" : "server";

					// Abgleich mit Adresse und Name des eigenen Servers
					String lowerAddr = serverAddress.toLowerCase();
					String lowerName = serverName.toLowerCase();

					String act;
					if (currentProjectName != null && !currentProjectName.isBlank()) {
						act = "spielt " + currentProjectName;
					} else if (lowerAddr.contains("play.example") || lowerName.contains("example network")) {
						act = "auf Example Network Server";
					} else {
						act = "auf " + serverName + " Server";
					}

					WkgPresenceManager.updatePresenceImmediate(
							locType,
							locId,
							act,
							isAfk ? "afk" : "online"
					);
				}
			} catch (Exception e) {
				// Any exception from the handshake or the presence update is only logged, so it
				// does not break the join.
				LOGGER.error("[WKG-Mod] Fehler beim Senden des Handshake/Feature-Pakets", e);
			}
		});

		// Beim Trennen Status zurücksetzen
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			handshakeState = HandshakeState.NOT_SENT;
			// Clearing the stored handler lets the next connection send its handshake even if it
			// would compare equal to the old one.
			handshakeConnection = null;
			resetServerState();
			WkgPresenceManager.setCurrentServer(null);

			// Präsenz aktualisieren (nun im Hauptmenü)
			isAfk = false;
			lastActivityTime = System.currentTimeMillis();
			WkgPresenceManager.updatePresenceImmediate("main_menu", null, "im Hauptmenü", "online");
		});

		// Vom Server gesperrte Befehle (disabled_cmds) nicht senden
		ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
			// Only the first word is checked. For example, "minecraft:give Steve x" is tested as
			// "minecraft:give", which normalizes to "give". Returning false stops the command from
			// being sent, and a chat notice explains why.
			if (!isCommandDisabled(command.split(" ", 2)[0])) return true;
			class_310 client = class_310.method_1551();
			if (client.field_1724 != null) {
				client.field_1724.method_7353(class_2561.method_43470("§8[§bWKG-Mod§8] §cDieser Befehl ist auf diesem Server deaktiviert."), false);
			}
			return false;
		});

		// ── Client-Befehle ───────────────────────────────────────────────────
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {

			// /wkgeffekte und /animationen – local client-only GUI commands
			for (String alias : new String[]{"wkgeffekte", "animationen"}) {
				// Both aliases get the same node and open the effects screen with no preselection.
				dispatcher.register(
					ClientCommandManager.literal(alias)
						.executes(context -> {
							WkgEffectsScreen.open(null);
							return 1;
						})
				);
			}

			// /handshake – Namensraum für den Handshake-Status
			dispatcher.register(
					ClientCommandManager.literal("handshake")
							// /handshake status
							.then(ClientCommandManager.literal("status")
									.executes(context -> {
										// NOT_SENT falls into the default branch together with any
										// future state.
										switch (handshakeState) {
											case WAITING -> context.getSource().sendFeedback(
													class_2561.method_43470("§8[§bWKG-Handshake§8] §eStatus: Handshake gesendet, aber VOM SERVER NICHT BESTÄTIGT (Plugin nicht vorhanden/inaktiv).")
											);
											case VERIFIED -> context.getSource().sendFeedback(
													class_2561.method_43470("§8[§bWKG-Handshake§8] §aStatus: Handshake von dieser Welt/Server BESTÄTIGT & AKTIV.")
											);
											case DISABLED_ON_SERVER -> context.getSource().sendFeedback(
													class_2561.method_43470("§8[§bWKG-Handshake§8] §eStatus: Das WKG-Plugin ist auf diesem Server installiert, aber das Handshake-System ist vom Administrator DEAKTIVIERT.")
											);
											default -> context.getSource().sendFeedback(
													class_2561.method_43470("§8[§bWKG-Handshake§8] §cStatus: Kein Handshake gesendet / Nicht verbunden.")
											);
										}
										return 1;
									})
							)
							// /handshake log [true/false]
							.then(ClientCommandManager.literal("log")
									.then(ClientCommandManager.argument("enabled", BoolArgumentType.bool())
											.executes(context -> {
												boolean enabled = BoolArgumentType.getBool(context, "enabled");
												// The new value is written to the config file
												// immediately, so it survives a restart.
												logOnJoinEnabled = enabled;
												saveConfig();
												context.getSource().sendFeedback(
														class_2561.method_43470("§8[§bWKG-Handshake§8] §7Join-Log-Benachrichtigung ist jetzt " + 
														(enabled ? "§aAKTIVIERT" : "§cDEAKTIVIERT"))
												);
												return 1;
											})
									)
									.executes(context -> {
										// /handshake log (shows current status)
										context.getSource().sendFeedback(
												class_2561.method_43470("§8[§bWKG-Handshake§8] §7Join-Log-Benachrichtigung ist aktuell: " + 
												(logOnJoinEnabled ? "§aAKTIVIERT" : "§cDEAKTIVIERT") + " §8(Nutzung: /handshake log true/false)")
										);
										return 1;
									})
							)
			);

			// /wkg-account Befehls-Namensraum
			LiteralArgumentBuilder<FabricClientCommandSource> accountCommandNode = ClientCommandManager.literal("wkg-account")
					.executes(context -> {
						// /wkg-account (ohne Argument) – öffnet den Account-Screen
						context.getSource().getClient().execute(() -> context.getSource().getClient().method_1507(new WkgAccountScreen(null)));
						return 1;
					})
					.then(ClientCommandManager.literal("login")
							.executes(context -> {
								startOAuthFlow(context.getSource());
								return 1;
							})
					)
					.then(ClientCommandManager.literal("logout")
							.executes(context -> {
								// The other managers are reset only when a logout actually
								// happened. The /wkg logout command repeats these same steps in
								// the same order.
								if (WkgAccountManager.logout()) {
									WkgFriendsManager.reset();
									WkgShopManager.reset();
                                    WkgProjectsManager.reset();
									WkgChatManager.reset();
									context.getSource().sendFeedback(
											class_2561.method_43470("§8[§bWKG-Account§8] §aErfolgreich abgemeldet.")
									);
								} else {
									context.getSource().sendFeedback(
											class_2561.method_43470("§8[§bWKG-Account§8] §cKein aktiver Account zum Abmelden gefunden.")
									);
								}
								return 1;
							})
					)
					.then(ClientCommandManager.literal("info")
							.executes(context -> {
								showAccountStatus(context.getSource());
								return 1;
							})
					);

			dispatcher.register(accountCommandNode);

			// /wkg Befehls-Namensraum
			dispatcher.register(
					ClientCommandManager.literal("wkg")
							.executes(context -> {
								// /wkg – öffnet den WKG Hub GUI
								context.getSource().getClient().execute(() -> context.getSource().getClient().method_1507(WkgHubScreen.open(null)));
								return 1;
							})
							.then(ClientCommandManager.literal("chat")
									.executes(context -> {
										// The screen is set through execute, so the command
										// callback only queues the screen change.
										context.getSource().getClient().execute(() -> context.getSource().getClient().method_1507(new WkgChatScreen(null)));
										return 1;
									})
									.then(ClientCommandManager.literal("leave")
											.executes(context -> {
												WkgChatManager.leave();
												return 1;
											})
									)
							)
							.then(ClientCommandManager.literal("friends")
									.executes(context -> {
										// "friends" and "freunde" call the same helper, which
										// checks the login first.
										openFriends(context.getSource());
										return 1;
									})
							)
							.then(ClientCommandManager.literal("freunde")
									.executes(context -> {
										openFriends(context.getSource());
										return 1;
									})
							)
							.then(ClientCommandManager.literal("store")
									.executes(context -> {
										// "store" and "shop" call the same helper, which checks
										// the login first.
										openStore(context.getSource());
										return 1;
									})
							)
							.then(ClientCommandManager.literal("shop")
									.executes(context -> {
										openStore(context.getSource());
										return 1;
									})
							)
							.then(ClientCommandManager.literal("gui")
									.executes(context -> {
										// "/wkg gui" and "/wkg account" both open the account
										// screen, the same screen as a bare "/wkg-account".
										context.getSource().getClient().execute(() -> context.getSource().getClient().method_1507(new WkgAccountScreen(null)));
										return 1;
									})
							)
							.then(ClientCommandManager.literal("account")
									.executes(context -> {
										context.getSource().getClient().execute(() -> context.getSource().getClient().method_1507(new WkgAccountScreen(null)));
										return 1;
									})
							)
							.then(ClientCommandManager.literal("login")
									.executes(context -> {
										startOAuthFlow(context.getSource());
										return 1;
									})
							)
							.then(ClientCommandManager.literal("logout")
									.executes(context -> {
										if (WkgAccountManager.logout()) {
											WkgFriendsManager.reset();
											WkgShopManager.reset();
                                            WkgProjectsManager.reset();
											WkgChatManager.reset();
											context.getSource().sendFeedback(
													class_2561.method_43470("§8[§bWKG-Account§8] §aErfolgreich abgemeldet.")
											);
										} else {
											context.getSource().sendFeedback(
													class_2561.method_43470("§8[§bWKG-Account§8] §cKein aktiver Account zum Abmelden gefunden.")
											);
										}
										return 1;
									})
							)
							// /wkg project Unterbefehle
							.then(ClientCommandManager.literal("project")
									.executes(context -> {
										showProjectInfo(context.getSource());
										return 1;
									})
									.then(ClientCommandManager.literal("info")
											.executes(context -> {
												showProjectInfo(context.getSource());
												return 1;
											})
									)
									.then(ClientCommandManager.literal("join")
											.executes(context -> {
												// Without an argument, executeProjectJoin uses the
												// project id reported by the current server.
												executeProjectJoin(context.getSource(), null);
												return 1;
											})
											.then(ClientCommandManager.argument("projectId", StringArgumentType.string())
													.executes(context -> {
														// StringArgumentType.string() accepts one word or a
														// quoted string, so ids with spaces must be quoted.
														String id = StringArgumentType.getString(context, "projectId");
														executeProjectJoin(context.getSource(), id);
														return 1;
													})
											)
									)
							)
			);

			// /project Namensraum
			dispatcher.register(
					ClientCommandManager.literal("project")
							.executes(context -> {
								// Same behaviour as "/wkg project", registered as a top-level
								// command.
								showProjectInfo(context.getSource());
								return 1;
							})
							.then(ClientCommandManager.literal("info")
									.executes(context -> {
										showProjectInfo(context.getSource());
										return 1;
									})
							)
							.then(ClientCommandManager.literal("join")
									.executes(context -> {
										executeProjectJoin(context.getSource(), null);
										return 1;
									})
									.then(ClientCommandManager.argument("projectId", StringArgumentType.string())
											.executes(context -> {
												String id = StringArgumentType.getString(context, "projectId");
												executeProjectJoin(context.getSource(), id);
												return 1;
											})
									)
							)
			);

			// /projekt Namensraum (deutsch)
			dispatcher.register(
					ClientCommandManager.literal("projekt")
							.executes(context -> {
								// German alias with the same tree as "/project".
								showProjectInfo(context.getSource());
								return 1;
							})
							.then(ClientCommandManager.literal("info")
									.executes(context -> {
										showProjectInfo(context.getSource());
										return 1;
									})
							)
							.then(ClientCommandManager.literal("join")
									.executes(context -> {
										executeProjectJoin(context.getSource(), null);
										return 1;
									})
									.then(ClientCommandManager.argument("projectId", StringArgumentType.string())
											.executes(context -> {
												String id = StringArgumentType.getString(context, "projectId");
												executeProjectJoin(context.getSource(), id);
												return 1;
											})
									)
							)
			);
		});

		LOGGER.info("[WKG-Mod] Bereit — Channel: handshaker:handshake | Hotkey: [K] | OAuth: play.example");
	}

	// ==================== Freunde / Store Helfer ====================

	private static void openFriends(FabricClientCommandSource source) {
		// Without a login only a hint is printed. Otherwise the screen is opened through execute.
		if (!WkgAccountManager.isLoggedIn()) {
			source.sendFeedback(class_2561.method_43470("§8[§bWKG-Freunde§8] §cDu musst angemeldet sein. §7Nutze §b/wkg login§7."));
			return;
		}
		source.getClient().execute(() -> source.getClient().method_1507(new WkgFriendsScreen(null)));
	}

	private static void openStore(FabricClientCommandSource source) {
		// Same login check as openFriends, but it opens the store screen.
		if (!WkgAccountManager.isLoggedIn()) {
			source.sendFeedback(class_2561.method_43470("§8[§bWKG-Store§8] §cDu musst angemeldet sein. §7Nutze §b/wkg login§7."));
			return;
		}
		source.getClient().execute(() -> source.getClient().method_1507(new WkgStoreScreen(null)));
	}

	// ==================== Konto- & OAuth-Helfer ====================

	private static void showAccountStatus(FabricClientCommandSource source) {
		// Assumes getCurrentAccount is not null whenever isLoggedIn is true. Each value is sent as
		// its own feedback line between two separator lines.
		if (WkgAccountManager.isLoggedIn()) {
			WkgAccountData account = WkgAccountManager.getCurrentAccount();
			source.sendFeedback(class_2561.method_43470("§8========================================"));
			source.sendFeedback(class_2561.method_43470("§b★ Example Network Account Status ★"));
			source.sendFeedback(class_2561.method_43470("§7Benutzername: §b" + account.getUsername()));
			source.sendFeedback(class_2561.method_43470("§7Minecraft Name: §f" + account.getMinecraftName()));
			source.sendFeedback(class_2561.method_43470("§7Shards: §d" + account.getShards() + " 💎"));
			source.sendFeedback(class_2561.method_43470("§7User-ID: §8" + account.getUserId()));
			source.sendFeedback(class_2561.method_43470("§7Client: §7" + account.getClientType()));
			source.sendFeedback(class_2561.method_43470("§8========================================"));
		} else {
			source.sendFeedback(class_2561.method_43470("§8[§bWKG-Account§8] §cDu bist aktuell nicht angemeldet."));
			source.sendFeedback(class_2561.method_43470("§8[§bWKG-Account§8] §7Nutze §b/wkg login§7 oder §b/wkg-account login§7, um dich per Browser anzumelden."));
		}
	}

	/**
	 * Feedback is sent before the flow starts. On success, presence is resent with the current
	 * location and activity but the status "online", and then the username is reported through
	 * execute. Errors are reported through execute as well.
	 */
	private static void startOAuthFlow(FabricClientCommandSource source) {
		source.sendFeedback(class_2561.method_43470("§8[§bWKG-Account§8] §eÖffne Browser für den Login... Bitte schließe die Anmeldung im Browser ab."));
		
		WkgAccountManager.startOAuthFlow(
			account -> {
				WkgPresenceManager.updatePresenceImmediate(WkgPresenceManager.getCurrentLocationType(), WkgPresenceManager.getCurrentLocationId(), WkgPresenceManager.getCurrentActivity(), "online");
				source.getClient().execute(() -> {
					source.sendFeedback(class_2561.method_43470("§8[§bWKG-Account§8] §a✔ Erfolgreich angemeldet als §b" + account.getUsername()));
				});
			},
			errorMsg -> {
				source.getClient().execute(() -> {
					source.sendFeedback(class_2561.method_43470("§8[§bWKG-Account§8] §c❌ Fehler bei der Anmeldung: " + errorMsg));
				});
			}
		);
	}

	// ==================== Config (DateiPersistenz) ====================

	private void loadConfig() {
		// A missing file leaves every setting at its default. log_on_join defaults to false, the
		// three other flags to true, and the URL keys are passed as null when absent. Any read or
		// parse error is logged and the defaults are kept.
		try {
			if (Files.exists(CONFIG_PATH)) {
				Properties props = new Properties();
				try (InputStream in = Files.newInputStream(CONFIG_PATH)) {
					props.load(in);
					logOnJoinEnabled = Boolean.parseBoolean(props.getProperty("log_on_join", "false"));
					WkgPresenceManager.setLiveApiBaseUrl(props.getProperty("live_api_url"));
					WkgApi.setWebsiteBaseUrl(props.getProperty("website_url"));
					WkgFriendsManager.setNotificationsEnabled(Boolean.parseBoolean(props.getProperty("friend_notifications", "true")));
					WkgPresenceManager.setShareServer(Boolean.parseBoolean(props.getProperty("share_server", "true")));
					WkgChatManager.setShowServerChat(Boolean.parseBoolean(props.getProperty("show_server_chat", "true")));
				}
			}
		} catch (Exception e) {
			LOGGER.warn("[WKG-Mod] Konnte Config nicht laden, verwende Defaults", e);
		}
	}

	/**
	 * Rewrites the whole file from the current values each time it is called and creates the
	 * config directory when needed.
	 */
	public static void saveConfig() {
		try {
			if (CONFIG_PATH.getParent() != null) {
				Files.createDirectories(CONFIG_PATH.getParent());
			}
			Properties props = new Properties();
			props.setProperty("log_on_join", String.valueOf(logOnJoinEnabled));
			props.setProperty("friend_notifications", String.valueOf(WkgFriendsManager.isNotificationsEnabled()));
			props.setProperty("share_server", String.valueOf(WkgPresenceManager.isShareServer()));
			props.setProperty("show_server_chat", String.valueOf(WkgChatManager.isShowServerChat()));
			// URLs are written only when they differ from the defaults, so a file without them
			// keeps following the built-in addresses.
			if (!WkgApi.DEFAULT_WEBSITE_BASE_URL.equals(WkgApi.getWebsiteBaseUrl())) {
				props.setProperty("website_url", WkgApi.getWebsiteBaseUrl());
			}
			if (!WkgPresenceManager.DEFAULT_LIVE_API_BASE_URL.equals(WkgPresenceManager.getLiveApiBaseUrl())) {
				props.setProperty("live_api_url", WkgPresenceManager.getLiveApiBaseUrl());
			}
			try (OutputStream out = Files.newOutputStream(CONFIG_PATH)) {
				props.store(out, "WKG Mod Config");
			}
		} catch (Exception e) {
			LOGGER.warn("[WKG-Mod] Konnte Config nicht speichern", e);
		}
	}

	// ==================== Interne Helfer ====================

	private static Object handshakeConnection = null;

	/**
	 * The connection is compared by reference with the one last used. Both the REGISTER and the
	 * JOIN callbacks call this method, and only the first call for a handler sends anything.
	 */
	private static void sendHandshake(class_310 client, Object connection) {
		if (connection == handshakeConnection) return; // Verhindere doppeltes Senden für dieselbe Verbindung
		handshakeConnection = connection;

		try {
			// WAITING is set before anything is sent, so /handshake status shows "waiting" until a
			// reply arrives, or for good if none comes.
			handshakeState = HandshakeState.WAITING;
			
			// Zusammenstellen des Handshake-Paketes: Lokale Mods
			String allModsPayload = handshakeMods();

			// Versuche Kosmetik-Informationen abzurufen, falls eingeloggt
			if (WkgAccountManager.isLoggedIn()) {
				// A logged-in user triggers a cosmetics check. Otherwise a reminder is queued to
				// chat and shown only if field_1724 exists by then.
				WkgCosmeticsManager.checkSelfCosmetics();
			} else {
				client.execute(() -> {
					if (client.field_1724 != null) {
						client.field_1724.method_7353(
								class_2561.method_43470("§8[§bWKG-Account§8] §cDu bist aktuell nicht angemeldet. §7Bitte melde dich mit §b/wkg login§7 an oder drücke §b[K]§7 für das Mod-Menü."),
								false
						);
					}
				});
			}

			// Cached before the sends so a challenge answer signs exactly this string.
			lastHandshakeMods = allModsPayload;

			// 1. Sende Handshake-Paket an Server
			ClientPlayNetworking.send(new HandshakePayload(allModsPayload));

			// 2. Sende Mod-Feature-Paket an Server zur Projekt- & Feature-Aktivierung
			ClientPlayNetworking.send(new ModFeaturePayload(allModsPayload));

			LOGGER.info("[WKG-Mod] WKG-Server erkannt – Handshake & Feature-Pakete gesendet.");
		} catch (Exception e) {
			LOGGER.error("[WKG-Mod] Fehler beim Senden des Handshake/Feature-Pakets", e);
		}
	}

	/**
	 * Expects byte 4 followed by an ASCII nonce. For example, {4,'a','b','c'} is answered with a
	 * version-2 HandshakePayload "abc|<signature>|<mods>". A payload holding only the header byte
	 * is ignored.
	 */
	private static void answerHandshakeChallenge(class_310 client, byte[] data) {
		if (data.length < 2) return;
		
		if (lastHandshakeMods == null) {
			lastHandshakeMods = handshakeMods();
		}
		String mods = lastHandshakeMods;

		String nonce = new String(data, 1, data.length - 1, StandardCharsets.US_ASCII).trim();
		// Falls back to the session's user name when there is no player.
		String playerName = client.field_1724 != null ? client.field_1724.method_5477().getString() : client.method_1548().method_1676();
		// HandshakeSigner.sign gets the nonce, the player name and the mod string, and its result
		// is sent between the first two '|' separators.
		String signature = HandshakeSigner.sign(nonce, playerName, mods);
		
		ClientPlayNetworking.send(new HandshakePayload(
				(byte) 2,
				nonce + "|" + signature + "|" + mods
		));

		LOGGER.info("[WKG-Mod] Handshake-Challenge beantwortet.");
	}

	/**
	 * Clears only the data that belongs to a server. The handshake state and the stored connection
	 * are reset by the disconnect handler.
	 */
	private static void resetServerState() {
		currentProjectId = null;
		currentProjectDocId = null;
		WkgEventsManager.onProjectServer(null);
		currentProjectName = null;
		currentProjectJoined = false;
		disabledCommands.clear();
		serverChannels = Map.of();
		activeServerChannel = null;
	}

	/**
	 * The ";user=" suffix is added only when logged in. For example, "wkg-mod,examplemod;user=42".
	 * The comma list and the user part are separated by ';'.
	 */
	private static String handshakeMods() {
		String mods = collectInstalledMods();
		if (WkgAccountManager.isLoggedIn()) {
			mods += ";user=" + WkgAccountManager.getCurrentAccount().getUserId();
		}
		return mods;
	}

	private static String collectInstalledMods() {
		// The builder starts with the own id, so it comes first even if the loader lookup fails.
		StringBuilder sb = new StringBuilder("wkg-mod");
		try {
			for (ModContainer container: FabricLoader.getInstance().getAllMods()) {
				String modId = container.getMetadata().getId();
				// Drops "minecraft" and every id starting with "fabric", such as fabricloader, so
				// only the other mods are listed.
				if (!modId.equals(MOD_ID) && !modId.equals("minecraft") && !modId.startsWith("fabric")) {
					sb.append(",").append(modId);
				}
			}
		} catch (Exception e) {
			LOGGER.error("[WKG-Mod] Fehler beim Abfragen der installierten Mods", e);
		}
		return sb.toString();
	}

	/**
	 * An explicit id is trimmed and used first. For example, " abc " becomes "abc", while null or
	 * blank falls back to currentProjectId. The project check runs before the login check, so a
	 * missing project is reported even when logged out.
	 */
	public static void executeProjectJoin(FabricClientCommandSource source, String requestedProjectId) {
		String targetId = (requestedProjectId != null && !requestedProjectId.isBlank()) ? requestedProjectId.trim() : currentProjectId;
		if (targetId == null || targetId.isBlank()) {
			source.sendFeedback(
					class_2561.method_43470("§8[§bExample Network§8] §cAuf diesem Server wurde kein Projekt erkannt. §7Nutze §b/wkg project join <id>§7.")
			);
			return;
		}

		if (!WkgAccountManager.isLoggedIn()) {
			source.sendFeedback(
					class_2561.method_43470("§8[§bWKG-Account§8] §cDu musst angemeldet sein, um einem Projekt beizutreten. §7Nutze §b/wkg login §7oder drücke §b[K]§7.")
			);
			return;
		}

		source.sendFeedback(
				class_2561.method_43470("§8[§bExample Network§8] §eSende Projekt-Beitritt für §b" + targetId + " §ean das Backend...")
		);

		WkgAccountManager.joinProject(
				targetId,
				successMsg -> {
					// The joined flag changes only when the joined project is the current
					// server's, by either its id or its document id.
					if (targetId.equals(currentProjectId) || targetId.equals(currentProjectDocId)) currentProjectJoined = true;
					source.getClient().execute(() -> {
						source.sendFeedback(
								class_2561.method_43470("§8[§bExample Network§8] §a✔ " + successMsg)
						);
						try {
							// Tells the server about the join on wkg:mod as "project_joined;<id>".
							// A send failure, for example after leaving the server, is ignored.
							ClientPlayNetworking.send(new ModFeaturePayload("project_joined;" + targetId));
						} catch (Exception e) {
							// ignorieren
						}
					});
				},
				errorMsg -> {
					source.getClient().execute(() -> {
						source.sendFeedback(
								class_2561.method_43470("§8[§bExample Network§8] §c❌ Beitritt fehlgeschlagen: " + errorMsg)
						);
					});
				}
		);
	}

	/**
	 * Only currentProjectId decides whether a project is shown. The document id is neither checked
	 * nor printed.
	 */
	public static void showProjectInfo(FabricClientCommandSource source) {
		source.sendFeedback(class_2561.method_43470("§8========================================"));
		source.sendFeedback(class_2561.method_43470("§b★ Example Network Projekt ★"));

		if (currentProjectId == null) {
			source.sendFeedback(class_2561.method_43470("§7Auf diesem Server wurde kein Projekt erkannt."));
			source.sendFeedback(class_2561.method_43470("§8========================================"));
			return;
		}

		source.sendFeedback(class_2561.method_43470("§7Projekt-Name: §b" + (currentProjectName != null ? currentProjectName : currentProjectId)));
		source.sendFeedback(class_2561.method_43470("§7Projekt-ID: §e" + currentProjectId));
		if (currentProjectJoined) {
			source.sendFeedback(class_2561.method_43470("§7Status: §a✔ Du bist Mitglied dieses Projekts."));
		} else {
			source.sendFeedback(class_2561.method_43470("§7Status: §c✖ Noch nicht beigetreten. §7Nutze §b/wkg project join§7!"));
		}
		source.sendFeedback(class_2561.method_43470("§8========================================"));
	}

	// ==================== C2S Payload: Handshake ====================

	/**
	 * C2S-Paket: Der Client meldet sich beim Server an und sendet Mod-IDs.
	 * Kanal: handshaker:handshake
	 */
	public record HandshakePayload(byte version, String modId) implements class_8710 {

		/**
		 * The same identifier as HandshakeAckPayload.TYPE. They can coexist because one is
		 * registered as C2S and the other as S2C.
		 */
		public static final class_8710.class_9154<HandshakePayload> TYPE =
				new class_8710.class_9154<>(class_2960.method_60655("handshaker", "handshake"));

		/**
		 * Writes one version byte followed by raw UTF-8 bytes with no length prefix. The decoder
		 * reads every remaining byte as text, so the string must be the last thing in the buffer.
		 */
		public static final class_9139<class_9129, HandshakePayload> CODEC =
				class_9139.method_56438(
						(payload, buf) -> {
							buf.method_52997(payload.version());
							byte[] bytes = payload.modId().getBytes(StandardCharsets.UTF_8);
							buf.method_52983(bytes);
						},
						buf -> {
							byte version = buf.readByte();
							byte[] bytes = new byte[buf.readableBytes()];
							buf.method_52979(bytes);
							return new HandshakePayload(version, new String(bytes, StandardCharsets.UTF_8));
						}
				);

		/**
		 * Sends carry version 1 for the plain mod list. answerHandshakeChallenge uses the
		 * two-argument form with version 2.
		 */
		public HandshakePayload(String modId) {
			this((byte) 1, modId);
		}

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	// ==================== S2C Payload: Handshake ACK ====================

	/**
	 * S2C-Paket: Der Server quittiert den Handshake.
	 * Kanal: handshaker:handshake
	 */
	public record HandshakeAckPayload(byte[] rawData) implements class_8710 {

		public static final class_8710.class_9154<HandshakeAckPayload> TYPE =
				new class_8710.class_9154<>(class_2960.method_60655("handshaker", "handshake"));

		/**
		 * The bytes stay unparsed. The receiver in onInitializeClient reads the first byte and the
		 * text.
		 */
		public static final class_9139<class_9129, HandshakeAckPayload> CODEC =
				class_9139.method_56438(
						(payload, buf) -> buf.method_52983(payload.rawData()),
						buf -> {
							byte[] bytes = new byte[buf.readableBytes()];
							buf.method_52979(bytes);
							return new HandshakeAckPayload(bytes);
						}
				);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	// ==================== C2S Payload: Mod Features ====================

	/**
	 * C2S-Paket: Client sendet Feature-Manifest an den Server.
	 * Kanal: wkg:mod
	 */
	public record ModFeaturePayload(String modId) implements class_8710 {

		public static final class_8710.class_9154<ModFeaturePayload> TYPE =
				new class_8710.class_9154<>(class_2960.method_60655("wkg", "mod"));

		public static final class_9139<class_9129, ModFeaturePayload> CODEC =
				class_9139.method_56438(
						(payload, buf) -> {
							// A constant header byte of 1 comes before the UTF-8 text. The decoder
							// reads and discards it, so only the text survives a round trip.
							buf.method_52997(1);
							byte[] bytes = payload.modId().getBytes(StandardCharsets.UTF_8);
							buf.method_52983(bytes);
						},
						buf -> {
							buf.readByte();
							byte[] bytes = new byte[buf.readableBytes()];
							buf.method_52979(bytes);
							return new ModFeaturePayload(new String(bytes, StandardCharsets.UTF_8));
						}
				);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	// ==================== S2C Payload: Mod Feature ACK ====================

	/**
	 * S2C-Paket: Server quittiert oder signalisiert Projekt-Feature.
	 * Kanal: wkg:mod
	 */
	public record ModFeatureAckPayload(byte[] rawData) implements class_8710 {

		public static final class_8710.class_9154<ModFeatureAckPayload> TYPE =
				new class_8710.class_9154<>(class_2960.method_60655("wkg", "mod"));

		/**
		 * Keeps the raw bytes, because the receiver decides for itself whether a leading byte 2 is
		 * a header.
		 */
		public static final class_9139<class_9129, ModFeatureAckPayload> CODEC =
				class_9139.method_56438(
						(payload, buf) -> buf.method_52983(payload.rawData()),
						buf -> {
							byte[] bytes = new byte[buf.readableBytes()];
							buf.method_52979(bytes);
							return new ModFeatureAckPayload(bytes);
						}
				);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}
}
