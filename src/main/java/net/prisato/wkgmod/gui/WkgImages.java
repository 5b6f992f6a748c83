package net.prisato.wkgmod.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.prisato.wkgmod.net.WkgApi;

/**
 * Disk-cached images (player faces, icons, banners), each wrapped as a dynamic texture.
 * Nothing is pre-fetched – the first request for an image starts one background load
 * (disk cache, else download), later requests reuse the registered texture. Failures are
 * remembered with a retry timeout so a dead URL is not fetched over and over. Files are
 * cached under config/wkg-mod-cache.
 */
public final class WkgImages {
    /** A registered dynamic-texture resource plus its pixel size. */
    public record Image(class_2960 id, int width, int height) {}

    private enum State { LOADING, READY, MISSING }
    private record Entry(State state, Image image, long at) {}

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    /**
     * Two daemon threads cap parallel loads at two and never keep the game process alive on exit.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "WKG-Images");
        t.setDaemon(true);
        return t;
    });
    private static final Path DISK = Paths.get("config", "wkg-mod-cache");

    /** Cached bytes younger than this are used without re-checking the network. */
    private static final long DISK_TTL_MS = 24 * 60 * 60 * 1000L;
    private static final long RETRY_MS = 10 * 60 * 1000L;
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    private static final int MAX_ICON_SIZE = 64;
    /** Banners are center-cropped to this size. */
    public static final int BANNER_W = 320;
    public static final int BANNER_H = 80;

    private WkgImages() {}

    // --- public lookups -------------------------------------------------------------

    /** Face (head + hat layer) of a player; load started on first use, returned once ready. */
    public static Image head(String name) {
        // Only 1 to 16 letters, digits and underscores pass, which keeps the name usable as a file
        // name and a URL path segment.
        if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return null;
        // Lower-casing lets differently cased spellings share one cache entry and one disk file.
        String lower = name.toLowerCase(Locale.ROOT);
        return get("head:" + lower, () -> loadHead(lower));
    }

    /** Arbitrary image URL → scaled (≤64px) texture, disk-cached per file. */
    public static Image icon(String url) {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return null;
        return get("icon:" + url, () -> loadIcon(url));
    }

    /**
     * Banner URL → texture cropped to BANNER_W×BANNER_H. Images that cannot be decoded
     * stay unset, same as a failed icon. Disk-cached per file.
     */
    public static Image banner(String url) {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return null;
        return get("banner:" + url, () -> loadBanner(url));
    }

    // --- cache core -----------------------------------------------------------------

    /** Ready → image (id, w, h). Unknown/retry-due → null and a background load starts. */
    private static Image get(String key, Loader loader) {
        Entry entry = CACHE.get(key);
        if (entry != null) {
            if (entry.state() == State.READY) return entry.image();
            // A running load is never started twice. A MISSING entry is retried only after
            // RETRY_MS (10 minutes).
            if (entry.state() == State.LOADING || System.currentTimeMillis() - entry.at() < RETRY_MS) return null;
        }
        // Marked LOADING before submitting, so callers in later frames get null instead of queuing
        // another load.
        CACHE.put(key, new Entry(State.LOADING, null, System.currentTimeMillis()));
        POOL.submit(() -> {
            class_1011 img = null;
            // Any loader exception is treated like a null result and recorded as MISSING.
            try { img = loader.load(); } catch (Exception ignored) {}
            if (img == null) {
                CACHE.put(key, new Entry(State.MISSING, null, System.currentTimeMillis()));
                return;
            }
            class_1011 ready = img;
            // The texture is registered on the client thread. READY is stored only afterwards, so
            // get never returns an unregistered id.
            class_310.method_1551().execute(() -> {
                // The id comes from the hash of the key, so a retried load re-registers under the
                // same id.
                class_2960 id = class_2960.method_60655("wkg-mod", "dyn/" + hash(key));
                class_310.method_1551().method_1531()
                        .method_4616(id, new class_1043(() -> "wkg " + key, ready));
                CACHE.put(key, new Entry(State.READY, new Image(id, ready.method_4307(), ready.method_4323()),
                        System.currentTimeMillis()));
            });
        });
        return null;
    }

    private interface Loader { class_1011 load() throws Exception; }

    // --- heads ----------------------------------------------------------------------

    private static class_1011 loadHead(String name) throws Exception {
        // The disk cache keeps the whole skin, not the face, so the face is cropped again on every
        // load.
        Path file = DISK.resolve("heads").resolve(name + ".png");
        byte[] skin = readFresh(file);
        if (skin == null) {
            String uuid = mojangUuid(name);
            if (uuid == null) return null;
            String skinUrl = skinUrl(uuid);
            if (skinUrl == null) return null;
            skin = download(skinUrl);
            if (skin == null) return null;
            write(file, skin);
        }
        // The full skin is closed after cropping; face returns a separate 8×8 image.
        try (class_1011 full = class_1011.method_49277(skin)) {
            return face(full);
        }
    }

    private static String mojangUuid(String name) throws Exception {
        HttpResponse<String> res = WkgApi.HTTP.send(HttpRequest.newBuilder(
                        URI.create("https://api.mojang.com/users/profiles/minecraft/" + name))
                .timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (res.statusCode() != 200) return null;
        JsonObject profile = JsonParser.parseString(res.body()).getAsJsonObject();
        return profile.has("id") ? profile.get("id").getAsString() : null;
    }

    private static String skinUrl(String uuid) throws Exception {
        HttpResponse<String> res = WkgApi.HTTP.send(HttpRequest.newBuilder(
                        URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid))
                .timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (res.statusCode() != 200) return null;
        JsonObject profile = JsonParser.parseString(res.body()).getAsJsonObject();
        if (!profile.has("properties")) return null;
        for (JsonElement el : profile.getAsJsonArray("properties")) {
            JsonObject prop = el.getAsJsonObject();
            if (!"textures".equals(prop.get("name").getAsString())) continue;
            // The textures property value is Base64-encoded JSON that holds the skin URL.
            String json = new String(Base64.getDecoder().decode(prop.get("value").getAsString()), StandardCharsets.UTF_8);
            JsonObject textures = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("textures");
            if (textures != null && textures.has("SKIN")) {
                return textures.getAsJsonObject("SKIN").get("url").getAsString();
            }
        }
        return null;
    }

    /** Crops the 8×8 face at (8,8) with the hat layer at (40,8) composited on top. */
    private static class_1011 face(class_1011 skin) {
        class_1011 face = new class_1011(8, 8, true);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The base is forced opaque. Any hat pixel with nonzero alpha replaces it fully
                // opaque, so alpha 0x80 still covers the face.
                int base = skin.method_61940(8 + x, 8 + y) | 0xFF000000;
                int hat = skin.method_61940(40 + x, 8 + y);
                face.method_61941(x, y, hat >>> 24 > 0 ? hat | 0xFF000000 : base);
            }
        }
        return face;
    }

    // --- generic icons / banners ----------------------------------------------------

    private static class_1011 loadIcon(String url) throws Exception {
        Path file = DISK.resolve("icons").resolve(hash(url) + ".img");
        byte[] bytes = readFresh(file);
        if (bytes == null) {
            bytes = download(url);
            if (bytes == null) return null;
            write(file, bytes);
        }
        return decodeScaled(bytes);
    }

    /** Decodes PNGs with the native loader, everything else via ImageIO/AWT. */
    private static class_1011 decodeScaled(byte[] bytes) throws Exception {
        // The decoded source is closed once scaled; the returned image is a new allocation.
        try (class_1011 png = class_1011.method_49277(bytes)) {
            return scale(png.method_4307(), png.method_4323(), png::method_61940);
        } catch (Exception notMinecraftPng) {
            // Not readable by the native loader → AWT.
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) return null;
        return scale(img.getWidth(), img.getHeight(), img::getRGB);
    }

    /** Down-samples to at most 64×64 using nearest-neighbour (pixel art stays crisp). */
    private static class_1011 scale(int w, int h, Pixels src) {
        // The output is always square: a 200×100 source gives 64×64 from the centred 100×100, and
        // a 16×8 source gives 16×16 from its centred 8×8.
        int size = Math.min(MAX_ICON_SIZE, Math.max(w, h));
        return crop(w, h, src, size, size);
    }

    @FunctionalInterface
    private interface Pixels { int argb(int x, int y); }

    /** Centre-crops to the target aspect, nearest-neighbour down to outW×outH. */
    private static class_1011 crop(int w, int h, Pixels src, int outW, int outH) {
        class_1011 out = new class_1011(outW, outH, true);
        // For 1000×500 into 320×80: cropW = min(1000, 2000) = 1000, cropH = min(500, 250) = 250,
        // and offY = 125.
        int cropW = Math.min(w, h * outW / outH);
        int cropH = Math.min(h, w * outH / outW);
        int offX = (w - cropW) / 2;
        int offY = (h - cropH) / 2;
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                // Nearest-neighbour: each output pixel samples the source at x * cropW / outW
                // inside the crop window.
                out.method_61941(x, y, src.argb(offX + x * cropW / outW, offY + y * cropH / outH));
            }
        }
        return out;
    }

    private static class_1011 loadBanner(String url) throws Exception {
        Path file = DISK.resolve("banners").resolve(hash(url) + ".img");
        byte[] bytes = readFresh(file);
        if (bytes == null) {
            bytes = download(url);
            if (bytes == null) return null;
            write(file, bytes);
        }
        try (class_1011 png = class_1011.method_49277(bytes)) {
            return crop(png.method_4307(), png.method_4323(), png::method_61940, BANNER_W, BANNER_H);
        } catch (Exception notMinecraftPng) {
            // Not readable by the native loader → AWT.
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) return null;
        return crop(img.getWidth(), img.getHeight(), img::getRGB, BANNER_W, BANNER_H);
    }

    // --- IO helpers -----------------------------------------------------------------

    private static byte[] download(String url) throws Exception {
        HttpResponse<byte[]> res = WkgApi.HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10)).header("User-Agent", "wkg-mod").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // Non-200 responses, empty bodies and bodies over 5 MiB count as failures, so they end up
        // MISSING.
        if (res.statusCode() != 200 || res.body() == null || res.body().length == 0
                || res.body().length > MAX_BYTES) return null;
        return res.body();
    }

    /** Cached bytes if they are younger than {@link #DISK_TTL_MS}, else null. */
    private static byte[] readFresh(Path file) {
        try {
            if (!Files.exists(file)) return null;
            // A file aged exactly the TTL is already stale; it is then downloaded again and
            // overwritten.
            if (System.currentTimeMillis() - Files.getLastModifiedTime(file).toMillis() >= DISK_TTL_MS) return null;
            return Files.readAllBytes(file);
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(Path file, byte[] bytes) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes);
        } catch (Exception ignored) {
            // Disk cache is best-effort; the image is still used from memory.
        }
    }

    private static String hash(String text) {
        try {
            // A SHA-1 hex digest gives a fixed-length file name and texture path for any URL or
            // key. The hashCode fallback is shorter and can collide.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode());
        }
    }
}
