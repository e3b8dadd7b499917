/*
 * Runs the game loop on its own thread: each frame calls onTick on the static screen, hands it the
 * keys pressed since the last frame as one bit mask, then repaints and waits for the paint before
 * sleeping the configured delay. Key events arrive on the display's event thread and are ORed into
 * keys under the object lock. setInitialScreen must come before run starts, and shutdown needs a
 * constructed canvas, since both go through static fields.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画布与游戏线程：每帧依次调用当前画面的 onTick、keyPressed 和 paint。
 * 按键掩码：数字键 n 为第 n 位，上、下、左、右、确定为第 10 到 14 位，左软键第 15 位，右软键第 16 位。
 */
public class GameCanvas extends Canvas implements Runnable {

	/** 正在运行的画布 */
	private static GameCanvas instance;
	/** 游戏画面 */
	private static Screen screen;

	private final MIDlet midlet;
	private final GameConfig config = GameConfig.getInstance();
	/** 自上一帧以来按下的键 */
	private int keys = 0;
	/**
	 * Volatile so that a change made on another thread, by shutdown or setPaused, is seen by the
	 * loop on its next check.
	 */
	private volatile boolean running = true;
	private volatile boolean paused = false;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		instance = this;
		setFullScreenMode(config.isFullScreen());
	}

	/**
	 * 设置游戏线程运行的画面
	 */
	public static void setInitialScreen(Screen s) {
		screen = s;
	}

	/**
	 * 结束游戏循环并退出 MIDlet
	 */
	public static void shutdown() {
		instance.running = false;
		instance.midlet.notifyDestroyed();
	}

	/**
	 * 暂停或继续游戏循环
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void run() {
		while (running && !screen.isFinished()) {
			if (!paused) {
				// 先 onTick，再处理按键，然后立即绘制，绘制中的胜利判断早于下一次 onTick
				screen.onTick();
				screen.keyPressed(takeKeys());
				// 按键可能已调用 shutdown()，MIDlet 退出后不再绘制
				if (running) {
					repaint();
					serviceRepaints();
				}
			}
			try {
				Thread.sleep(config.getDelay());
			} catch (InterruptedException e) {
				// 继续下一帧
			}
		}
	}

	/**
	 * Reads and clears the mask in one step under the same lock as keyPressed, so a key pressed
	 * meanwhile lands in the next frame and none is lost.
	 */
	private synchronized int takeKeys() {
		int k = keys;
		keys = 0;
		return k;
	}

	protected synchronized void keyPressed(int keyCode) {
		if (keyCode == -6) {
			keys |= 1 << 15;
		} else if (keyCode == -7) {
			keys |= 1 << 16;
		} else {
			// A number key may also map to a game action: both bits are then set, as in KEY_NUM5
			// (bit 5, 32) with FIRE (bit 14, 16384).
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				keys |= 1 << (keyCode - KEY_NUM0);
			}
			switch (getGameAction(keyCode)) {
			case UP:
				keys |= 1 << 10;
				break;
			case DOWN:
				keys |= 1 << 11;
				break;
			case LEFT:
				keys |= 1 << 12;
				break;
			case RIGHT:
				keys |= 1 << 13;
				break;
			case FIRE:
				keys |= 1 << 14;
				break;
			default:
				break;
			}
		}
	}

	protected void paint(Graphics g) {
		screen.paint(g);
	}

	protected void showNotify() {
		// 画布重新显示时（如 startApp）游戏继续
		setPaused(false);
	}
}
