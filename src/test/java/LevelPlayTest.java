import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

public class LevelPlayTest {

	/** Level 1 from level select, walked to the exit: pickups counted, summary, back to select. */
	@Test
	public void levelOneIsPlayedToItsSummaryAndBackToLevelSelect() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		assertEquals(1, c.levelIndex);
		c.keyPressed(GameDriver.RIGHT);
		for (int i = 0; i < 2000 && c.mode == 5; i++)
			d.frames(1);
		d.releaseAll();
		assertEquals(16, c.mode);
		assertTrue("level 1 recorded as cleared", c.levelCleared[0]);
		assertTrue("auto slot saved", c.slotSaved[0]);
		assertEquals(1, c.slotLevel[0]);
		assertTrue("coin pickups counted", c.coins >= 3 + 5 + 10 + 50);
		assertTrue("chip 0 unlocked", c.bonusUnlocked[0]);
		assertEquals(": 100 $", c.bonusesText);
		d.frames(10);
		d.pressUntil(GameDriver.FIRE, 3, 100);
	}

	/**
	 * Losing all health leads to the game-over page, drawn clean over an explosion still flying;
	 * its first row restarts the level.
	 */
	@Test
	public void dyingShowsGameOverAndRetryRestartsTheLevel() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		walkIntoTheEnemiesWithOneHealthPoint(d);
		d.frames(44);
		c.particlePool.acquire().startExplosion(-c.cameraX + c.sceneX + 64, -c.cameraY + c.sceneY + 64);
		d.frames(1);
		assertTrue(explosionPixels(c) > 0);
		d.until(17, 200);
		assertEquals("page drawn over the explosion", 0, explosionPixels(c));
		d.press(GameDriver.FIRE);
		assertEquals(5, c.mode);
		d.frames(60);
		assertEquals(69, c.hero.health);
		assertTrue("back at the start", c.hero.x < 100);
	}

	/** Counts the explosion particles' orange in the 128x128 page on the off-screen buffer. */
	private static int explosionPixels(HaloCanvas c) throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		Image screen = (Image) f.get(c);
		int[] rgb = new int[128 * 128];
		screen.getRGB(rgb, 0, 128, c.sceneX, c.sceneY, 128, 128);
		int n = 0;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xffffff) == 0xff783c)
				n++;
		return n;
	}

	/** Past the health pickups, walks on with one health point until the hero dies (state 17). */
	private static void walkIntoTheEnemiesWithOneHealthPoint(GameDriver d) throws Exception {
		HaloCanvas c = d.canvas;
		d.walkTo(600, 400);
		c.hero.health = 1;
		c.keyPressed(GameDriver.RIGHT);
		for (int i = 0; i < 600 && c.hero.state != 17; i++)
			d.frames(1);
		d.releaseAll();
	}

	/** A hero who owns the respawn item comes back instead of losing. */
	@Test
	public void respawnItemBringsTheHeroBack() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		c.shopOwned[1] = true;
		walkIntoTheEnemiesWithOneHealthPoint(d);
		for (int i = 0; i < 100 && c.hero.state != 18; i++)
			d.frames(1);
		assertEquals(18, c.hero.state);
		assertEquals(5, c.mode);
		assertEquals(69, c.hero.health);
	}

	/** A second jump in the air needs the shoes (item 2); the respawn item (1) gives none. */
	@Test
	public void doubleJumpNeedsTheShoes() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		c.shopOwned[1] = true;
		assertEquals(c.hero.y, jumpTwice(d));
		c.shopOwned[2] = true;
		assertTrue("higher with the shoes", jumpTwice(d) < c.hero.y);
	}

	/** Returns the top of a jump with a second press of up while rising. */
	private static int jumpTwice(GameDriver d) throws Exception {
		HaloCanvas c = d.canvas;
		int top = c.hero.y;
		c.keyPressed(GameDriver.UP);
		d.frames(1);
		c.keyReleased(GameDriver.UP);
		d.frames(4);
		c.keyPressed(GameDriver.UP);
		for (int i = 0; i < 60; i++) {
			d.frames(1);
			top = Math.min(top, c.hero.y);
		}
		c.keyReleased(GameDriver.UP);
		d.frames(30);
		return top + 55;
	}

	/** Standing on a falling block starts it once; the cell then holds -20. */
	@Test
	public void blocksFallWhenStoodOn() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		c.hero.health = 1000;
		int cell = 11 * c.mapWidth + 110;
		assertEquals(-21, c.mapData[cell]);
		d.walkTo(110 * 16, 800);
		d.frames(5);
		assertEquals(-20, c.mapData[cell]);
		assertTrue(c.sparkCount >= 1);
		assertFalse(c.mode != 5);
	}
}
