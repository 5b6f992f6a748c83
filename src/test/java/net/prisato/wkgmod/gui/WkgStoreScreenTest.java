/*
 * Checks how the store screen shows prices and which price clicks lead to a confirmation. Six
 * items are parsed through WkgShopManager's private parseItem and put into one category of a
 * catalog set by reflection. The screen's lastRefresh is set to now. Scripted input dumps the
 * screen, clicks "150 💎", dumps it again, clicks "0 🍬" and dumps it a third time.
 * WkgShopManager.reset clears the catalog afterwards.
 */
package net.prisato.wkgmod.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

import net.minecraft.class_310;
import net.prisato.wkgmod.shop.WkgShopManager;
import standin.game.Game;

class WkgStoreScreenTest {

	// rules: store affordability (balance >= price, candy only for effects with a candy price, owned and community states, confirm click)
	@Test void affordability() throws Exception {
		Method parse = WkgShopManager.class.getDeclaredMethod("parseItem", JsonObject.class);
		parse.setAccessible(true);
		List<WkgShopManager.Item> items = new ArrayList<>();
		for (String j : new String[] {"{id:'a',name:'a',type:'effect',price:150,candyPrice:9}", "{id:'b',name:'b',type:'effect',price:100,candyPrice:0}",
				"{id:'c',name:'c',type:'tag',price:20,candyPrice:7}", "{id:'d',name:'d',type:'effect',price:30}", "{id:'e',name:'e',type:'tag',owned:true}",
				"{id:'f',name:'f',type:'tag',community:true}"})
			items.add((WkgShopManager.Item) parse.invoke(null, JsonParser.parseString(j).getAsJsonObject()));
		Field catalog = WkgShopManager.class.getDeclaredField("catalog"), refreshed = WkgStoreScreen.class.getDeclaredField("lastRefresh");
		catalog.setAccessible(true);
		refreshed.setAccessible(true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			catalog.set(null, new WkgShopManager.Catalog(100, null, null, false, List.of(new WkgShopManager.Category("x", "X", items)),
					List.of(), List.of(), 1, 3, List.of(), Map.of(), List.of(), null));
			refreshed.set(null, System.currentTimeMillis());
			Game.run(List.of(), () -> class_310.method_1551().method_1507(new WkgStoreScreen(null)),
					new ByteArrayInputStream("screen\nclick 150 💎\nscreen\nclick 0 🍬\nscreen".getBytes(StandardCharsets.UTF_8)),
					new PrintStream(bytes, true, StandardCharsets.UTF_8));
		} finally {
			WkgShopManager.reset();
		}
		String out = bytes.toString(StandardCharsets.UTF_8);
		String[] s = out.split("> screen");
		// Item a shows 150 💎 and 9 🍬, both in #FF5B6575. Item b shows 100 💎 in #FF38BDF8 and 0 🍬
		// in #FFF87171. Tag c shows 20 💎, and d shows 30 💎. Item e shows "Im Besitz", and f a
		// locked Community label.
		for (String t : new String[] {"#FF5B6575 150 💎", "#FF5B6575 9 🍬", "#FF38BDF8 100 💎", "#FFF87171 0 🍬", "#FF38BDF8 20 💎",
				"#FF38BDF8 30 💎", "Im Besitz", "#FF5B6575 \uD83D\uDD12 Community"})
			assertTrue(s[1].contains(t), t + "\n" + out);
		// Tag c's candy price of 7 and d's missing candy price (-1) must not be drawn, and
		// clicking 150 💎 must not open a confirmation.
		assertFalse(s[1].contains("7 🍬") || s[1].contains("-1 🍬") || s[2].contains("Kaufen?"), out);
		assertTrue(s[3].contains("Kaufen?"), out);
	}
}
