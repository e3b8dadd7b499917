/*
 * Stand-in for the phone operator's billing service, which is not part of this game and is not
 * rebuilt here. It always answers unpaid: no item is ever unlocked.
 */
package unnamed;

/**
 * 计费服务的替身：始终未付费
 */
public class Billing {

	/** 计费服务 */
	public static Billing instance = new Billing();

	/**
	 * 计费点是否已付费解锁
	 */
	public boolean isUnlocked(int item) {
		return false;
	}

	/**
	 * 请求付费解锁；替身不收费，计费点保持锁定
	 */
	public void unlock(int item, Screen screen) {
		Log.log("计费未完成，计费点 " + item + " 仍锁定");
	}
}
