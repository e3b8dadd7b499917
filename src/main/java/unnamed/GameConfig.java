/*
 * Holds the game's settings in one lazily created instance, as plain fields with getters and
 * setters and no checks on the values.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏配置，全局只有一个实例
 */
public final class GameConfig {

	private static GameConfig instance;

	private int width;
	private int height;
	private boolean fullScreen;
	private boolean showFps;
	private int topMargin;
	private boolean showHelp;
	/** 每帧的间隔（毫秒） */
	private int delay;
	private int level;
	private Font font;
	/** 游戏规则（帮助页） */
	private String rules;
	/** 关于页 */
	private String about;

	/**
	 * Creation is lazy and unsynchronized: the first caller makes the instance and every later
	 * call returns that same object.
	 */
	public static GameConfig getInstance() {
		if (instance == null) {
			instance = new GameConfig();
		}
		return instance;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	/**
	 * showFps, topMargin, showHelp and level are only written in this class; no getter reads them.
	 */
	public void setShowFps(boolean showFps) {
		this.showFps = showFps;
	}

	public void setTopMargin(int topMargin) {
		this.topMargin = topMargin;
	}

	public void setShowHelp(boolean showHelp) {
		this.showHelp = showHelp;
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * GameCanvas passes this to Thread.sleep each frame, which throws IllegalArgumentException on
	 * a negative value.
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public String getAbout() {
		return about;
	}

	public void setAbout(String about) {
		this.about = about;
	}
}
