/*
 * Plays one sound resource at a time through the MMAPI. play picks a content type from the file
 * extension, closes any previous player and creates a new one from a classpath resource. It then
 * starts a thread whose run realizes and prefetches the player, applies the loop count and volume
 * 70, and starts it. play, run and stop share one lock, so a new play waits for any run still
 * starting a player.
 */
package com.valroto.llk;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Log;

/**
 * 利用JSR-135多媒体包(MMAPI)播放音效
 * 
 */
public final class SoundPlayer implements Runnable {

	/**
	 * 媒体播放器
	 */
	private Player player;
	private String currentUrl = null;
	private int loopCount = 0;
	private int volume = 70;
	private Thread thread;

	/**
	 * A media error ends the thread without starting playback; the player stays assigned, so the
	 * next play or stop closes it.
	 */
	public final synchronized void run() {
		if (player != null) {
			try {
				player.realize();
				player.prefetch();
				player.setLoopCount(loopCount);
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(volume);
				player.start();
			} catch (MediaException mediae) {
				return;
			}
		}
	}

	/**
	 * 播放多媒体
	 * @param url
	 * @param loop
	 */
	public final synchronized void play(String url, int loop) throws IOException, MediaException {
		// A request for the file already playing is ignored, so a looping track is not restarted;
		// a finished or stopped one is loaded again.
		if ((currentUrl != null) && currentUrl.equals(url)) {
			if ((player != null) && (player.getState() == Player.STARTED)) {
				Log.log("重复播放了");
				return;
			}
		}

		String media = url;
		String type = null;
		// The type comes from the text after the last '.', in any case. With no dot or an unknown
		// extension, type stays null and play throws below, though currentUrl has already been
		// replaced.
		int j = media.lastIndexOf('.');

		if (j >= 0) {
			media = media.substring(j + 1);
			media = media.toLowerCase();

			if (media.equals("mpg") || media.equals("avi")) {
				type = "video/mpeg";
			} else if (media.equals("mid") || media.equals("kar") || media.equals("wof")) {
				type = "audio/midi";
			} else if (media.equals("wav")) {
				type = "audio/x-wav";
			} else if (media.equals("jts")) {
				type = "audio/x-tone-seq";
			} else if (media.equals("txt")) {
				type = "audio/x-txt";
			} else if (media.equals("amr")) {
				type = "audio/amr";
			} else if (media.equals("awb")) {
				type = "audio/amr-wb";
			} else if (media.equals("gif")) {
				type = "image/gif";
			} else {
				Log.log("不支持的格式");
			}
		}
		currentUrl = url;

		if ((currentUrl != null) && (type != null)) {
			loopCount = loop;
			if (player != null) {
				player.close();
				player = null;
			}
			// getResourceAsStream resolves the url relative to this class's package unless it
			// starts with '/'.
			player = Manager.createPlayer(this.getClass().getResourceAsStream(this.currentUrl), type);
			
			if (thread != null) {
				thread = null;
			}
			
			thread = new Thread(this);
			thread.start();
		} else {
			throw new NullPointerException("文件名不对");
		}
	}

	public final void stopIfLooping() {
		int state=0;
			
		if (player != null) {
			state = player.getState();
		}
		
		// Player.CLOSED is 0, so any open player passes this test; only one started with loop -1
		// is stopped.
		if (state > 0) {
			if (player != null)  {
				if(loopCount == -1) {
						if(player.getState() > 0) {
							stop();
						}
				}
			}
		}
	}

	public final synchronized void stop() {
		// The player is cleared after closing, so a later play for the same url builds a fresh
		// player instead of returning early.
		if ((player != null) && (player.getState() != Player.CLOSED)) {
			player.close();
			player = null;
			System.gc();  
		}
		thread = null;
	}

}
