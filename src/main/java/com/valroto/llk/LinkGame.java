/*
 * A link-matching tile game screen run as a byte state machine: enterState prepares each state,
 * paint draws it, keyPressed reacts to keys, and onTick drives the splash timer and the
 * once-a-second game clock. In state 7 the player moves a wrapping cursor over the board's 11 × 9
 * grid and picks two tiles. When board.canConnect allows the pair, both are cleared and queued in
 * moveList, so paintGame can animate them and refund time. Clearing the board scores the game in
 * paintGame and moves to state 10, where either key adds the score to the saved totals. Running
 * out of time leads to state 9, and a board with no linkable pair leads to state 21. The paused,
 * optionsOpen and showingRanks flags and the inherited confirm flags layer menus over state 7
 * without changing the state.
 */
package com.valroto.llk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Billing;
import unnamed.TextBox;
import unnamed.ImageUtil;

public final class LinkGame extends BaseScreen {
	private Font font = null;
	private Board board = null;
	/**
	 * Cleared cells still playing their vanishing animation; each node's state counts the paint
	 * calls it has been drawn in.
	 */
	private NodeList moveList;
	/**
	 * x is the row (0..10) and y the column (0..8), matching grid[x][y]; painting turns y into the
	 * horizontal position.
	 */
	private Point cursor = null;
	/**
	 * First tile picked for a pair; -1 in x or y is treated as nothing picked.
	 */
	private Point selected = null;
	// seconds taken off the elapsed time for every removed tile
	private static int timeRefund = 10;
	private boolean showingRanks = false;
	/**
	 * Time limit in seconds, set from the board's cell count; elapsed counts up toward it and is
	 * pulled back by refunds and by the third power-up.
	 */
	private int maxTime = 0;
	private int elapsed = 0;
	/**
	 * Pause menu entries, each a row index into /cd-2.png.
	 */
	private int[] menuIndexes = { 0, 1, 2, 3, 4 };
	private int menuSel = 0;
	/**
	 * Codes used here: 2 about text, 3 main menu, 5 rules text, 6 logo splash, 7 playing, 8 menu,
	 * 9 time up, 10 board cleared, 18 sound prompt, 20 story then ranks, 21 no linkable pair; 109,
	 * 110 and 111 go to inherited helpers.
	 */
	private byte state;
	private int moveCount = 0;
	private RecordStore recordStore;
	private boolean paused = false;
	private boolean optionsOpen = false;
	private int optionSel = 0;
	/**
	 * Position in levelIcons, wrapped in both directions by the main menu keys.
	 */
	private byte levelSel = 0;
	private static String[] optionNames = { "\u4e0d\u53ef\u963b\u6321", "\u6307\u8def\u660e\u706f", "\u7075\u673a\u4e00\u52a8" };
	/**
	 * Uses left of each entry in optionNames, at the same index; reset to one each by every new
	 * game.
	 */
	private int[] powerupCounts = new int[3];
	private int bgIndex = 0;
	// 0..5: best scores, 6: accumulated points
	private int[] scores = new int[7];
	/**
	 * Score of the last cleared board, written by paintGame and added to the totals by addScore.
	 */
	private int score = 100;
	private byte shuffleCount = 0;
	/**
	 * Sub-step of state 20: 0 shows the story text, anything else the rank screen.
	 */
	private int phase = 0;
	/**
	 * Counts ticks in state 6: below 20 the first logo shows, 20 to 39 the second, and at 40 the
	 * game moves to the sound prompt.
	 */
	private int splashTimer = 0;
	/**
	 * Rank i holds while the accumulated points divided by 100 are below rankThresholds[i], so
	 * each value is in hundreds of points.
	 */
	private static final int[] rankThresholds = { 3, 6, 10, 15, 21, 28, 36, 45, 55, 66, 78, 91, 105, 120, 136, 148, 166, 266 };

	private static final String[] rankNames = { "\u5e73\u6c11", "\u8425\u9020\u5b98", "\u76d1\u5bdf\u5b98", "\u6267\u653f\u5b98",
			"\u90fd\u5c09", "\u5927\u796d\u53f8", "\u5927\u6cd5\u5b98", "\u7981\u536b\u5b98", "\u51c6\u5c06",
			"\u5185\u52a1\u5b98", "\u4ee3\u7406\u5b98 ", "\u7763\u5bdf\u4f7f", "\u8d22\u653f\u4f7f",
			"\u4fdd\u6c11\u5b98", "\u526f\u519b\u5e05", "\u603b\u7763", "\u5c06\u519b", "\u5927\u5143\u5e05" };
	private int rankIndex = 0;
	// main menu entries, each a row of /cd.png
	private int[] levelIcons = { 0, 3, 4, 5, 6 };
	/**
	 * Time in milliseconds of the last counted second; starting at 0 makes the first check in
	 * onTick pass at once.
	 */
	private long lastTick;

	/**
	 * Starts on the logo splash and reads the saved scores, which also creates record 1 on first
	 * run so saveScores can later overwrite it.
	 */
	public LinkGame() {
		font = ImageUtil.font;
		enterState((byte) 6);

		loadScores();
	}

	/**
	 * Sets the state, then builds what that state needs; each call ends by releasing ImageUtil's
	 * resources and requesting garbage collection, including for states with no setup.
	 */
	private void enterState(byte s) {
		this.state = s;
		switch (state) {
		case 2:
			if (textBox == null) {
				textBox = new TextBox();
			}
			// The text box is shared by states 2, 5 and 20 and created once, on first use.
			textBox.setText(config.getAbout(), font, 20, 30, screenWidth - 40, screenHeight - 60, 0);
			textBox.scrollTo(0);
			break;

		case 5:
			if (textBox == null) {
				textBox = new TextBox();
			}
			textBox.setText(config.getRules(), font, 20, 30, screenWidth - 40, screenHeight - 60, 0);
			textBox.scrollTo(0);
			break;

		case 7:
			// Picks the background number used to build /d<n>.png for the game, time-up and
			// options screens.
			bgIndex = ImageUtil.random(1, 3);
			moveList = new NodeList();
			board = new Board(18);
			cursor = new Point(0, 0);
			selected = new Point();
			// start the cursor on the first occupied cell
			search: for (int j = 0; j < 11; j++) {
				for (int k = 0; k < 9; k++) {
					if (board.grid[j][k] > 0) {
						cursor.x = j;
						cursor.y = k;
						break search;
					}
				}
			}
			// If no cell is occupied, the cursor stays at (0, 0).
			powerupCounts = new int[] { 1, 1, 1 };
			// maxTime is the cell count, so a larger board gets a longer time limit; elapsed and
			// moveCount start again for every new board.
			maxTime = board.getCellCount();
			elapsed = 0;
			moveCount = 0;
			setPaused(false);
			break;

		case 9:
		case 10:
			// States 9 and 10 refresh rankIndex from the stored scores before paintScore shows it.
			computeRank();
			break;

		case 20:
			computeRank();
			if (textBox == null) {
				textBox = new TextBox();
			}
			textBox.setText("\u5728\u53e4\u7f57\u9a6c\u795e\u8bdd\u4e2d\uff0c\u4e07\u7269\u5728\u8d6b\u62c9\u65af\u548c\u5965\u6797\u5df4\u65af\u4e0a\u5f62\u6210\u4e86\u3002\u6ce2\u585e\u51ac\u638c\u7ba1\u6d77\u6d0b\uff0c\u54c8\u5f97\u65af\u638c\u7ba1\u5730\u4e0b\uff0c\u5b99\u65af\u4e3b\u5bb0\u4e16\u754c\u3002\u4f46\u662f\u6240\u6709\u4eba\u90fd\u4e0d\u6ee1\u8db3\u4e8e\u73b0\u72b6\uff0c\u4e8e\u662f\u795e\u548c\u4eba\u7c7b\u4e4b\u95f4\u5c31\u4ea7\u751f\u4e86\u4e00\u4e2a\u83ab\u5927\u7684\u9634\u8c0b\u3002\u7f57\u9a6c\u7edf\u6cbb\u8005\u767b\u95e8\u62dc\u8bbf\u5723\u4eba\u76d6\u4e4c\u65af\uff0c\u5e0c\u671b\u4ed6\u80fd\u4ece\u90a3\u4e9b\u4e0d\u5e73\u5e38\u7684\u7f8e\u4e3d\u7684\u77f3\u5934\u4e2d\u627e\u51fa\u53ef\u6015\u7684\u9634\u8c0b\uff0c\u62ef\u6551\u8fd9\u4e2a\u5373\u5c06\u6218\u706b\u5f25\u6f2b\u7684\u4e16\u754c\u3002\u3002\u3002\u3002",
					font, 20, 30, screenWidth - 40, screenHeight - 60, 0);
			textBox.scrollTo(0);
			// Reset so the story text is shown before the rank screen.
			phase = 0;
			break;

		case 109:
			showPromo();
			break;

		default:
			break;
		}
		ImageUtil.release();
		System.gc();
	}

	public final void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
		case 2:
			g.drawImage(Assets.loadImage("bj"), 0, 0, 20);
			g.setFont(Assets.titleFont);
			g.setColor(0xFF0000);
			g.drawString("\u5173 \u4e8e", screenWidth >> 1, 10, 17);
			textBox.paint(g);
			if (textBox.canScrollDown()) {
				ImageUtil.drawImage(g, ImageUtil.loadImage("/xx.png"), (screenWidth >> 1) - 10, screenHeight - 2, 33);
			}
			if (textBox.canScrollUp()) {
				ImageUtil.drawImage(g, ImageUtil.loadImage("/ss.png"), (screenWidth >> 1) + 10, screenHeight - 2, 33);
			}
			drawSoftKeys(g, (byte) -1, (byte) 2);
			return;

		case 3:
			// On the main menu the exit question replaces the whole menu drawing.
			if (exitConfirm) {
				paintExitConfirm(g);
				break;
			}
			g.drawImage(ImageUtil.loadImage("/fm.png"), 0, 0, 0);
			g.drawImage(ImageUtil.loadImage("/fmrw.png"), Assets.screenWidth >> 1, 280, 3);
			// Draws the chosen entry as an 18-pixel-high row of /cd.png; for example, levelSel 2
			// gives levelIcons[2] = 4 and a source y of 72.
			ImageUtil.drawRegion(g, ImageUtil.loadImage("/cd.png"), 0, levelIcons[levelSel] * 18, 69, 18, 0,
					Assets.screenWidth >> 1, 280, 3);
			return;

		case 5:
			g.drawImage(Assets.loadImage("bj"), 0, 0, 0);
			g.setFont(Assets.titleFont);
			g.setColor(0xFF0000);
			g.drawString("\u5e2e \u52a9", screenWidth >> 1, 10, 17);
			textBox.paint(g);
			if (textBox.canScrollDown()) {
				ImageUtil.drawImage(g, ImageUtil.loadImage("/xx.png"), (screenWidth >> 1) - 10, screenHeight - 2, 33);
			}
			if (textBox.canScrollUp()) {
				ImageUtil.drawImage(g, ImageUtil.loadImage("/ss.png"), (screenWidth >> 1) + 10, screenHeight - 2, 33);
			}
			drawSoftKeys(g, (byte) -1, (byte) 2);
			return;

		case 6:
			if (splashTimer < 20) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xFFFFFF);
				g.drawImage(Assets.loadImage("logo0"), screenWidth >> 1, screenHeight >> 1, 3);
			} else if (splashTimer < 40) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				g.drawImage(Assets.loadImage("logo1"), screenWidth >> 1, screenHeight >> 1, 3);
			}
			break;

		case 7:
			paintGame(g);
			return;

		case 8:
			paintMenu(g);
			return;

		case 9:
			// time is up
			g.drawImage(ImageUtil.loadImage("/d" + bgIndex + ".png"), 0, 0, 20);
			g.setColor(0xFF0000);
			g.setFont(Assets.font);
			g.drawString("\u80dc\u8d25\u4e43\u5175\u5bb6\u5e38\u4e8b\uff0c", 120, 160 - font.getHeight(), 17);
			g.drawString("\u8bf7\u5927\u4fa0\u91cd\u65b0\u6765\u8fc7\uff01", 120, 160 + font.getHeight(), 17);
			// Restores a full 240 × 320 clip before the soft keys are drawn.
			g.setClip(0, 0, 240, 320);
			drawSoftKeys(g, (byte) 1, (byte) 2);
			return;

		case 10:
			paintScore(g);
			drawSoftKeys(g, (byte) 1, (byte) 2);
			return;

		case 18:
			g.drawImage(Assets.loadImage("bj"), 0, 0, 20);
			g.setColor(0xFF0000);
			g.drawString("\u5f00\u542f\u97f3\u6548\uff1f", screenWidth >> 1, screenHeight / 2, 33);
			drawSoftKeys(g, (byte) 3, (byte) 4);
			return;

		case 20:
			if (phase == 0) {
				g.drawImage(ImageUtil.loadImage("/bj.png"), 0, 0, 0);
				textBox.paint(g);
				if (textBox.canScrollDown()) {
					ImageUtil.drawImage(g, ImageUtil.loadImage("/xx.png"), (screenWidth >> 1) - 10, screenHeight - 2, 33);
				}
				if (textBox.canScrollUp()) {
					ImageUtil.drawImage(g, ImageUtil.loadImage("/ss.png"), (screenWidth >> 1) + 10, screenHeight - 2, 33);
				}
				drawSoftKeys(g, (byte) 1, (byte) -1);
			} else {
				paintScore(g);
				drawSoftKeys(g, (byte) 1, (byte) 2);
			}
			break;

		case 21:
			// no pair left that can be linked
			paintGame(g);
			g.drawString("\u6b7b\u5c40\uff0c\u8bf7\u91cd\u65b0\u518d\u6765\u3002", 120, (320 - font.getHeight()) / 2, 17);
			break;

		case 109:
			drawLastScreen(g);
			return;

		case 110:
			drawSplash(g);
			return;

		case 111:
			// drawIntro reports when the intro is done; the looping background music then starts
			// and the main menu opens.
			if (drawIntro(g)) {
				playSound("/bg.mid", -1);
				enterState((byte) 3);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Reloads the stored scores, then finds the first threshold above the points in hundreds; for
	 * 650 points, 6 fails 3 and 6 and passes 10, giving rank 2. At 26600 points or more no
	 * threshold is above, and the last rank is used.
	 */
	private void computeRank() {
		loadScores();
		int currentScore = scores[6] / 100;
		for (int i = 0; i < rankThresholds.length; i++) {
			if (currentScore < rankThresholds[i]) {
				rankIndex = i;
				return;
			}
		}
		rankIndex = rankThresholds.length - 1;
	}

	/**
	 * The tile sheet is cut into 23-pixel squares, with width/23 tiles per row; on a sheet 115
	 * pixels wide, value 7 is column 2, row 1, a source of (46, 23). The ax and ay arguments are
	 * not read.
	 */
	private static void drawCell(Graphics g, Image img, int ax, int ay, int value, int x, int y) {
		int cellWidth = img.getWidth() / 23;
		ImageUtil.drawRegion(g, img, (value % cellWidth) * 23, (value / cellWidth) * 23, 23, 23, 0, x, y, 0);
	}

	/**
	 * Draw order is background, tiles, options overlay, cursor, vanishing animations, win check,
	 * timer bar; the open options menu returns early and skips everything after the tiles, the win
	 * check included.
	 */
	private void paintGame(Graphics g) {
		if (paused) {
			paintMenu(g);
			return;
		}
		g.drawImage(ImageUtil.loadImage("/d" + bgIndex + ".png"), 0, 0, 20);
		for (int j = 0; j < 11; j++) {
			for (int k = 0; k < 9; k++) {
				if (board.grid[j][k] != 0) {
					// Grid values are tile kinds counted from 1, with 0 for an empty cell, so
					// value - 1 indexes the tile sheet.
					int value = board.grid[j][k] - 1;
					// Cells sit on a 24-pixel pitch, offset 13 pixels across and 19 down.
					int x = 1 + k * 24 + 12;
					int y = 1 + j * 24 + 18;
					// the selected tile blinks
					if (selected == null || selected.y != k || selected.x != j || ImageUtil.random(0, 1) == 1) {
						drawCell(g, Assets.loadImage("z"), 23, 23, value, x, y);
					}
				}
			}
		}
		if (optionsOpen) {
			paintOptions(g);
			drawSoftKeys(g, (byte) -1, (byte) 2);
			return;
		}
		Point c = cursor;
		if (c.x >= 0 && c.y >= 0) {
			final int x = c.y * 24 + 12 + 1;
			final int y = c.x * 24 + 18 + 1;
			final int animFrame = ImageUtil.random(0, 1);
			// /xu.png holds two 25-pixel cursor frames, one picked at random on each paint.
			ImageUtil.drawRegion(g, ImageUtil.loadImage("/xu.png"), animFrame == 0 ? 25 : 0, 0, 25, 25, 0, x, y - 1, 0);
		}
		// play the vanishing animation of removed tiles
		moveList.cursor = moveList.head;
		// Each removed tile plays frames 0 to 3, two paint calls apiece; at frame count 8 the last
		// image is drawn, the node is dropped and timeRefund seconds are taken off elapsed. Two nodes
		// per pair, so a pair gives back 2 × 10 = 20 seconds, floored at 0.
		while (moveList.cursor != null) {
			// A queued cell with a negative coordinate ends the whole paint here, so the win check
			// and timer bar are skipped for that frame.
			if (moveList.cursor.point.x < 0 || moveList.cursor.point.y < 0) {
				return;
			}
			int x = moveList.cursor.point.y * 24 + 12 + 1 + 5;
			int y = moveList.cursor.point.x * 24 + 18 + 1;
			final int animFrame = moveList.cursor.state / 2;
			if (animFrame == 4) {
				ImageUtil.drawRegion(g, ImageUtil.loadImage("/za.png"), 114, 0, 38, 40, 0, x - 12, y - 10, 0);
				ListNode tempNode = moveList.cursor.next;
				moveList.remove(moveList.cursor);
				moveList.cursor = tempNode;
				elapsed -= timeRefund;
				if (elapsed <= 0) {
					elapsed = 0;
				}
			} else {
				ImageUtil.drawRegion(g, ImageUtil.loadImage("/za.png"), animFrame * 38, 0, 38, 40, 0, x - 12, y - 10, 0);
				moveList.cursor.state++;
				moveList.cursor = moveList.cursor.next;
			}
		}

		// The score is 8 × moveCount − elapsed, floored at 0, plus 12 × cellCount − moveCount,
		// floored at 0, plus 10 per unused power-up. With 100 cells, 50 moves, 30 seconds elapsed
		// and two power-ups left, the result is 370 + 1150 + 20 = 1540.
		if (board.getRemaining() == 0) {
			int score = (moveCount << 3) - elapsed;
			score = score > 0 ? score : 0;
			final int t = (board.getCellCount() << 3) + (board.getCellCount() << 2) - moveCount;
			int powerScore = t > 0 ? t : 0;

			score += powerScore + (powerupCounts[0] + powerupCounts[1] + powerupCounts[2]) * 10;
			this.score = score;
			// Painting goes on after the state change, so the timer bar is still drawn once in
			// this frame.
			enterState((byte) 10);
		}
		int rectWidth = screenWidth - 5 - 5;
		int rectHeight = 10;
		int rectX = 5;
		int rectY = screenHeight - 30;
		g.setColor(0xFFFFFF);
		g.fillRect(rectX, rectY, rectWidth, rectHeight);
		g.setColor(0xff0000);
		// The red part shrinks from the left as time passes; on a 240-pixel screen the bar is 230
		// wide, and with elapsed 46 of 92 the red part starts at x 120 and is 115 wide.
		g.fillRect(rectX + rectWidth * elapsed / maxTime, rectY, rectWidth - rectWidth * elapsed / maxTime, rectHeight);
		g.setColor(0x000000);
		g.drawRect(rectX, rectY, rectWidth - 1, rectHeight - 1);
		drawSoftKeys(g, (byte) 0, (byte) 5);
	}

	/**
	 * Draws a black band three lines tall at y 100 with each power-up name and its remaining
	 * count, the chosen one in red.
	 */
	private void paintOptions(Graphics g) {
		g.drawImage(ImageUtil.loadImage("/d" + bgIndex + ".png"), 0, 0, 20);
		int y = 100;
		int mid = screenWidth >> 1;
		int linespace = font.getHeight() + 10;
		g.setColor(0x000000);
		g.fillRect(0, 100, screenWidth, linespace * 3);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawRect(0, 100, screenWidth, linespace * 3 - 1);
		for (int i = 0; i < optionNames.length; i++) {
			final boolean fSel = (i == optionSel);
			if (fSel) {
				g.setColor(0xFF0000);
			} else {
				g.setColor(0xFFFFFF);
			}
			g.drawString(optionNames[i] + "(" + powerupCounts[i] + ")", mid, y, 17);
			y += linespace;
		}
	}

	/**
	 * The back confirmation and the rank view each replace the list; otherwise five rows are drawn
	 * 20 pixels apart from y 100, with a 13-pixel bar behind the chosen row.
	 */
	private void paintMenu(Graphics g) {
		if (backConfirm) {
			paintBackConfirm(g);
			return;
		}
		if (showingRanks) {
			paintScore(g);
			drawSoftKeys(g, (byte) 1, (byte) -1);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int mid = screenWidth >> 1;
		int y = 100;
		for (int i = 0; i < menuIndexes.length; i++) {
			final boolean fSel = (menuSel == i);
			if (fSel) {
				g.setColor(0x662906);
				g.fillRect(0, y, screenWidth, 13);
			}
			int mi = menuIndexes[i];
			Image image = ImageUtil.loadImage("/cd-2.png");
			// /cd-2.png is split into five equal rows, and the menuIndexes value picks the row.
			int rowHeight = image.getHeight() / 5;
			ImageUtil.drawRegion(g, image, 0, rowHeight * mi, image.getWidth(), rowHeight, 0, mid, y, 17);
			y += 20;
		}
	}

	private void paintScore(Graphics g) {
		g.drawImage(ImageUtil.loadImage("/qy.png"), 0, 0, 0);
		g.setColor(0);
		g.setFont(font);
		g.drawString("\u5f53\u524d\u5b98\u8854\uff1a" + rankNames[rankIndex], 30, 50, 0);
		g.drawString("\u5f53\u524d\u70b9\u6570\uff1a" + scores[6], 30, 80, 0);
		g.drawString("\u6240\u9700\u70b9\u6570\uff1a"
				+ (rankIndex < rankThresholds.length ? rankThresholds[rankIndex] * 100
						: rankThresholds[rankThresholds.length - 1] * 100), 30, 110, 0);
		g.drawString("\u6700\u9ad8\u8bb0\u5f55\uff1a" + scores[0], 30, 140, 0);
		// The current score and the victory line appear only after a cleared board, not in states
		// 20 or 8.
		if (state == 10) {
			g.drawString("\u5f53\u524d\u5f97\u5206\uff1a" + score, 30, 170, 0);
			g.drawString("\u606d\u559c\u4f60\u83b7\u5f97\u80dc\u5229\uff01", 30, 200, 0);
		}
	}

	public final void keyPressed(int keyCode) {
		switch (state) {
		case 2:
			if (isKey(keyCode, 1028)) {
				textBox.scrollUp();
			} else if (isKey(keyCode, 2304)) {
				textBox.scrollDown();
			} else if (isKey(keyCode, 65536)) {
				enterState((byte) 3);
				textBox.clear();
			}
			break;

		case 3:
			if (exitConfirm) {
				if (isKey(keyCode, 32768)) {
					exitConfirm = false;
					sound.stop();
					GameMidlet.exitGame();
				} else if (isKey(keyCode, 65536)) {
					exitConfirm = false;
				}
			} else if (isKey(keyCode, 5140)) {
				// levelSel is a byte, so stepping below zero is caught here and wrapped to the
				// last entry.
				levelSel--;
				if (levelSel < 0) {
					levelSel = (byte) (levelIcons.length - 1);
				}
			} else if (isKey(keyCode, 12368)) {
				levelSel++;
				levelSel %= levelIcons.length;
			} else if (isKey(keyCode, 49184)) {
				// The action follows the icon row in levelIcons, not the menu position; row 0
				// needs Billing's unlock 0 before the story in state 20 can start.
				switch (levelIcons[levelSel]) {
				case 0:
					if (!Billing.instance.isUnlocked(0)) {
						Billing.instance.unlock(0, this);
					} else {
						enterState((byte) 20);
					}
					break;
				case 1:
					break;
				case 2:
					openWebsite();
					break;
				case 3:
					enterState((byte) 18);
					break;
				case 4:
					enterState((byte) 5);
					break;
				case 5:
					enterState((byte) 2);
					break;
				case 6:
					exitConfirm = true;
					break;
				default:
					break;
				}
			}
			break;

		case 5:
			if (isKey(keyCode, 1028)) {
				textBox.scrollUp();
			} else if (isKey(keyCode, 2304)) {
				textBox.scrollDown();
			} else if (isKey(keyCode, 65536)) {
				textBox.clear();
				// When the rules were opened from the pause menu, the state is set directly to 7,
				// because enterState(7) would deal a new board and reset the timer.
				if (paused) {
					state = 7;
				} else {
					enterState((byte) 3);
				}
			}
			break;

		case 7:
			if (optionsOpen) {
				if (isKey(keyCode, 1028)) {
					// Adding 2 modulo 3 steps up with wrap-around, so 0 goes to 2.
					optionSel = (optionSel + 2) % 3;
				} else if (isKey(keyCode, 2304)) {
					optionSel = (optionSel + 1) % 3;
				} else if (isKey(keyCode, 49184)) {
					switch (optionSel) {
					case 0:
						// removes the first pair that can be linked
						if (powerupCounts[0] > 0) {
							powerupCounts[0]--;
							shuffleCount++;
							Vector vec = new Vector();
							for (int j = 0; j < 11; j++) {
								for (int k = 0; k < 9; k++) {
									if (board.grid[j][k] != 0) {
										vec.addElement(new Point(j, k));
									}
								}
							}
							if (!vec.isEmpty()) {
								int m = vec.size();
								boolean found = false;
								// Takes the first linkable pair in row-major order; whether a tile
								// may pair with itself is left to canConnect.
								for (int first = 0; first < m; first++) {
									for (int second = 0; second < m; second++) {
										if (board.canConnect((Point) vec.elementAt(first), (Point) vec.elementAt(second))) {
											found = true;
											board.clearPair((Point) vec.elementAt(first), (Point) vec.elementAt(second));
											// The cleared cells are queued for the same animation
											// and refund as a manual match, and the selection is
											// dropped because that tile may be gone.
											moveList.append(new ListNode((Point) vec.elementAt(first)));
											moveList.append(new ListNode((Point) vec.elementAt(second)));
											selected.x = -1;
											selected.y = -1;
											System.gc();
											break;
										}
									}
									if (found) {
										break;
									}
								}
							}
						}
						break;
					case 1:
						if (powerupCounts[1] > 0) {
							powerupCounts[1]--;
							board.reshuffle();
						}
						break;
					case 2:
						if (powerupCounts[2] > 0) {
							powerupCounts[2]--;
							// Resets the clock, giving the full time limit again.
							elapsed = 0;
						}
						break;
					default:
						break;
					}
					// Any confirm closes the menu, even when the count was zero; closing also
					// restarts the second count.
					setOptionsOpen(false);
				} else if (isKey(keyCode, 65536)) {
					setOptionsOpen(false);
				}
			} else if (paused) {
				// While paused, the rank view takes keys first, then the back confirmation, then
				// the menu itself.
				if (showingRanks) {
					if (isKey(keyCode, 32768)) {
						showingRanks = false;
					}
				} else if (backConfirm) {
					if (isKey(keyCode, 32768)) {
						backConfirm = false;
						enterState((byte) 3);
						setPaused(false);
					} else if (isKey(keyCode, 65536)) {
						backConfirm = false;
					}
				} else if (isKey(keyCode, 1028)) {
					// Adding length − 1 steps up with wrap-around: from 0 with five entries it
					// goes to 4.
					menuSel = (menuSel + menuIndexes.length - 1) % menuIndexes.length;
				} else if (isKey(keyCode, 2304)) {
					menuSel = (menuSel + 1) % menuIndexes.length;
				} else if (isKey(keyCode, 49184)) {
					switch (menuSel) {
					case 0:
						setPaused(false);
						break;
					case 1:
						showingRanks = true;
						break;
					case 2:
						// paused stays true, so the sound prompt and the rules screen return
						// straight to the running game.
						enterState((byte) 18);
						break;
					case 3:
						enterState((byte) 5);
						break;
					case 4:
						backConfirm = true;
						break;
					default:
						break;
					}
				}
			} else {
				// 4112 left, 8256 right, 1028 up, 2304 down
				if (isKey(keyCode, 4112)) {
					moveCursor(2);
				} else if (isKey(keyCode, 8256)) {
					moveCursor(0);
				} else if (isKey(keyCode, 1028)) {
					moveCursor(3);
				} else if (isKey(keyCode, 2304)) {
					moveCursor(1);
				} else if (isKey(keyCode, 16416)) {
					// Selecting an empty cell, where the grid value is below 1, does nothing.
					if (board.grid[cursor.x][cursor.y] < 1) {
						return;
					}

					if (selected.x == -1 || selected.y == -1) {
						selected.x = cursor.x;
						selected.y = cursor.y;
						return;
					}
					if (board.canConnect(selected, cursor)) {
						board.clearPair(selected, cursor);
						// Copies are queued because selected and cursor are reused objects that
						// change on later keys.
						moveList.append(new ListNode(new Point(selected.x, selected.y)));
						moveList.append(new ListNode(new Point(cursor.x, cursor.y)));
						selected.x = -1;
						selected.y = -1;
						System.gc();
					} else {
						// Picking the selected tile again drops the selection; any other tile that
						// cannot link becomes the new first pick.
						if (selected.x == cursor.x && selected.y == cursor.y) {
							selected.x = -1;
							selected.y = -1;
						} else {
							selected.x = cursor.x;
							selected.y = cursor.y;
						}
					}

				} else if (isKey(keyCode, 32768)) {
					setPaused(true);
				} else if (isKey(keyCode, 65536)) {
					setOptionsOpen(true);
				}
			}
			break;

		case 9:
			if (isKey(keyCode, 32768)) {
				// Replaying goes through enterState(7), which deals a fresh board.
				enterState((byte) 7);
			} else if (isKey(keyCode, 65536)) {
				enterState((byte) 3);
			}
			break;

		case 10:
			if (isKey(keyCode, 32768)) {
				// The score is added and saved once on leaving this screen, whichever key is used.
				addScore();
				saveScores();
				enterState((byte) 7);
			} else if (isKey(keyCode, 65536)) {
				addScore();
				saveScores();
				enterState((byte) 3);
			}
			break;

		case 18:
			if (isKey(keyCode, 32768)) {
				// Either answer records the sound choice, then returns to a paused game or to the
				// main menu.
				soundOn = true;
				playSound("/bg.mid", -1);
				if (paused) {
					state = 7;
				} else {
					enterState((byte) 3);
				}
			} else if (isKey(keyCode, 65536)) {
				soundOn = false;
				sound.stop();
				if (paused) {
					state = 7;
				} else {
					enterState((byte) 3);
				}
			}
			break;

		case 20:
			if (phase == 0) {
				if (isKey(keyCode, 1028)) {
					textBox.scrollUp();
				} else if (isKey(keyCode, 2304)) {
					textBox.scrollDown();
				} else if (isKey(keyCode, 32768)) {
					textBox.clear();
					phase++;
				}
			} else {
				if (isKey(keyCode, 32768)) {
					enterState((byte) 7);
				} else if (isKey(keyCode, 65536)) {
					enterState((byte) 3);
				}
			}
			break;

		case 21:
			// Any nonzero key code deals a new board.
			if (keyCode != 0) {
				enterState((byte) 7);
			}
			break;

		case 109:
			handleKeys(keyCode);
			return;

		case 110:
			handleSplashKeys(keyCode);
			return;

		default:
			break;
		}
	}

	/**
	 * Every pause or resume also clears the back confirmation and puts the menu selection back on
	 * its first entry.
	 */
	private void setPaused(boolean flag) {
		paused = flag;
		backConfirm = false;
		menuSel = 0;
	}

	/**
	 * Adds the score to the total in scores[6], then inserts it into the best list 0..5, kept in
	 * descending order, dropping the old scores[5]. With {900, 500, 300, 0, 0, 0} and a score of
	 * 400, i stops at 2 and the list becomes {900, 500, 400, 300, 0, 0}; a score equal to an entry
	 * goes below it.
	 */
	private void addScore() {
		scores[6] += score;
		for (int i = 0; i < scores.length - 1; i++) {
			if (score > scores[i]) {
				for (int j = scores.length - 2; j > i; j--) {
					scores[j] = scores[j - 1];
				}
				scores[i] = score;
				break;
			}
		}
	}

	/**
	 * On first run (next record ID 1) this writes seven zero ints as record 1 and leaves scores as
	 * they are in memory; otherwise it reads seven ints from record 1. Exceptions are printed and
	 * the scores in memory are left unchanged.
	 */
	private void loadScores() {
		try {
			recordStore = RecordStore.openRecordStore("LLK_NEW", true);
			if (recordStore.getNextRecordID() == 1) {
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				for (int i = 0; i < 7; i++) {
					dos.writeInt(0);
				}
				final byte[] ba = bos.toByteArray();
				recordStore.addRecord(ba, 0, ba.length);
				dos.close();
				bos.close();
			} else {
				final byte[] ba = recordStore.getRecord(1);
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ba));
				for (int i = 0; i < 7; i++) {
					scores[i] = dis.readInt();
				}
				dis.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites record 1, so it needs the record that loadScores creates on first run.
	 */
	private void saveScores() {
		try {
			recordStore = RecordStore.openRecordStore("LLK_NEW", true);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i = 0; i < 7; i++) {
				dos.writeInt(scores[i]);
			}
			final byte[] ba = bos.toByteArray();
			recordStore.setRecord(1, ba, 0, ba.length);
			recordStore.closeRecordStore();
			dos.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each step counts as a move for scoring. Direction 0 moves right, 1 down, 2 left and 3 up,
	 * wrapping at the edges; up from row 0 gives (−1 + 11) % 11 = 10.
	 */
	private void moveCursor(int dir) {
		moveCount++;
		final Point current = cursor;
		Point target = new Point();
		target.x = current.x;
		target.y = current.y;
		switch (dir) {
		case 0:
			target.y++;
			break;
		case 1:
			target.x++;
			break;
		case 2:
			target.y--;
			break;
		case 3:
			target.x--;
			break;
		default:
			break;
		}
		// wrap around the 11 x 9 board
		target.x = (target.x + 11) % 11;
		target.y = (target.y + 9) % 9;
		final Point result = target;
		cursor.x = result.x;
		cursor.y = result.y;
	}

	/**
	 * Reports the screen as never finished.
	 */
	public final boolean isFinished() {
		return false;
	}

	/**
	 * Enters the state passed in by the caller.
	 */
	public final void onSelect(byte state) {
		enterState(state);
	}

	/**
	 * The splash advances once per tick; game time advances at most once per second of wall-clock
	 * time, counted whenever more than 1000 ms have passed since lastTick.
	 */
	public final void onTick() {
		switch (state) {
		case 6:
			splashTimer++;
			if (splashTimer >= 40) {
				splashTimer = 0;
				enterState((byte) 18);
			}
			break;
		default:
			break;
		}
		if (System.currentTimeMillis() - lastTick > 1000L) {
			// lastTick is updated in every state, so a second that passes outside play is not
			// carried into the game.
			lastTick = System.currentTimeMillis();
			if (state == 7) {
				// While paused or in the options menu, neither the clock nor the pair check runs.
				if (paused || optionsOpen) {
					return;
				}
				// Time-up is checked before the increment, so elapsed reaches maxTime on one
				// second and state 9 is entered on the next.
				if (elapsed >= maxTime) {
					enterState((byte) 9);
				} else {
					elapsed++;
				}
				// After every counted second the whole board is checked for any linkable pair;
				// with tiles left but none linkable the game goes to state 21.
				Vector vec = new Vector();
				for (int j = 0; j < 11; j++) {
					for (int k = 0; k < 9; k++) {
						if (board.grid[j][k] != 0) {
							vec.addElement(new Point(j, k));
						}
					}
				}
				boolean found = false;
				if (!vec.isEmpty()) {
					int sz = vec.size();
					for (int first = 0; first < sz; first++) {
						for (int second = 0; second < sz; second++) {
							if (board.canConnect((Point) vec.elementAt(first), (Point) vec.elementAt(second))) {
								found = true;
								break;
							}
						}
						if (found) {
							break;
						}
					}
				}
				// An empty board is not treated as a dead end; the win on an empty board is
				// handled in paintGame.
				if (!found && !vec.isEmpty()) {
					enterState((byte) 21);
				}
			}
		}
	}

	/**
	 * Opening or closing resets the option selection to the first entry; closing also restarts the
	 * second count, so time spent in the menu is not charged.
	 */
	private void setOptionsOpen(boolean open) {
		optionsOpen = open;
		optionSel = 0;
		if (!open) {
			lastTick = System.currentTimeMillis();
		}
	}
}
