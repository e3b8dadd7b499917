/*
 * Plays whole rounds through the emulated phone: each test builds a LinkGame in a given state,
 * hands it to the running game thread, presses keys, and reads or writes the game's private fields
 * by reflection. Board grids and counters are set between presses, after press has waited for the
 * loop to finish its frame. Setting lastTick to Long.MAX_VALUE holds the clock still. All tests in
 * the class share the one phone started before them.
 */
package com.valroto.llk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

import unnamed.Billing;
import unnamed.GameConfig;

/**
 * Jobs 2 and 4 to 11 and 13, each on a new game handed to the running game thread.
 */
public class GameTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	/**
	 * Deep copy, so later assertions compare against the board as it was and not the arrays the
	 * game keeps changing.
	 */
	private static int[][] copy(int[][] grid) {
		int[][] c = new int[grid.length][];
		for (int i = 0; i < grid.length; i++) {
			c[i] = grid[i].clone();
		}
		return c;
	}

	private static Point cursor() {
		return (Point) Phone.get(Phone.game(), "cursor");
	}

	/** Gives the tile under the cursor a twin beside it and returns the key that reaches it. */
	private static int twinBesideCursor() {
		// c.x indexes the grid's first dimension and c.y the second; y below 8 puts the twin at y
		// + 1, reached with RIGHT, and y 8 puts it at y - 1, reached with LEFT.
		Point c = cursor();
		int[][] grid = Phone.board().grid;
		grid[c.x][c.y < 8 ? c.y + 1 : c.y - 1] = grid[c.x][c.y];
		return c.y < 8 ? Phone.RIGHT : Phone.LEFT;
	}

	/** Leaves only the cursor's tile and its twin on the board, and stops the clock. */
	private static int lastPair(int moveCount, int elapsed) {
		// Leaves two matching tiles side by side with remaining set to 2, so FIRE, the returned
		// key, FIRE removes the last pair and wins; moveCount and elapsed then feed the score.
		LinkGame game = Phone.game();
		Phone.set(game, "lastTick", Long.MAX_VALUE);
		Point c = cursor();
		int[][] grid = Phone.board().grid;
		int tile = grid[c.x][c.y];
		for (int i = 0; i < grid.length; i++) {
			Arrays.fill(grid[i], 0);
		}
		grid[c.x][c.y] = tile;
		int key = twinBesideCursor();
		Phone.set(Phone.board(), "remaining", 2);
		Phone.set(game, "moveCount", moveCount);
		Phone.set(game, "elapsed", elapsed);
		return key;
	}

	@Test
	public void soundQuestionSwitchesMusicAndReturnsToThePausedGame() {
		// State 18 asks about sound; the left soft key switches the looping menu music on and goes
		// to the main menu, state 3.
		Phone.play(18);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(BaseScreen.soundOn);
		assertEquals("/bg.mid", Phone.get(BaseScreen.sound, "currentUrl"));
		assertEquals(-1, Phone.get(BaseScreen.sound, "loopCount"));
		assertNotNull(Phone.get(BaseScreen.sound, "player"));
		assertEquals(3, Phone.state());

		LinkGame game = Phone.play(7);
		int[][] board = copy(Phone.board().grid);
		// From play, state 7, two DOWN presses and FIRE in the left soft key menu reach the sound
		// question; answering no stops the player and returns to the game paused, board unchanged.
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(18, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(BaseScreen.soundOn);
		assertNull(Phone.get(BaseScreen.sound, "player"));
		assertEquals(7, Phone.state());
		assertTrue((Boolean) Phone.get(game, "paused"));
		assertArrayEquals(board, Phone.board().grid);
	}

	@Test
	public void helpAndAboutScrollAndGoBack() {
		GameConfig config = GameConfig.getInstance();
		String rules = config.getRules();
		// a longer text than the box holds, so that it scrolls
		config.setRules(rules + "\n" + rules);
		// From the main menu, two RIGHT moves and FIRE open the help page, state 5.
		LinkGame game = Phone.play(3);
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		// Restored right after the page was laid out, so the doubled text stays out of later tests
		// while the box keeps its lines.
		config.setRules(rules);
		assertEquals(5, Phone.state());
		// The first line ends at the rules' first '\n', showing the box breaks there.
		assertEquals(rules.substring(0, rules.indexOf('\n')), ((Vector) Phone.get(game.textBox, "lines")).elementAt(0));
		assertFalse(game.textBox.canScrollUp());
		assertTrue(game.textBox.canScrollDown());
		Phone.press(Phone.DOWN);
		assertTrue(game.textBox.canScrollUp());
		Phone.press(Phone.UP);
		assertFalse(game.textBox.canScrollUp());
		// Back to the menu, one more entry to the right opens the about page, state 2.
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT, Phone.FIRE);
		assertEquals(2, Phone.state());
		String about = GameConfig.getInstance().getAbout();
		assertEquals(about.substring(0, about.indexOf('\n')), ((Vector) Phone.get(game.textBox, "lines")).elementAt(0));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.state());
	}

	@Test
	public void startGameIsLockedUntilPaidThenStoryAndRankPage() {
		// Without an unlock, FIRE on the first menu entry leaves the menu in place.
		LinkGame game = Phone.play(3);
		Phone.press(Phone.FIRE);
		assertEquals(3, Phone.state());
		// Swaps in a Billing that reports every item unlocked; finally puts a plain one back as it
		// was at the start.
		Billing.instance = new Billing() {
			public boolean isUnlocked(int item) {
				return true;
			}
		};
		try {
			Phone.press(Phone.FIRE);
			assertEquals(20, Phone.state());
			assertFalse(((Vector) Phone.get(game.textBox, "lines")).isEmpty());
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(1, Phone.intField("phase"));
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(3, Phone.state());
			// FIRE then two left soft presses go from the menu through the story page into play,
			// state 7.
			Phone.press(Phone.FIRE, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
			assertEquals(7, Phone.state());
		} finally {
			Billing.instance = new Billing();
		}
	}

	@Test
	public void playMovesSelectsAndRemovesLinkedPairs() {
		Phone.play(7);
		// 18 patterns x 4 = 72 tiles plus 27 empty cells fill the 11 x 9 = 99 cells.
		int[] count = new int[19];
		for (int[] row : Phone.board().grid) {
			for (int tile : row) {
				count[tile]++;
			}
		}
		assertEquals(27, count[0]);
		for (int tile = 1; tile <= 18; tile++) {
			assertEquals(4, count[tile]);
		}
		Point c = cursor();
		int x = c.x, y = c.y;
		// Moves wrap: stepping back from 0 lands on the last index, so (x + 10) % 11 and (y + 8) %
		// 9 give one step back on either axis.
		Phone.press(Phone.UP, Phone.LEFT);
		assertEquals((x + 10) % 11, c.x);
		assertEquals((y + 8) % 9, c.y);
		Phone.press(Phone.DOWN, Phone.RIGHT);
		assertEquals(x, c.x);
		assertEquals(y, c.y);

		Point selected = (Point) Phone.get(Phone.game(), "selected");
		int key = twinBesideCursor();
		// The first FIRE selects the cursor's cell and a second FIRE on it cancels, putting
		// selected.x back to -1.
		Phone.press(Phone.FIRE);
		assertEquals(x, selected.x);
		assertEquals(y, selected.y);
		Phone.press(Phone.FIRE);
		assertEquals(-1, selected.x);
		// A matched pair brings elapsed from 50 down to about 30; the range 30 to 34 allows for
		// seconds ticking while the vanishing animation runs.
		Phone.set(Phone.game(), "elapsed", 50);
		Phone.press(Phone.FIRE, key, Phone.FIRE);
		assertEquals(0, Phone.board().grid[x][y]);
		assertEquals(0, Phone.board().grid[c.x][c.y]);
		// 72 tiles less the removed pair gives 70.
		assertEquals(70, Phone.board().getRemaining());
		Phone.waitFor("the vanishing animation", () -> ((NodeList) Phone.get(Phone.game(), "moveList")).head == null);
		int elapsed = Phone.intField("elapsed");
		assertTrue("elapsed " + elapsed, elapsed >= 30 && elapsed <= 34);

		// the time bar: white for the time used, red for the time left
		Phone.set(Phone.game(), "elapsed", 36);
		Phone.set(Phone.game(), "lastTick", Long.MAX_VALUE);
		// Any key makes the loop paint a frame, and press waits for it before the pixels are read.
		Phone.press(Canvas.KEY_NUM0);
		assertEquals(0xFFFFFF, Phone.pixel(60, 291));
		assertEquals(0xFF0000, Phone.pixel(180, 291));
	}

	@Test
	public void powerupsRemoveAPairReshuffleAndResetTheClock() {
		Phone.play(7);
		Board board = Phone.board();
		// The first options entry removes a pair, 72 tiles becoming 70, and closes the options.
		Phone.press(Phone.RIGHT_SOFT, Phone.FIRE);
		assertEquals(70, board.getRemaining());
		assertFalse((Boolean) Phone.get(Phone.game(), "optionsOpen"));

		int[][] before = copy(board.grid);
		// The second entry reshuffles: each cell stays empty or filled as before and each pattern
		// keeps its count, but the layout changes.
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		int[] tilesBefore = new int[19], tilesAfter = new int[19];
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 9; j++) {
				assertEquals(before[i][j] == 0, board.grid[i][j] == 0);
				tilesBefore[before[i][j]]++;
				tilesAfter[board.grid[i][j]]++;
			}
		}
		assertArrayEquals(tilesBefore, tilesAfter);
		assertFalse(Arrays.deepEquals(before, board.grid));

		Phone.set(Phone.game(), "elapsed", 40);
		// The third entry resets the clock; having used one of each, all three powerup counts are
		// 0.
		Phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
		assertTrue(Phone.intField("elapsed") <= 1);
		assertArrayEquals(new int[] { 0, 0, 0 }, (int[]) Phone.get(Phone.game(), "powerupCounts"));

		// Two right soft presses open and close the options without choosing anything.
		Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
		assertFalse((Boolean) Phone.get(Phone.game(), "optionsOpen"));
	}

	@Test
	public void pauseMenuStopsTheClockAndKeepsTheBoard() {
		LinkGame game = Phone.play(7);
		int[][] board = copy(Phone.board().grid);
		// The options menu holds the clock: elapsed set to 10 is still 10 after 1.5 seconds.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.set(game, "elapsed", 10);
		Phone.sleep(1500);
		assertEquals(10, Phone.intField("elapsed"));
		// After closing the options, the left soft key pauses the game, and a paused clock also
		// stays at 10 until FIRE resumes.
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		assertTrue((Boolean) Phone.get(game, "paused"));
		Phone.sleep(1500);
		assertEquals(10, Phone.intField("elapsed"));
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get(game, "paused"));

		// The pause menu's second entry shows ranks and its third the help page; leaving help
		// returns to play still paused, board unchanged.
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
		assertTrue((Boolean) Phone.get(game, "showingRanks"));
		Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertEquals(5, Phone.state());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, Phone.state());
		assertTrue((Boolean) Phone.get(game, "paused"));
		assertArrayEquals(board, Phone.board().grid);

		// DOWN and FIRE ask to confirm leaving; the black pixel at (5, 5) shows the confirm is
		// painted, and the right soft key dismisses it.
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(game.backConfirm);
		assertEquals(0x000000, Phone.pixel(5, 5));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(game.backConfirm);
		// Confirming goes to the main menu and clears paused.
		Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
		assertEquals(3, Phone.state());
		assertFalse((Boolean) Phone.get(game, "paused"));
	}

	@Test
	public void timeUpOffersANewBoardOrTheMenu() {
		Phone.play(7);
		Board first = Phone.board();
		Phone.press(Phone.DOWN);
		// Setting elapsed to the board's cell count is enough for the game to reach state 9, time
		// up.
		Phone.set(Phone.game(), "elapsed", first.getCellCount());
		Phone.waitFor("time up", () -> Phone.state() == 9);
		// The left soft key deals a new board with its own clock and move count; at the second
		// time up the right soft key goes to the menu.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(7, Phone.state());
		assertNotSame(first, Phone.board());
		assertTrue(Phone.intField("elapsed") <= 1);
		// the new game counts its own moves
		assertEquals(0, Phone.intField("moveCount"));
		Phone.set(Phone.game(), "elapsed", first.getCellCount());
		Phone.waitFor("time up", () -> Phone.state() == 9);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.state());
	}

	@Test
	public void winScoresAndKeepsThePointsInTheRecordStore() throws Exception {
		Phone.play(7);
		// lastPair(49, 60) plus the winning press makes 50 moves in 60 seconds.
		Phone.press(Phone.FIRE, lastPair(49, 60), Phone.FIRE);
		assertEquals(10, Phone.state());
		// 50 moves x 8 - 60 s, plus 72 x 12 - 50 moves, plus 3 powerups x 10
		assertEquals(340 + 814 + 30, Phone.intField("score"));
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(7, Phone.state());
		// The second win starts from moveCount 0, so it counts 1 move.
		Phone.press(Phone.FIRE, lastPair(0, 60), Phone.FIRE);
		assertEquals(10, Phone.state());
		// 1 move x 8 - 60 s is below 0 and counts 0
		assertEquals(0 + 863 + 30, Phone.intField("score"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, Phone.state());

		// Record 1 of LLK_NEW holds seven ints: the first is 1184, the first round's score, and
		// the seventh 1184 + 893 = 2077, the sum of both rounds.
		RecordStore store = RecordStore.openRecordStore("LLK_NEW", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		int[] scores = new int[7];
		for (int i = 0; i < 7; i++) {
			scores[i] = in.readInt();
		}
		assertEquals(1184, scores[0]);
		assertEquals(1184 + 893, scores[6]);

		// the clock ticking before the paint that finds the empty board is no deadlock
		LinkGame game = new LinkGame();
		game.onSelect((byte) 7);
		Board board = (Board) Phone.get(game, "board");
		for (int[] row : board.grid) {
			Arrays.fill(row, 0);
		}
		Phone.set(board, "remaining", 0);
		// lastTick 0 makes the clock due at once, so onTick runs on the empty board before any
		// paint.
		Phone.set(game, "lastTick", 0L);
		game.onTick();
		assertEquals(7, ((Byte) Phone.get(game, "state")).intValue());
		game.paint(Image.createImage(240, 320).getGraphics());
		assertEquals(10, ((Byte) Phone.get(game, "state")).intValue());
	}

	@Test
	public void deadlockDealsANewBoardOnAnyKey() {
		Phone.play(7);
		// Each filled cell gets a pattern of its own, i * 9 + j + 1 (cell 1, 2 gets 12), so no
		// pair can link and the game reaches state 21.
		int[][] grid = Phone.board().grid;
		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 9; j++) {
				grid[i][j] = grid[i][j] == 0 ? 0 : i * 9 + j + 1;
			}
		}
		Phone.waitFor("the deadlock", () -> Phone.state() == 21);
		// Any key, here number 1, deals a new board and returns to play; the old grid array is no
		// longer the board's.
		Phone.press(Canvas.KEY_NUM1);
		assertEquals(7, Phone.state());
		assertNotSame(grid, Phone.board().grid);
	}

	@Test
	public void pauseAndResumeKeepTheCanvasAndThreadAndGoOn() throws Exception {
		Phone.play(7);
		MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.getInstance());
		Object canvas = Phone.get(GameMidlet.class, "gameView");
		// pauseApp holds the clock at 10; startApp keeps the same canvas and its single game
		// thread, and the clock runs again.
		host.pauseApp();
		Phone.set(Phone.game(), "elapsed", 10);
		Phone.sleep(1500);
		assertEquals(10, Phone.intField("elapsed"));
		host.startApp();
		assertSame(canvas, Phone.get(GameMidlet.class, "gameView"));
		Phone.waitFor("the clock", () -> Phone.intField("elapsed") > 10);
		assertEquals(1, Phone.gameThreads());
	}
}
