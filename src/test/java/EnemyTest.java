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

	/**
	 * An aim that starts on the very spot the hero stands on is still: it neither divides by
	 * zero nor stops the frame. Each sprite is given the state that aims and is put where its aim
	 * starts at the hero, again just before the aiming frame, as contact may push the hero away.
	 */
	@Test
	public void aimFromTheHerosOwnSpot() throws Exception {
		aim(1, Flyer.class, 3, 1, true, 0, 0);
		aim(3, HomingEnemy.class, 3, 31, true, 0, 0);
		aim(6, Creature.class, 20, 20, false, -7, -14);
		aim(4, HeroSprite.class, 19, 60, false, 8, 2);
	}

	/** edges: the aim runs from the sprite's right and bottom to the hero's; else from dx, dy. */
	private static void aim(int level, Class type, int state, int frames, boolean edges, int dx,
			int dy) throws Exception {
		GameDriver d = new GameDriver();
		d.startLevel(level);
		Player3 hero = d.canvas.hero;
		BaseSprite s = d.find(type);
		s.direction = 0;
		s.state = (byte) state;
		for (int pass = 0; pass < 2; pass++) {
			s.x = edges ? hero.getRight() - s.width : hero.x + dx - (dx > 0 ? s.width : 0);
			s.y = edges ? hero.getBottom() - s.height : hero.y + dy - (dy > 0 ? s.height : 0);
			// Moved into the view from afar, the sprite is on screen again.
			s.onScreen = true;
			d.frames(pass == 0 ? frames - 1 : 1);
		}
		assertEquals(type.getName(), 5, d.canvas.mode);
	}

	/** A missile killed by the sword leaves the view, comes back and flies straight again. */
	@Test
	public void missileComesBackFlyingStraight() throws Exception {
		GameDriver d = new GameDriver();
		d.playFromLevelSelect(1);
		d.canvas.hero.health = 10000;
		Missile m = (Missile) d.find(Missile.class);
		// A swing's hit (weapon mode 3) while it is far out of view: it dies and returns at once.
		m.takeHit((byte) 3);
		d.walkTo(m.partStartX - 150, 1000);
		d.frames(10);
		assertEquals(1, m.state);
		assertEquals("its dropped part does not fall", m.partStartY, m.posY);
	}

	/** An item bouncing up under the left end of map 1's platform (row 7) passes through it. */
	@Test
	public void itemRisesThroughAPlatform() throws Exception {
		GameDriver d = new GameDriver();
		HaloCanvas c = d.canvas;
		d.startLevel(1);
		// Its left corner is under column 59, open, and its right one under the platform's first
		// tile, column 60.
		c.spawnItems(59 * 16 + 1, 150, 15);
		int k = c.itemKind.length - 1;
		c.itemDX[k] = 0;
		c.itemDY[k] = 8;
		d.frames(6);
		assertTrue("above the platform's underside", c.itemY[k] < 128);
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
		for (int i = 0; i < c.itemKind.length; i++)
			if (c.itemKind[i] != -1)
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
