/*
 * Checks the main menu's five entries in levelSel: UP from entry 0 wraps to 4, RIGHT from 4 wraps
 * to 0, and the exit asks for a confirm before the MIDlet is destroyed.
 */
package com.valroto.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 3: the main menu's entries, with wrap, and the exit with its confirm.
 */
public class MainMenuTest {

	private static int entry() {
		return ((Byte) Phone.get(Phone.game(), "levelSel")).intValue();
	}

	@Test
	public void entriesWrapAndExitAsksFirst() {
		Phone.start();
		LinkGame game = Phone.play(3);
		Phone.press(Phone.UP);
		assertEquals(4, entry());
		Phone.press(Phone.RIGHT);
		assertEquals(0, entry());
		// KEY_NUM6 moves right to 1 as RIGHT does, so LEFT brings it back to 0.
		Phone.press(Canvas.KEY_NUM6, Phone.LEFT);
		assertEquals(0, entry());
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(18, Phone.state());
		// Leaving the sound page with the right soft key, two LEFT moves wrap to the exit entry,
		// whose left soft key asks to confirm.
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT, Phone.LEFT, Phone.LEFT_SOFT);
		assertTrue(game.exitConfirm);
		assertEquals(0x000000, Phone.pixel(5, 5));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(game.exitConfirm);
		assertEquals(3, Phone.state());
		Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
		assertTrue(Phone.destroyed());
	}
}
