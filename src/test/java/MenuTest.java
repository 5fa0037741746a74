/*
 * Drives the menus with GameDriver key presses and checks the canvas mode, menu row or index and
 * saved fields after each step. toRow steps down to a row and asserts that it got there; quit uses
 * it to reach the in-game menu's last row. The modes asserted are 2 main menu, 3 level select, 4
 * lab, 5 play, 6 in-game menu, 9 help, 13 details, 14 save slots and 15 continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class MenuTest {

	private static void toRow(GameDriver d, int row) throws Exception {
		// Presses down at most five times; if the row is still not reached, the assertion below
		// fails.
		for (int i = 0; i < 5 && d.canvas.menuRow != row; i++)
			d.press(GameDriver.DOWN);
		assertEquals(row, d.canvas.menuRow);
	}

	/** Opens the in-game menu and picks its last row, quit. */
	private static void quit(GameDriver d) throws Exception {
		d.press(GameDriver.SOFT_RIGHT);
		toRow(d, 3);
		d.press(GameDriver.FIRE);
	}

	/** Main menu rows open level select, continue and the help pages, and the soft key returns. */
	@Test
	public void mainMenuAndHelpPages() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.toMainMenu();
		d.press(GameDriver.FIRE);
		assertEquals(3, c.mode);
		d.frames(30);
		d.press(GameDriver.SOFT_RIGHT);
		d.until(2, 100);
		d.frames(30);
		toRow(d, 1);
		d.press(GameDriver.FIRE);
		assertEquals(15, c.mode);
		d.press(GameDriver.SOFT_RIGHT);
		d.until(2, 100);
		d.frames(30);
		toRow(d, 2);
		d.press(GameDriver.FIRE);
		assertEquals("row 2 does nothing", 2, c.mode);
		toRow(d, 3);
		d.press(GameDriver.FIRE);
		assertEquals(9, c.mode);
		// Help rows 0 to 2 open pages in modes 10, 11 and 18. Each page must come back to its
		// start with UP and return to mode 9 on the soft key, but only the first two must scroll
		// down.
		int[] pages = { 10, 11, 18 };
		for (int row = 0; row < 3; row++) {
			toRow(d, row);
			d.press(GameDriver.FIRE);
			assertEquals(pages[row], c.mode);
			int top = c.scrollY;
			d.press(GameDriver.DOWN);
			d.frames(5);
			if (row < 2)
				assertTrue("scrolls", c.scrollY < top);
			d.press(GameDriver.UP);
			d.frames(5);
			assertEquals(top, c.scrollY);
			d.press(GameDriver.SOFT_RIGHT);
			assertEquals(9, c.mode);
		}
		d.press(GameDriver.SOFT_RIGHT);
		d.until(2, 100);
	}

	/** The exit row stops the game, releases the canvas and destroys the MIDlet. */
	@Test
	public void exitRowEndsTheMidlet() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		quit(d);
		d.until(3, 100);
		d.frames(30);
		d.press(GameDriver.SOFT_RIGHT);
		d.until(2, 100);
		d.frames(30);
		// Row 4 of the main menu is exit; it clears hero and the MIDlet's canvas field.
		toRow(d, 4);
		d.press(GameDriver.FIRE);
		assertTrue(c.stopRequested);
		assertNull(c.hero);
		assertNull(GameDriver.field(d.midlet, "canvas"));
	}

	/** A lab item needs its chip (and boss) and the coins; a refused purchase changes nothing. */
	@Test
	public void labSellsOnlyWhatIsUnlockedAndPaidFor() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.toMainMenu();
		d.press(GameDriver.FIRE);
		d.frames(30);
		// Presses up, at most ten times, until menuIndex is 10, the entry that opens the lab (mode
		// 4).
		for (int i = 0; i < 10 && c.menuIndex != 10; i++)
			d.press(GameDriver.UP);
		d.press(GameDriver.FIRE);
		d.until(4, 100);
		d.frames(20);
		assertEquals(0, c.menuIndex);
		// The coins trace item 0's price of 2000. With no chip, even 2500 buys nothing. With the
		// chip, 1999 is refused and kept unchanged, and 2500 buys the item and leaves 500.
		c.coins = 2500;
		d.press(GameDriver.FIRE);
		assertFalse("no chip", c.shopOwned[0]);
		c.bonusUnlocked[0] = true;
		c.coins = 1999;
		d.press(GameDriver.FIRE);
		assertFalse("too few coins", c.shopOwned[0]);
		assertEquals(1999, c.coins);
		c.coins = 2500;
		d.press(GameDriver.FIRE);
		assertTrue(c.shopOwned[0]);
		assertEquals(500, c.coins);
		for (int i = 0; i < 8 && c.menuIndex != 3; i++)
			d.press(GameDriver.RIGHT);
		// Item 3 has its chip and enough coins, but no boss has been beaten in this run, so the
		// purchase is refused.
		c.bonusUnlocked[3] = true;
		c.coins = 9999;
		d.press(GameDriver.FIRE);
		assertFalse("boss not beaten", c.shopOwned[3]);
		assertEquals(9999, c.coins);
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(3, c.mode);
	}

	/**
	 * In-game menu: details uses the pot, save opens the slots, soft key resumes, quit leaves, also
	 * while the next level still fades in.
	 */
	@Test
	public void inGameMenu() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		// With health at 10 and the pot (item 0) owned, details sets health to 69 and uses the pot
		// up.
		c.shopOwned[0] = true;
		c.hero.health = 10;
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(6, c.mode);
		int x = c.hero.x;
		d.frames(20);
		assertEquals("paused", x, c.hero.x);
		d.press(GameDriver.FIRE);
		assertEquals(13, c.mode);
		d.press(GameDriver.FIRE);
		assertEquals(69, c.hero.health);
		assertEquals("the page shows it", "100 $", c.coinTotalText);
		assertFalse("the pot is used up", c.shopOwned[0]);
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(6, c.mode);
		toRow(d, 1);
		d.press(GameDriver.FIRE);
		assertEquals(14, c.mode);
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(6, c.mode);
		d.press(GameDriver.SOFT_RIGHT);
		assertEquals(5, c.mode);
		d.frames(5);
		quit(d);
		d.until(3, 100);
		d.frames(30);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.FIRE);
		d.until(5, 200);
		int pickups = 0;
		for (int i = 0; i < c.pickupType.length; i++)
			if (c.pickupType[i] != -1)
				pickups++;
		// Only level 2's pickups are in the table; none of level 1's remain after that level was
		// quit.
		assertEquals("only level 2's pickups", c.pickupCount, pickups);
		// Quits at once after mode 5 is reached, while the new level still fades in.
		quit(d);
		d.frames(30);
		assertEquals("nothing starts by itself", 3, c.mode);
		d.press(GameDriver.RIGHT);
		assertEquals("keys are taken", 2, c.menuIndex);
	}

	/** A game saved in slot 1 is continued after a restart, at the saved level and place. */
	@Test
	public void savedGameContinuesAfterRestart() throws Exception {
		// The host must run before the record store can be deleted. Deleting it makes every slot
		// start empty, and a missing store on a first run is ignored.
		GameDriver.startHost();
		try {
			RecordStore.deleteRecordStore("HaloSword");
		} catch (RecordStoreNotFoundException none) {
		}
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		c.levelCleared[0] = true;
		d.walkTo(600, 400);
		c.coins = 1234;
		int x = c.hero.x;
		d.press(GameDriver.SOFT_RIGHT);
		toRow(d, 1);
		d.press(GameDriver.FIRE);
		assertEquals(14, c.mode);
		d.press(GameDriver.FIRE);
		assertTrue(c.slotSaved[1]);
		assertEquals("slot 1 holds level 1", 1, c.slotLevel[1]);
		// Stops the first canvas, so the second driver starts a fresh game that reads the saved
		// slots back.
		c.stopGame();

		d = new GameDriver();
		c = d.canvas;
		d.toMainMenu();
		toRow(d, 1);
		d.press(GameDriver.FIRE);
		assertEquals(15, c.mode);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.RIGHT);
		// Fire on an empty slot leaves the continue page (mode 15) open.
		d.press(GameDriver.FIRE);
		assertEquals("slot 2 is empty", 15, c.mode);
		d.press(GameDriver.RIGHT);
		d.press(GameDriver.FIRE);
		assertEquals("the auto slot is empty", 15, c.mode);
		// The third RIGHT brings the selection to index 1, slot 1.
		d.press(GameDriver.RIGHT);
		assertEquals(1, c.menuIndex);
		assertEquals("hoàn thành  11 $", c.completionText);
		d.press(GameDriver.FIRE);
		assertEquals(5, c.mode);
		assertEquals(1, c.levelIndex);
		// The hero's position and the coins come back as they were saved.
		assertEquals(x, c.hero.x);
		assertEquals(1234, c.coins);
		d.frames(20);
		assertEquals(5, c.mode);
	}
}
