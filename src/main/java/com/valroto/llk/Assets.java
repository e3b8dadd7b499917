/*
 * Shared display resources, set once at class load: the configured screen width, a small bold
 * monospace font, a large bold monospace font, and a PNG loader.
 */
package com.valroto.llk;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import unnamed.GameConfig;
import unnamed.ImageUtil;

/**
 * 游戏公共资源管理
 */
public final class Assets {
	
	public static final int screenWidth = GameConfig.getInstance().getWidth();
	
	// 字体
	public static final Font font;
	// 标题字体
	public static final Font titleFont;
	
	static {
		GameConfig.getInstance();
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}
	
	/**
	 * 图片资源加载
	 * @param name		图片名称
	 * @return
	 */
	public static Image loadImage(String name) {
		// Adds the leading slash and the extension, so "bg" loads "/bg.png".
		return ImageUtil.loadImage("/" + name + ".png");
	}
}
