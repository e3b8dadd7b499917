/*
 * Drives the splash screens through the emulated phone: the sound prompt, where the left soft key
 * turns music on and the right one leaves it off, each going to the logo intro, then the page
 * where either soft key ends the MIDlet.
 */
package com.valroto.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Job 12: BaseScreen's splash with the sound prompt (110), the logo intro (111) and the "more
 * games" page (109), entered through onSelect.
 */
public class BaseScreenTest {

	@Test
	public void splashIntroAndMoreGamesPage() {
		Phone.start();
		List<String> messages = new Vector<String>();
		Message.addListener((level, title, text, throwable) -> messages.add(text));

		Phone.play(110);
		// A press before ten frames have passed leaves the prompt in place, so the test waits on
		// frameCounter before answering.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(110, Phone.state());
		Phone.waitFor("the sound prompt", () -> Phone.intField("frameCounter") >= 10);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(BaseScreen.soundOn);
		assertEquals("/bbx/sound1.mid", Phone.get(BaseScreen.sound, "currentUrl"));
		assertEquals(111, Phone.state());
		Phone.waitFor("the main menu", () -> Phone.state() == 3);
		assertEquals("/bg.mid", Phone.get(BaseScreen.sound, "currentUrl"));
		assertEquals(-1, Phone.get(BaseScreen.sound, "loopCount"));

		Phone.play(110);
		Phone.waitFor("the sound prompt", () -> Phone.intField("frameCounter") >= 10);
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(BaseScreen.soundOn);
		assertEquals(111, Phone.state());

		Phone.play(109);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the website", () -> messages.stream().anyMatch(m -> m.contains("http://games.example")));
		assertTrue(Phone.destroyed());
		Phone.waitFor("the game loop to end", () -> Phone.gameThreads() == 0);

		// The previous press destroyed the MIDlet, so a new one is started before the right soft
		// key is checked.
		Phone.start();
		Phone.play(109);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.destroyed());
		Phone.waitFor("the game loop to end", () -> Phone.gameThreads() == 0);
	}
}
