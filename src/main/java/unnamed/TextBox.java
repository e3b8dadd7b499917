/*
 * Breaks text into lines that fit a pixel width, then paints a window of those lines starting at
 * top. The scroll methods move that window one line at a time and keep it within the text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 可滚动的文本框：按宽度自动换行，只显示框高能容纳的行
 */
public final class TextBox {

	/** 排好的各行 */
	private Vector lines = new Vector();
	private Font font;
	private int x;
	private int y;
	private int width;
	/** 行间距 */
	private int lineSpace;
	/** 可见行数 */
	private int visibleLines;
	/** 第一可见行 */
	private int top;
	private int color;
	/** 2 为居中，其他为左对齐 */
	private int alignment;

	/**
	 * 设置文本并排版：遇 '\n' 或行满时换行
	 */
	public void setText(String text, Font font, int x, int y, int width, int height, int lineSpace) {
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.lineSpace = lineSpace;
		// Whole lines only: with a 12-pixel font, lineSpace 2 and height 30, 30 / 14 gives 2
		// visible lines.
		visibleLines = height / (font.getHeight() + lineSpace);
		top = 0;
		lines.removeAllElements();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (font.substringWidth(text, start, i - start + 1) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		// Keeps the text after the last break; a text ending in '\n' adds no empty last line,
		// because start then equals the length.
		if (start < text.length()) {
			lines.addElement(text.substring(start));
		}
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	/** 绘制可见的行 */
	public void paint(Graphics g) {
		g.setFont(font);
		g.setColor(color);
		int lineHeight = font.getHeight() + lineSpace;
		for (int i = 0; i < visibleLines && top + i < lines.size(); i++) {
			String line = (String) lines.elementAt(top + i);
			if (alignment == 2) {
				g.drawString(line, x + width / 2, y + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.drawString(line, x, y + i * lineHeight, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/** 从第 line 行开始显示 */
	public void scrollTo(int line) {
		// No bounds check here; paint's loop stops at the last line, so a top past the end shows
		// nothing.
		top = line;
	}

	public void scrollUp() {
		if (canScrollUp()) {
			top--;
		}
	}

	public void scrollDown() {
		if (canScrollDown()) {
			top++;
		}
	}

	public boolean canScrollUp() {
		return top > 0;
	}

	public boolean canScrollDown() {
		// True while lines remain below the window: 4 lines with 2 visible let top reach 2.
		return top + visibleLines < lines.size();
	}

	public void clear() {
		lines.removeAllElements();
		top = 0;
	}
}
