package com.valroto.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Job 1: the host starts GameMidlet, whose one canvas and game thread run the logo splash into the
 * sound question.
 */
public class StartTest {

	@Test
	public void splashLeadsToSoundQuestion() {
		Phone.start();
		Phone.serially();
		assertSame(Phone.get(GameMidlet.class, "gameView"), Phone.display().getCurrent());
		assertEquals(1, Phone.gameThreads());
		assertEquals(6, Phone.state());
		LinkGame game = Phone.game();
		Phone.waitFor("tick 10", () -> Phone.intField("splashTimer") >= 10);
		assertEquals(0xFFFFFF, Phone.pixel(5, 5));
		Phone.waitFor("tick 30", () -> Phone.intField("splashTimer") >= 30);
		assertEquals(0x000000, Phone.pixel(5, 5));
		Phone.waitFor("the sound question", () -> Phone.state() == 18);
		assertSame(game, Phone.game());
	}
}
