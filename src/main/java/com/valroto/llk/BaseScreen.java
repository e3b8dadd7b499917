/*
 * Common base for game screens. It holds the screen size from the shared config, a class-wide
 * sound player with its on/off flag, the confirm-prompt flags and a text box. It draws the back
 * and exit prompts, the three-part intro logo animation, the splash with its sound prompt, and the
 * soft-key labels. drawIntro and drawSplash advance the shared introStep and frameCounter once per
 * call, and handleSplashKeys resets them. The intro and splash methods are therefore driven once
 * per frame, and subclasses receive the player's choices through onSelect.
 */
package com.valroto.llk;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.ImageUtil;
import unnamed.Screen;
import unnamed.TextBox;

/**
 * Screen 基类，包含了一些常规的游戏属性和方法
 */
public abstract class BaseScreen implements Screen {

	/** 屏幕宽 */
	protected int screenWidth = GameConfig.getInstance().getWidth();
	/** 屏幕高 */
	protected int screenHeight = GameConfig.getInstance().getHeight();
	
	protected GameConfig config = GameConfig.getInstance();
	
    /** 音乐播放 */
    public static SoundPlayer sound = new SoundPlayer();
    /** 是否打开声音 */
    public static boolean soundOn = false;
	
	/** 文本框 */
	public TextBox textBox = new TextBox();

	/** 是否显示离开提示 */
	public boolean backConfirm = false;
	/** 是否显示退出提示 */
	public boolean exitConfirm = false;
	
	/** 是否已经初始化加载资源 */
	private static boolean loaded = false;
	/** 游戏开始的动画步骤 */
	private int introStep = 0;
	/** 动画帧计数器 */
	private int frameCounter = 0;
	/** logo图片资源，有3个部分 */
	private Image[] logoImages = new Image[3];
	
	/**
	 * True when any bit of f is also set in the key mask v; for example v=0x8001 with f=0x8000
	 * gives true.
	 */
	protected static boolean isKey(int v, int f) {
		return (v & f) != 0;
	}

	/**
	 * Does nothing while soundOn is false; playback failures are printed and not rethrown to the
	 * caller.
	 */
	public static void playSound(String name, int loop) {
		if (soundOn) {
			try {
				sound.play(name, loop);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 绘制是否返回首页的提示
	 * @param g
	 */
	public final void paintBackConfirm(Graphics g) {
		// Paints nothing unless backConfirm is set; when set it blacks out the whole screen, so it
		// has to be drawn after the screen content it covers.
		if (backConfirm) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("返回主菜单？", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString("确定", 0, screenHeight - 8, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", screenWidth, screenHeight - 8, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * 绘制是否退出的提示
	 * @param g
	 */
	public final void paintExitConfirm(Graphics g) {
		// Same full-screen cover as the back prompt (paintBackConfirm).
		if (exitConfirm) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("确定退出？", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
			g.drawString("确定", 0, screenHeight - 8, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("返回", screenWidth, screenHeight - 8, Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * 打开网站
	 */
	public static void openWebsite() {
		// Whether or not the platform request succeeds, the finally block stops the sound and ends
		// both the MIDlet and the canvas, so the game is shut down in either case.
		try {
			GameMidlet.getInstance().platformRequest("http://games.example");
		} catch (ConnectionNotFoundException cnfe) {
			cnfe.printStackTrace();
		} finally {
			sound.stop();
			GameMidlet.exitGame();
			GameCanvas.shutdown();
		}
	}

	/**
	 * 绘制最后一个界面
	 * @param g
	 */
	public final void drawLastScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		ImageUtil.drawImage(g, ImageUtil.loadImage("/bbx/last.png"), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		g.setFont(GameConfig.getInstance().getFont());
		g.setColor(0xffffff);
		textBox.paint(g);
		g.drawString("确定", 0, screenHeight - 8, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("退出", screenWidth, screenHeight - 8, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/**
	 * 打开信息
	 */
	public final void showPromo() {
		// Recreates the text box if the public field was cleared, since the setters below need an
		// instance.
		if (textBox == null){
			textBox = new TextBox();
		}
		textBox.setText("更多精彩游戏\n尽在游戏频道\nwap.games.example", Font.getDefaultFont(), 10, screenHeight / 3, screenWidth - 20, screenHeight / 2, 0);
		textBox.setColor(0xffffff);
		textBox.setAlignment(2);
	}
	
	/**
	 * Uses the same two masks as handleSplashKeys. The first opens the website, which also ends
	 * the game. The second stops sound and shuts down the canvas without making the platform
	 * request.
	 */
	public final void handleKeys(int keyMask) {
		if (isKey(keyMask, 32768)) {
			openWebsite();
		} else if (isKey(keyMask, 65536)) {
			sound.stop();
			GameCanvas.shutdown();
		}
	}
	
	/**
	 * 播放片头画面
	 * @param g
	 * @return 是否已经播放完毕
	 */
	protected final boolean drawIntro(Graphics g) {
		// The background is drawn first on every call. Step 0 shows the first logo set for 10
		// frames. Step 1 runs 25 blinking frames. Step 2 holds the final set for 10 frames and
		// then returns true.
		ImageUtil.drawImage(g, ImageUtil.loadImage("/bbx/bg.png"), 0, 0, 0);
		switch (introStep) {
		case 0:
			logoImages[0] = ImageUtil.loadImage("/bbx/logo2.png");
			logoImages[1] = ImageUtil.loadImage("/bbx/logo0.png");
			logoImages[2] = ImageUtil.loadImage("/bbx/logo1.png");
			frameCounter++;
			if (frameCounter == 10) {
				introStep++;
				frameCounter = 0;
				// Entering step 1 with frameCounter back at 0; all three parts start from the same
				// image.
				logoImages[0] = ImageUtil.loadImage("/bbx/logo50.png");
				logoImages[1] = ImageUtil.loadImage("/bbx/logo50.png");
				logoImages[2] = ImageUtil.loadImage("/bbx/logo50.png");
			}
			break;
		case 1:
			// The left part blinks on frames 0–15 and settles from frame 16 to 24, while the
			// middle part below blinks until frame 20 and the right part blinks throughout.
			if (frameCounter > 15) {
				logoImages[0] = ImageUtil.loadImage("/bbx/logo4.png");
			} else {
				// frameCounter % 2 + 1 alternates 1 and 2; the middle part uses the opposite phase, so
				// neighbouring parts blink out of step.
				logoImages[0] = ImageUtil.loadImage("/bbx/logo5" + (frameCounter % 2 + 1) + ".png");
			}
			if (frameCounter > 20) {
				logoImages[1] = ImageUtil.loadImage("/bbx/logo2.png");
			} else {
				logoImages[1] = ImageUtil.loadImage("/bbx/logo5" + ((frameCounter + 1) % 2 + 1) + ".png");
			}
			logoImages[2] = ImageUtil.loadImage("/bbx/logo5" + (frameCounter % 2 + 1) + ".png");
			frameCounter++;
			if (frameCounter == 25) {
				introStep++;
				frameCounter = 0;
			}
			break;
		case 2:
			logoImages[0] = ImageUtil.loadImage("/bbx/logo4.png");
			logoImages[1] = ImageUtil.loadImage("/bbx/logo2.png");
			logoImages[2] = ImageUtil.loadImage("/bbx/logo3.png");
			frameCounter++;
			if (frameCounter == 10) {
				// The last frame is drawn here before the images are released, because the return
				// skips the shared drawing after the switch; frameCounter is left at 10 and
				// introStep at 2.
				ImageUtil.drawImage(g, logoImages[0], (screenWidth >> 1) - 71, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				ImageUtil.drawImage(g, logoImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				ImageUtil.drawImage(g, logoImages[2], (screenWidth >> 1) + 71, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				ImageUtil.release();
				logoImages[0] = null;
				logoImages[1] = null;
				logoImages[2] = null;
				System.gc();
				return true;
			}
			break;
		}
		// Shared drawing for every frame that does not end the intro; the outer parts sit 71
		// pixels left and right of the centred middle part.
		ImageUtil.drawImage(g, logoImages[0], (screenWidth >> 1) - 71, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		ImageUtil.drawImage(g, logoImages[1], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		ImageUtil.drawImage(g, logoImages[2], (screenWidth >> 1) + 71, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		return false;
	}

	protected final void drawSplash(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Draw game logo
		ImageUtil.drawImage(g, ImageUtil.loadImage("/bbx/gamelogo.png"), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER
				| Graphics.VCENTER);
		// For the first 10 calls only the logo is shown; from the 11th call on the sound prompt is
		// added as well.
		if (frameCounter < 10) {
			frameCounter++;
			return;
		}
		// Draw the sound prompt
		ImageUtil.drawImage(g, ImageUtil.loadImage("/bbx/soundask.png"), 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	/**
	 * 处理开始主页画面时的按键
	 * @param keyMask
	 */
    protected final void handleSplashKeys(int keyMask) {
    	// Keys are ignored until drawSplash has counted 10 frames, so the prompt is on screen
    	// before a choice is taken; both branches reset the shared counters before moving on.
    	if (frameCounter >= 10) {
    		if (isKey(keyMask, 32768)) {
    			// Yes pressed
    			soundOn = true;
    			playSound("/bbx/sound1.mid", 1);
    			introStep = 0;
    			frameCounter = 0;
    			// 当按下"yes"之后的动作
    			onSelect((byte) 111);
    		} else if (isKey(keyMask, 65536)) {
    			// No pressed
    			soundOn = false;
    			introStep = 0;
    			frameCounter = 0;
    			// 当按下"NO"按钮，关闭声音后进入下一界面
    			onSelect((byte) 111);
    		}
    	}
    }
    
	/**
	 * 画左右软键的标签
	 * @param g
	 * @param pressedUp
	 * @param pressedDown
	 */
	public final void drawSoftKeys(Graphics g, byte pressedUp, byte pressedDown) {
		// /bu.png holds 6 equal tiles stacked vertically, and each pressed index picks one of
		// them. With a 120-pixel-tall image each tile is 20 high, so index 2 reads rows 40–59.
		Image arrows = ImageUtil.loadImage("/bu.png");
		int tiles = 6;
		int arrowWidth = arrows.getWidth();
		int arrowHeight = arrows.getHeight() / tiles;
		// An index of -1 leaves that side without a label.
		if (pressedUp != -1) {
			ImageUtil.drawRegion(g, arrows, 0, arrowHeight * pressedUp, arrowWidth, arrowHeight, 0, 5, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (pressedDown != -1) {
			// The left edge is placed so the tile's right edge sits 5 pixels from the screen edge,
			// mirroring the left label's margin; both bottoms sit 3 pixels above the screen
			// bottom.
			ImageUtil.drawRegion(g, arrows, 0, arrowHeight * pressedDown, arrowWidth, arrowHeight, 0, screenWidth - arrowWidth - 5, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
		}
	}
	
	/**
	 * 设置/停止循环播放背景音乐
	 * @param play
	 */
	public final void setBackgroundMusic(boolean play) {
		if (play) {
			if (soundOn) {
				// Loop -1 repeats without end; play returns early when this file is already
				// playing, so repeated calls do not restart the music.
				playSound("/bg.mid", -1);
			}
		} else {
			// Only a player started with loop -1 is stopped, so a one-shot effect keeps playing.
			sound.stopIfLooping();
		}
	}
	
	/**
	 * 当一个软键按下时的动作交给子类实现
	 * @param nextScreen
	 */
	public abstract void onSelect(byte nextScreen);
	
}
