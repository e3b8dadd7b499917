package com.valroto.llk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.ImageUtil;
import unnamed.Log;

/**
 * The root MIDlet extension. An instance of this class is who will be first
 * resumed or paused as the life cycle of the application proceeds to start/stop
 * the application.
 */
public class GameMidlet extends MIDlet {
	/**
	 * The main instance could take this game interface and access its methods.
	 */
	private static GameCanvas gameView;
	/**
	 * Set in the constructor; exitGame and getInstance depend on it, so neither may run before
	 * this MIDlet is constructed.
	 */
	private static GameMidlet instance;
	
	/** 游戏配置 */
	private GameConfig config = null;
	
	public GameMidlet() {
		Log.setLevel(1);
		instance = this;
		config = GameConfig.getInstance();
		
		// 游戏配置
		config.setWidth(240);
		config.setHeight(320);
		config.setFullScreen(false);
		config.setShowFps(false);
		config.setTopMargin(80);
		config.setShowHelp(false);
		config.setDelay(200);
		
		config.setRules("游戏规则\n"+
				"将2个相同图案连接起来，连接线不多于3根直线就可成功消去这2个相同的图案。\n" +
				"游戏操作\n" +
				"2键或向上键：上\n" +
				"8键或向下键：下\n" +
				"6键或向右键：右\n" +
				"4键或向左键：左\n" +
				"5键或中键：确定\n" +
				"左软键：菜单\n" +
				"右软键：返回/退出");

		config.setAbout("游戏名称：连连看-宝石阴谋\n" +
				"运营公司：示例工作室\n" +
				"客服电话：000-00000000\n" +
				"客服邮箱：support@studio.example\n");
		
		// The width and height set above must be in place before Assets or any BaseScreen is first
		// loaded, since both read them once at creation.
		config.setLevel(0);
		config.setFont(ImageUtil.font);
	}

	protected void pauseApp() {
		Display.getDisplay(this).getCurrent();
		// pauseApp can arrive before startApp has built the canvas.
		if (gameView != null) {
			gameView.setPaused(true);
		}
	}

	public void startApp() {
		// startApp runs again after each pause; the null check keeps one canvas and one game
		// thread, and a resume only puts the canvas back on the display.
		if (gameView == null) {
			// 创建游戏的入口类（实例化当前类的记录指针）
			gameView = new GameCanvas(this);
			// 设置游戏启动的首页
			GameCanvas.setInitialScreen(new LinkGame());
			// 启动多线程（类中实现了run方法）
			(new Thread(gameView)).start();
		}
		try {
			// 屏幕显示我们的 Canvas
			Display.getDisplay(this).setCurrent(gameView);
		} catch (Exception e) {
			System.out.println("Exception " + e);
		}
	}

	public static void exitGame() {
		// notifyDestroyed does not call destroyApp, so it is called here first.
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static GameMidlet getInstance() {
		return instance;
	}

}
