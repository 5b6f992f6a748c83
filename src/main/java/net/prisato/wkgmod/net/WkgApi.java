package net.prisato.wkgmod.net;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.prisato.wkgmod.auth.WkgAccountData;
import net.prisato.wkgmod.auth.WkgAccountManager;

/** Gemeinsamer HTTP-Client, Worker-Threads und Basis-URL der Website-API. */
public final class WkgApi {
    public static final String DEFAULT_WEBSITE_BASE_URL = "https://gaming.example";

    /** Zeitpunkt des Builds, vom Build in {@code wkg-build.properties} eingetragen. */
    public static final String BUILD_TIME = loadBuildTime();

    public static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Daemon-Threads, damit offene Anfragen das Beenden des Spiels nicht aufhalten. */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "WKG-Api");
        t.setDaemon(true);
        return t;
    });

    private static volatile String websiteBaseUrl = DEFAULT_WEBSITE_BASE_URL;

    private WkgApi() {
    }

    public static String getWebsiteBaseUrl() {
        return websiteBaseUrl;
    }

    /** {@code null} oder leer behält die Standard-URL; ein abschließender Slash fällt weg. */
    public static void setWebsiteBaseUrl(String url) {
        websiteBaseUrl = url == null || url.isBlank() ? DEFAULT_WEBSITE_BASE_URL : url.trim().replaceAll("/+$", "");
    }

    public static URI website(String path) {
        return URI.create(websiteBaseUrl + path);
    }

    /** Anfrage mit Timeout und, falls angemeldet, dem Bearer-Token des Kontos. */
    public static HttpRequest.Builder request(URI uri) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(15));
        WkgAccountData account = WkgAccountManager.getCurrentAccount();
        if (account != null && account.getAccessToken() != null) {
            builder.header("Authorization", "Bearer " + account.getAccessToken());
        }
        return builder;
    }

    /** Die Website-URL zeigt auf diesen Rechner. */
    public static boolean isLocalTestBuild() {
        String host = URI.create(websiteBaseUrl).getHost();
        return host != null && (host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("[::1]"));
    }

    /** Lokal/Live-Katalogknöpfe im Effekte-Screen. */
    public static boolean hasDevTools() {
        return isLocalTestBuild();
    }

    private static String loadBuildTime() {
        try (InputStream in = WkgApi.class.getResourceAsStream("wkg-build.properties")) {
            Properties props = new Properties();
            if (in != null) props.load(in);
            return props.getProperty("build_time", "unbekannt");
        } catch (Exception e) {
            return "unbekannt";
        }
    }
}
