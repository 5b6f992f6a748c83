// Stand-in for Minecraft's Util (class_156) and its OperatingSystem: opening a link in a browser
// that is signed in to the website. Prints "[browser] <uri>", fetches it (http on localhost only, following
// redirects), then prints the final page's first <h1>, else its <title>.
package net.minecraft;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.game.Game;

public class class_156 {
	private static final OperatingSystem OS = new OperatingSystem();

	public static OperatingSystem method_668() { return OS; }

	public static class OperatingSystem {
		private static final Pattern H1 = Pattern.compile("<h1[^>]*>(.*?)</h1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		public void method_673(URI uri) {
			Game.print("[browser] " + uri);
			Thread t = new Thread(() -> browse(uri), "stand-in browser");
			t.setDaemon(true);
			t.start();
		}

		private static void browse(URI uri) {
			HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
			try {
				for (int hops = 0; hops < 10 && local(uri); hops++) {
					HttpResponse<String> res = http.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build(),
							HttpResponse.BodyHandlers.ofString());
					String location = res.headers().firstValue("Location").orElse(null);
					if (res.statusCode() / 100 == 3 && location != null) {
						uri = uri.resolve(location);
						continue;
					}
					Matcher m = H1.matcher(res.body());
					if (!m.find()) m = TITLE.matcher(res.body());
					if (m.reset().find()) Game.print("[browser] " + m.group(1).replaceAll("<[^>]*>", "").trim());
					return;
				}
			} catch (Exception e) {
				Game.print("[browser] failed: " + e.getMessage());
			}
		}

		private static boolean local(URI uri) {
			String host = uri.getHost();
			return "http".equals(uri.getScheme()) && ("localhost".equals(host) || "127.0.0.1".equals(host));
		}
	}
}
