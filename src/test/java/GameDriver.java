import java.lang.reflect.Method;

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
		// The game's one source of chance, seeded so that every run plays alike.
		TileCollisionUtil.random = new java.util.Random(7);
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

	/** From the main menu through level select to play; levels 1 to 3 sit in the top row. */
	public void playFromLevelSelect(int level) throws Exception {
		toMainMenu();
		press(FIRE);
		until(3, 100);
		frames(30);
		for (int i = 1; i < level; i++)
			press(RIGHT);
		press(FIRE);
		until(5, 200);
		frames(60);
	}

	/** Starts a level as level select does once its fade ends, bypassing checkMenuAdvance. */
	public void startLevel(int level) throws Exception {
		toMainMenu();
		Method start = HaloCanvas.class.getDeclaredMethod("startLevel", int.class);
		start.setAccessible(true);
		start.invoke(canvas, level);
		canvas.mode = 5;
		frames(60);
	}

	public void releaseAll() {
		for (int key = FIRE; key <= UP; key++)
			canvas.keyReleased(key);
	}

	/** Holds a direction until the hero reaches x (or the frames run out). */
	public void walkTo(int x, int max) throws Exception {
		int key = x > canvas.hero.x ? RIGHT : LEFT;
		canvas.keyPressed(key);
		for (int i = 0; i < max && (key == RIGHT ? canvas.hero.x < x : canvas.hero.x > x)
				&& canvas.mode == 5; i++)
			frames(1);
		canvas.keyReleased(key);
	}

	/**
	 * Plays against one enemy as a player would: walks up to it, turns to face it and swings the
	 * sword (jumping at one overhead, unless it dives at the hero) until the kill count rises.
	 * Returns whether it did.
	 */
	public boolean fight(BaseSprite enemy, int max) throws Exception {
		return fight(enemy, max, !(enemy instanceof Flyer));
	}

	public boolean fight(BaseSprite enemy, int max, boolean jump) throws Exception {
		HaloCanvas c = canvas;
		int kills = c.kills;
		for (int i = 0; i < max && c.kills == kills && c.mode == 5; i++) {
			int dx = enemy.x + enemy.frameWidth / 2 - (c.hero.x + 10);
			boolean overhead = enemy.getBottom() < c.hero.y;
			releaseAll();
			if (Math.abs(dx) > (overhead ? 40 : 22) || (dx > 0) == c.hero.facingLeft)
				c.keyPressed(dx > 0 ? RIGHT : LEFT);
			else if (jump && overhead && Math.abs(dx) < 20 && i % 4 == 0)
				c.keyPressed(UP);
			else if (i % 3 == 0)
				c.keyPressed(FIRE);
			frames(1);
		}
		releaseAll();
		return c.kills > kills;
	}

	public BaseSprite find(Class type) {
		for (int i = 0; i < canvas.objectCount; i++)
			if (type.isInstance(canvas.gameObjects[i]))
				return canvas.gameObjects[i];
		throw new AssertionError("no " + type.getName() + " in level " + canvas.levelIndex);
	}
}
