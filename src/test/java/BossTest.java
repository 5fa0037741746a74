/*
 * Checks each boss fight from the walk into its arena to the level summary. beatBoss holds right
 * until the canvas enters its cutscene with the exit reached, lets the boss wake from state 10 and
 * beats it with GameDriver.fight. It then keeps swinging while mode 5 lasts, and asserts that the
 * kill count stays put, the boss's defeat flag is set and the summary (mode 16) records the level
 * as cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each boss wakes in its arena past the exit, is beaten by the sword and ends the level. */
public class BossTest {

	private static void beatBoss(GameDriver d, Class type, int flag) throws Exception {
		HaloCanvas c = d.canvas;
		BaseSprite boss = d.find(type);
		assertEquals("waits", 10, boss.state);
		// Health far above normal, so contact damage on the long walk right cannot end the run
		// first.
		c.hero.health = 10000;
		c.keyPressed(GameDriver.RIGHT);
		for (int i = 0; i < 2000 && !c.cutscene; i++)
			d.frames(1);
		// Lets hero state 9 run out, for up to 100 frames, before the keys are released.
		for (int i = 0; i < 100 && c.hero.state == 9; i++)
			d.frames(1);
		d.releaseAll();
		assertTrue("arena reached", c.cutscene && c.exitReached);
		d.frames(2);
		assertTrue("awake", boss.state != 10);
		assertTrue(type.getName() + " beaten", d.fight(boss, 4000));
		int kills = c.kills;
		// Swings at the beaten boss hit nothing.
		for (int i = 0; i < 600 && c.mode == 5; i++)
			if (i % 4 == 0)
				d.press(GameDriver.FIRE);
			else
				d.frames(1);
		assertEquals("killed once", kills, c.kills);
		assertTrue("defeat flag", c.bonusOwned[flag]);
		assertEquals("summary", 16, c.mode);
		// levelIndex counts from 1, so level 2 is entry 1.
		assertTrue("level cleared", c.levelCleared[c.levelIndex - 1]);
	}

	/** Level 2 from level select; afterwards the lab sells item 3, the fire sword. */
	@Test
	public void crawlerOnLevelTwo() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(2);
		beatBoss(d, Crawler.class, 0);
		d.frames(10);
		// Fire leads from the summary to level select (mode 3); the lab is then opened from its
		// entry at menuIndex 10.
		d.pressUntil(GameDriver.FIRE, 3, 100);
		d.frames(30);
		c.bonusUnlocked[3] = true;
		c.coins = 9999;
		for (int i = 0; i < 10 && c.menuIndex != 10; i++)
			d.press(GameDriver.UP);
		d.press(GameDriver.FIRE);
		d.until(4, 100);
		d.frames(20);
		for (int i = 0; i < 8 && c.menuIndex != 3; i++)
			d.press(GameDriver.RIGHT);
		d.press(GameDriver.FIRE);
		assertEquals(3, c.menuIndex);
		assertTrue(c.shopOwned[3]);
		// Item 3 costs 9000, so 999 coins remain.
		assertEquals(9999 - 9000, c.coins);
	}

	@Test
	public void heroSpriteOnLevelFour() throws Exception {
		GameDriver d = new GameDriver();
		d.startLevel(4);
		beatBoss(d, HeroSprite.class, 3);
	}

	@Test
	public void creatureOnLevelSix() throws Exception {
		GameDriver d = new GameDriver();
		d.startLevel(6);
		beatBoss(d, Creature.class, 1);
	}

	@Test
	public void player2OnLevelEight() throws Exception {
		GameDriver d = new GameDriver();
		d.startLevel(8);
		beatBoss(d, Player2.class, 2);
	}
}
