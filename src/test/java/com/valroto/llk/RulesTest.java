/*
 * Checks the rules play rests on, each in isolation: which cells link, how stored points give a
 * rank, which mask each key sets, and how the text box breaks and scrolls. Boards are built by
 * hand, the record store is written directly, and key events go through the display while the game
 * loop is paused, so the raw mask can be read before a frame takes it.
 */
package com.valroto.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.ImageUtil;
import unnamed.TextBox;

/**
 * The rules the jobs rest on: linking, rank, key masks and the text box. The host gives the record
 * store, the fonts and the canvas.
 */
public class RulesTest {

	@BeforeClass
	public static void startPhone() {
		Phone.start();
	}

	/** An empty board holding only the given tiles, each as {row, column, pattern}. */
	private static Board board(int[]... tiles) {
		// Every cell is cleared first, so only the listed tiles stand; the tests use pattern 9 for
		// a blocking tile.
		Board board = new Board(18);
		for (int[] row : board.grid) {
			Arrays.fill(row, 0);
		}
		for (int[] t : tiles) {
			board.grid[t[0]][t[1]] = t[2];
		}
		return board;
	}

	private static boolean links(Board board, int ax, int ay, int bx, int by) {
		return board.canConnect(new Point(ax, ay), new Point(bx, by));
	}

	@Test
	public void canConnectTakesUpToThreeLinesThroughEmptyCells() {
		assertTrue("row", links(board(new int[] { 5, 1, 1 }, new int[] { 5, 4, 1 }), 5, 1, 5, 4));
		assertTrue("column", links(board(new int[] { 2, 3, 1 }, new int[] { 6, 3, 1 }), 2, 3, 6, 3));
		// The tile at (2, 6) blocks that corner, so the link must turn at (5, 2); in "two corners"
		// the tile between them on row 3 forces a path around it.
		assertTrue("one corner", links(board(new int[] { 2, 2, 1 }, new int[] { 5, 6, 1 }, new int[] { 2, 6, 9 }), 2, 2, 5, 6));
		assertTrue("two corners", links(board(new int[] { 3, 3, 1 }, new int[] { 3, 6, 1 }, new int[] { 3, 4, 9 }), 3, 3, 3, 6));
		// Both neighbours of (0, 0) are filled, so no line can leave it.
		assertFalse("blocked", links(board(new int[] { 0, 0, 1 }, new int[] { 5, 5, 1 }, new int[] { 0, 1, 9 },
				new int[] { 1, 0, 9 }), 0, 0, 5, 5));
		assertFalse("other pattern", links(board(new int[] { 4, 4, 1 }, new int[] { 4, 5, 2 }), 4, 4, 4, 5));
		assertFalse("itself", links(board(new int[] { 4, 4, 1 }), 4, 4, 4, 4));
	}

	@Test
	public void rankComesFromThePointsReadBackOnTheNextStart() throws Exception {
		// 1184 points give rank 3 and 26600 give rank 17.
		int[] points = { 1184, 26600 };
		int[] ranks = { 3, 17 };
		for (int i = 0; i < points.length; i++) {
			// Created first so the LLK_NEW store exists before it is opened without creation.
			new LinkGame();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int j = 0; j < 6; j++) {
				out.writeInt(0);
			}
			out.writeInt(points[i]);
			RecordStore store = RecordStore.openRecordStore("LLK_NEW", false);
			// 28 bytes: seven four-byte ints, six zeros and then the points.
			store.setRecord(1, bytes.toByteArray(), 0, 28);
			store.closeRecordStore();
			LinkGame game = new LinkGame();
			assertEquals(points[i], ((int[]) Phone.get(game, "scores"))[6]);
			// A second LinkGame reads the record back when constructed; entering state 9 then sets
			// rankIndex from the seventh int.
			game.onSelect((byte) 9);
			assertEquals(ranks[i], Phone.get(game, "rankIndex"));
		}
	}

	@Test
	public void numberKeyAndGameActionSetTheSameMask() {
		GameCanvas canvas = (GameCanvas) Phone.get(GameMidlet.class, "gameView");
		// A paused loop never calls takeKeys, so keyPressed's bits stay on the canvas to be read.
		canvas.setPaused(true);
		try {
			int[][] keys = { { Canvas.KEY_NUM2, Phone.UP }, { Canvas.KEY_NUM8, Phone.DOWN }, { Canvas.KEY_NUM4, Phone.LEFT },
					{ Canvas.KEY_NUM6, Phone.RIGHT }, { Canvas.KEY_NUM5, Phone.FIRE } };
			// Number key and game action set disjoint bits: KEY_NUM2 gives 1 << 2 = 4 and UP 1 <<
			// 10 = 1024, 1028 together; KEY_NUM5 gives 32 and FIRE 16384, 16416.
			int[] masks = { 1028, 2304, 4112, 8256, 16416 };
			for (int i = 0; i < keys.length; i++) {
				int number = mask(canvas, keys[i][0]);
				int action = mask(canvas, keys[i][1]);
				assertEquals(0, number & action);
				assertEquals(masks[i], number | action);
			}
			// Soft keys -6 and -7 set bits 15 and 16, 32768 and 65536.
			assertEquals(32768, mask(canvas, Phone.LEFT_SOFT));
			assertEquals(65536, mask(canvas, Phone.RIGHT_SOFT));
		} finally {
			canvas.setPaused(false);
		}
	}

	/**
	 * Clears the field, sends one key through the display, waits for the event thread, then reads
	 * what keyPressed ORed in.
	 */
	private static int mask(GameCanvas canvas, int key) {
		Phone.set(canvas, "keys", 0);
		Phone.display().keyPressed(key);
		Phone.serially();
		return ((Integer) Phone.get(canvas, "keys")).intValue();
	}

	@Test
	public void textBoxBreaksLinesAndScrollsBetweenItsEnds() {
		TextBox box = new TextBox();
		int height = ImageUtil.font.getHeight();
		// The box is four characters wide plus one pixel and two lines high: '\n' ends the first
		// line after one character, and the ten after it break into four, four and two.
		box.setText("字\n字字字字字字字字字字", ImageUtil.font, 0, 0, ImageUtil.font.stringWidth("字字字字") + 1, height * 2, 0);
		assertEquals(Arrays.asList("字", "字字字字", "字字字字", "字字"), Phone.get(box, "lines"));
		assertFalse(box.canScrollUp());
		for (int i = 0; i < 4; i++) {
			box.scrollDown();
		}
		// Scrolling down stops once top + 2 visible lines reaches the 4 lines, so four tries leave
		// top at 2, and four tries up bring it back to 0.
		assertEquals(2, Phone.get(box, "top"));
		assertFalse(box.canScrollDown());
		for (int i = 0; i < 4; i++) {
			box.scrollUp();
		}
		assertEquals(0, Phone.get(box, "top"));
		assertTrue(box.canScrollDown());
	}
}
