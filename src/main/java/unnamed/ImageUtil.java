/*
 * Loads images from resources through a cache keyed by path, passes drawing straight to Graphics,
 * and draws random integers from one shared Random.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片工具：加载（带缓存）、绘制，以及随机数
 */
public final class ImageUtil {

	/** 文本字体 */
	public static final Font font = Font.getDefaultFont();

	/** 图片缓存，以资源路径为键 */
	private static final Hashtable cache = new Hashtable();

	private static final Random rand = new Random();

	/**
	 * 加载图片，release() 之前重复加载取缓存
	 * @param path	资源路径，如 "/bj.png"
	 * @return 图片，加载失败为 null
	 */
	public static Image loadImage(String path) {
		// A failed load caches nothing, so each later call for that path tries the resource again
		// and again returns null.
		Image img = (Image) cache.get(path);
		if (img == null) {
			try {
				img = Image.createImage(path);
				cache.put(path, img);
			} catch (IOException e) {
				Log.log("图片加载失败：" + path);
			}
		}
		return img;
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	public static void drawRegion(Graphics g, Image img, int xSrc, int ySrc, int width, int height, int transform,
			int xDest, int yDest, int anchor) {
		g.drawRegion(img, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
	}

	/** 清空图片缓存 */
	public static void release() {
		cache.clear();
	}

	/**
	 * 随机整数
	 * @return min 到 max 之间（包括两端）
	 */
	public static int random(int min, int max) {
		// random(3, 5) gives 3 + nextInt(3), so 3, 4 or 5; max below min makes the bound zero or
		// negative and nextInt throws.
		return min + rand.nextInt(max - min + 1);
	}
}
