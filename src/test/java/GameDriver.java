import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts MicroEmulator's headless host once, makes a HaloMidlet and drives its
 * canvas frame by frame through the canvas's own renderFrame and keyPressed.
 */
public class GameDriver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	private static boolean hostStarted;

	public final HaloMidlet midlet;
	public final HaloCanvas canvas;
	private final Method renderFrame;

	public GameDriver() throws Exception {
		startHost();
		midlet = new HaloMidlet();
		canvas = (HaloCanvas) field(midlet, "canvas");
		renderFrame = HaloCanvas.class.getDeclaredMethod("renderFrame");
		renderFrame.setAccessible(true);
	}

	public static synchronized void startHost() {
		if (!hostStarted) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[0]);
			hostStarted = true;
		}
	}

	public static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public void frames(int n) throws Exception {
		for (int i = 0; i < n; i++)
			renderFrame.invoke(canvas);
	}

	/** Runs frames until the canvas is in the given mode; fails after max frames. */
	public void until(int mode, int max) throws Exception {
		for (int i = 0; i < max && canvas.mode != mode; i++)
			frames(1);
		if (canvas.mode != mode)
			throw new AssertionError("mode " + canvas.mode + ", wanted " + mode);
	}

	public void press(int key) throws Exception {
		canvas.keyPressed(key);
		frames(1);
		canvas.keyReleased(key);
	}

	/** Presses key every few frames until the canvas reaches the mode. */
	public void pressUntil(int key, int mode, int max) throws Exception {
		for (int i = 0; i < max && canvas.mode != mode; i++) {
			press(key);
			frames(2);
		}
		if (canvas.mode != mode)
			throw new AssertionError("mode " + canvas.mode + ", wanted " + mode);
	}

	/** From a new game to the main menu: skips splash and title with fire. */
	public void toMainMenu() throws Exception {
		pressUntil(FIRE, 2, 400);
		frames(40);
	}

	public void show() throws Exception {
		Display.getDisplay(midlet).setCurrent(canvas);
	}
}
