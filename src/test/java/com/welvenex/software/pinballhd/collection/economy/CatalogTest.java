/*
 * Checks the Catalog and Challenges lookups as plain functions, with no Android or harness. It
 * covers which tables each product id unlocks and which ids count as new-style or old-style table
 * products. It also covers how store ids are cut down to short ids, the store order of the new
 * product ids, and the challenge titles for each table.
 */
package com.welvenex.software.pinballhd.collection.economy;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 6: products to tables, product ids and challenge titles. */
public class CatalogTest {
	/**
	 * The ten paid tables in the exact order tablesFor("all_paid_tables") must return them.
	 */
	private static final List<String> PAID = Arrays.asList("TheDeep", "JungleStyle", "DaVinci", "Fourth", "Tanks",
			"DragRacing", "RedPlanet", "Vikings", "Mafia", "Halloween");

	@Test
	public void eachProductKindUnlocksItsTablesAndIsToldNewFromOld() {
		// promo_arcade unlocks 15 tables, all ten paid ones among them but not WildWest, and pack1
		// unlocks the same list.
		List<String> everyTable = Catalog.tablesFor("promo_arcade");
		assertEquals(15, everyTable.size());
		assertFalse(everyTable.contains("WildWest"));
		assertTrue(everyTable.containsAll(PAID));
		assertEquals(everyTable, Catalog.tablesFor("pack1"));
		assertEquals(PAID, Catalog.tablesFor("all_paid_tables"));
		// Each row is a product id followed by the tables it must unlock. Rows holding only an id
		// (tbl_snow, tbl_nope, wildwest, tix_40) expect an empty list, since subList(1, 1) is
		// empty.
		String[][] cases = {{"bundle_vmh", "Vikings", "Mafia", "Halloween"}, {"tbl_dreamland", "Fourth"}, {"tbl_snow"},
				{"tbl_nope"}, {"drag", "DragRacing"}, {"snow", "Snow"}, {"dreamland", "Fourth"}, {"wildwest"}, {"tix_40"}};
		for (String[] c : cases) assertEquals(c[0], Arrays.asList(c).subList(1, c.length), Catalog.tablesFor(c[0]));

		for (String id : new String[] {"tbl_davinci", "bundle_tsr", "all_paid_tables", "promo_arcade"}) {
			assertTrue(id, Catalog.isNewTableProduct(id));
			assertFalse(id, Catalog.isOldTableProduct(id));
		}
		for (String id : new String[] {"pack1", "drag", "snow", "tanks"}) {
			assertTrue(id, Catalog.isOldTableProduct(id));
			assertFalse(id, Catalog.isNewTableProduct(id));
		}
		// tbl_fantasy counts as neither new nor old, so the tbl_ prefix alone does not make an id
		// a new table product.
		for (String id : new String[] {"tbl_fantasy", "tix_40", "wildwest", "extraball"})
			assertFalse(id, Catalog.isNewTableProduct(id) || Catalog.isOldTableProduct(id));
	}

	@Test
	public void productIdsAreShortenedAndListedInStoreOrder() {
		// shortId maps null to "" and drops the app prefix while keeping later dots (odd.id). A
		// foreign id keeps only its part after the last dot (com.other.drag gives drag), and an id
		// without dots is unchanged.
		assertEquals("", Catalog.shortId(null));
		assertEquals("tix_40", Catalog.shortId(Catalog.PREFIX + "tix_40"));
		assertEquals("odd.id", Catalog.shortId(Catalog.PREFIX + "odd.id"));
		assertEquals("drag", Catalog.shortId("com.other.drag"));
		assertEquals("pack1", Catalog.shortId("pack1"));
		assertEquals(Arrays.asList("tbl_thedeep", "tbl_junglestyle", "tbl_davinci", "tbl_dreamland", "tbl_tanks",
				"tbl_dragracing", "tbl_redplanet", "tbl_vikings", "tbl_mafia", "tbl_halloween", "bundle_tsr", "bundle_vmh",
				"all_paid_tables", "promo_arcade", "tix_40", "tix_240", "tix_540", "tix_1200"), Catalog.newProductIds());
	}

	@Test
	public void everyTableHasThreeTitledChallengesAndUnknownOnesHaveNone() {
		// Every catalog table has exactly 3 challenges. An index outside 0 to 2, an unknown table
		// or a null name gives an empty title or a count of 0.
		for (Catalog.Table table : Catalog.TABLES) assertEquals(table.name, 3, Challenges.count(table.name));
		assertEquals("Good game: score 150,000", Challenges.title("Arcade", 0));
		assertEquals("Expert game: score 2,200,000", Challenges.title("DragRacing", 2));
		assertEquals("", Challenges.title("Arcade", 3));
		assertEquals("", Challenges.title("Arcade", -1));
		assertEquals("", Challenges.title("NoSuchTable", 0));
		assertEquals(0, Challenges.count(null));
	}
}
