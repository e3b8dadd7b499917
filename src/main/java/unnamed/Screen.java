package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏画面，由 GameCanvas 每帧驱动
 */
public interface Screen {

	/** 绘制画面 */
	void paint(Graphics g);

	/**
	 * 处理按键
	 * @param keyMask	自上一帧以来按下的键（见 GameCanvas）
	 */
	void keyPressed(int keyMask);

	/** 每帧调用一次 */
	void onTick();

	/** 画面结束时游戏循环停止 */
	boolean isFinished();
}
