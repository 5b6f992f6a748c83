/*
 * Calls WkgShopManager's private parseItem by reflection on lenient JSON and checks how missing,
 * null and zero values come out. A missing price becomes 0. A missing or null candy price becomes
 * -1, while 0 stays 0. Null entries drop out of colors and bundle items. The de and en messages
 * are read from a message object, and are null without one.
 */
package net.prisato.wkgmod.shop;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.jupiter.api.Test;

class WkgShopManagerTest {

	/**
	 * The method is static, so invoke takes null as its target.
	 */
	static WkgShopManager.Item item(String json) throws Exception {
		Method m = WkgShopManager.class.getDeclaredMethod("parseItem", JsonObject.class);
		m.setAccessible(true);
		return (WkgShopManager.Item) m.invoke(null, JsonParser.parseString(json).getAsJsonObject());
	}

	// rules: shop item parsing (missing prices and flags, candy price -1 vs 0, bundle items without nulls, messages)
	@Test void itemParsing() throws Exception {
		WkgShopManager.Item fx = item("{id:'fx',type:'effect',name:'Funken',price:40,candyPrice:0,owned:true,"
				+ "colors:['#F00',null],message:{de:'Hallo <name>',en:'Hi'}}");
		assertTrue(fx.isEffect() && fx.owned() && !fx.community() && !fx.isTag());
		assertEquals(List.of(40L, 0L, 1), List.of(fx.price(), fx.candyPrice(), fx.colors().size()));
		assertEquals(List.of("Hallo <name>", "Hi"), List.of(fx.messageDe(), fx.messageEn()));
		WkgShopManager.Item b = item("{id:'b',type:'bundle',community:true,candyPrice:null,items:['t1',null,'t2']}");
		assertTrue(b.isBundle() && b.community() && !b.owned());
		assertEquals(List.of(0L, -1L), List.of(b.price(), b.candyPrice()));
		assertEquals(List.of("t1", "t2"), b.bundleItems());
		assertNull(b.messageDe());
		assertEquals(-1, item("{type:'tag'}").candyPrice());
	}
}
