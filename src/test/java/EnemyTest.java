import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each enemy type, placed in levels 1 to 3, is met and beaten by the hero's sword. */
public class EnemyTest {

	private static void beatAll(int level, Class[] types) throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(level);
		c.hero.health = 10000;
		for (int i = 0; i < types.length; i++) {
			BaseSprite enemy = d.find(types[i]);
			assertTrue(types[i].getName() + " beaten", d.fight(enemy, 1500));
		}
	}

	@Test
	public void levelOneEnemies() throws Exception {
		beatAll(1, new Class[] { Missile.class, Slime.class, Flyer.class, Patroller.class, Bird.class });
	}

	@Test
	public void levelTwoEnemies() throws Exception {
		beatAll(2, new Class[] { RocketEnemy.class, WalkerEnemy.class, BouncerEnemy.class,
				ShooterEnemy.class });
	}

	@Test
	public void levelThreeEnemies() throws Exception {
		beatAll(3, new Class[] { Ox.class, HomingEnemy.class, Shooter.class, Goblin.class });
	}

	/** A crate breaks on one hit: its map cell is cleared and it drops one item. */
	@Test
	public void crateBreaksAndDropsAnItem() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		BaseSprite crate = d.find(Crate.class);
		int cell = (crate.getBottom() - 1 >> 4) * c.mapWidth + (crate.x >> 4);
		d.walkTo(crate.x - 24, 400);
		c.keyPressed(GameDriver.FIRE);
		d.frames(10);
		d.releaseAll();
		assertEquals(5, crate.state);
		assertEquals(-1, c.mapData[cell]);
		int items = 0;
		for (int i = 0; i < c.hazardKind.length; i++)
			if (c.hazardKind[i] != -1)
				items++;
		assertEquals(1, items);
	}

	/** Enemies hurt the hero on contact, and a Flyer is used up by it. */
	@Test
	public void contactHurtsTheHero() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.playFromLevelSelect(1);
		BaseSprite flyer = d.find(Flyer.class);
		d.walkTo(flyer.x - 30, 1000);
		int health = c.hero.health;
		for (int i = 0; i < 100 && flyer.state != 5; i++)
			d.frames(1);
		assertEquals(5, flyer.state);
		assertTrue(c.hero.health < health);
	}
}
