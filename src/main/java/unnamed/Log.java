/*
 * Prints messages to standard output only when the level is above zero.
 */
package unnamed;

/**
 * 控制台日志
 */
public final class Log {

	/** 日志级别，0 为关闭 */
	private static int level = 0;

	public static void setLevel(int l) {
		level = l;
	}

	public static void log(String msg) {
		if (level > 0) {
			System.out.println(msg);
		}
	}
}
