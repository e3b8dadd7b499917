package com.valroto.llk;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.GameCanvas;

/**
 * The phone for the tests: MicroEmulator started in this JVM, headless, with the device of
 * phone/device.xml, running GameMidlet from the test class path. Keys go in through the display as
 * the phone's keypad gives them. Surefire gives each test class its own JVM.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the host and a new GameMidlet, as the phone does after the game was left. */
	static void start() {
		set(GameMidlet.class, "gameView", null);
		Headless.main(new String[] { "--appclassloader", "system", "--device", "phone/device.xml",
				GameMidlet.class.getName() });
	}

	/** The screen the game thread runs. */
	static LinkGame game() {
		return (LinkGame) get(GameCanvas.class, "screen");
	}

	/** Hands the game thread a new game, put in the given state first. */
	static LinkGame play(int state) {
		LinkGame game = new LinkGame();
		game.onSelect((byte) state);
		GameCanvas.setInitialScreen(game);
		return game;
	}

	static int state() {
		return ((Byte) get(game(), "state")).intValue();
	}

	static int intField(String name) {
		return ((Integer) get(game(), name)).intValue();
	}

	static Board board() {
		return (Board) get(game(), "board");
	}

	/** Presses each key in turn and waits until the game thread has handled and painted it. */
	static void press(int... keys) {
		Object canvas = get(GameMidlet.class, "gameView");
		for (int i = 0; i < keys.length; i++) {
			display().keyPressed(keys[i]);
			serially();
			waitFor("key " + keys[i], () -> ((Integer) get(canvas, "keys")).intValue() == 0);
			waitFor("the frame", () -> destroyed() || loops().stream().allMatch(Phone::sleeping));
		}
	}

	static boolean destroyed() {
		return ((Boolean) get(GameMidlet.getInstance(), "destroyed")).booleanValue();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
	}

	/** Waits until the display's event thread has handled all that was queued before. */
	static void serially() {
		if (destroyed()) {
			// the display went with the MIDlet
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The colour of a pixel of the phone's screen. */
	static int pixel(int x, int y) {
		J2SEMutableImage screen = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
				.getDeviceDisplay()).getDisplayImage();
		return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
	}

	/** The stacks of the threads running a game loop. */
	private static List<StackTraceElement[]> loops() {
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s)
				.anyMatch(e -> e.getClassName().equals(GameCanvas.class.getName()) && e.getMethodName().equals("run")))
				.collect(Collectors.toList());
	}

	/** A game loop between two frames, asleep in GameCanvas.run. */
	private static boolean sleeping(StackTraceElement[] stack) {
		int i = 0;
		while (stack[i].getClassName().equals(Thread.class.getName())) {
			i++;
		}
		return i > 0 && stack[i].getClassName().equals(GameCanvas.class.getName());
	}

	static long gameThreads() {
		return loops().size();
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Reads a field, a static one when the target is a class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object target, String name) {
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}
}
