package com.welvenex.software.pinballhd.collection.economy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Issue 6: where the HUD goes between the menu and the play area. */
public class HudPlacementTest {
	private static void assertPlaced(int top, float scale, boolean fits, HudPlacement placement) {
		assertEquals(top, placement.top);
		assertEquals(scale, placement.scale, 0.0001f);
		assertEquals(fits, placement.fits);
	}

	@Test
	public void hudSitsAtThePhoneTopOrFitsShrinksOrDoesNotFitTheFreeArea() {
		assertPlaced(375, 1f, true, HudPlacement.place(1000, 2000, false, 0.9f, 0.1f, 10));
		// Free area 110..890: the phone top stays, or moves up so the HUD ends at the bottom.
		assertPlaced(375, 1f, true, HudPlacement.place(1000, 200, true, 0.1f, 0.9f, 10));
		assertPlaced(290, 1f, true, HudPlacement.place(1000, 600, true, 0.1f, 0.9f, 10));
		// Free area 510..890 (380): the top moves down to it, then the HUD shrinks to half at most.
		assertPlaced(510, 1f, true, HudPlacement.place(1000, 300, true, 0.5f, 0.9f, 10));
		assertPlaced(510, 0.95f, true, HudPlacement.place(1000, 400, true, 0.5f, 0.9f, 10));
		assertPlaced(510, 0.5f, true, HudPlacement.place(1000, 760, true, 0.5f, 0.9f, 10));
		assertPlaced(510, 0.5f, false, HudPlacement.place(1000, 761, true, 0.5f, 0.9f, 10));
		assertPlaced(910, 0.5f, false, HudPlacement.place(1000, 10, true, 0.9f, 0.5f, 10));
	}
}
