/**
 * Shared enemy base. State 5 means dead (set by die()), and state 13 also counts as not alive.
 * Subclasses give each state its own lastState marker so entry code runs once.
 */
public abstract class BaseSprite extends Sprite
{
	public int viewWidth;
	public int viewHeight;
	public int spriteRight;
	public int spriteBottom;
	public int limitX;
	public int limitY;
	public int startX;
	public int startY;
	public int healthDefault;
	public int targetDistance;
	
	public int health;
	public byte frameNumber2;
	public byte frameNumber3;
	public byte frameNumber4;
	public byte damage;
	public byte type;
	public byte state;
	public boolean armed;
	public boolean canRespawn;
	public boolean hit;
	public boolean flagged;
	public boolean onScreen;
	public boolean dying;
	public int halfWidth;
	public int halfHeight;
	
	public short rangeX;
	public short rangeY;
	public short rangeNotify;
	public short rangeNotifyY;
	
	public Effects effect;
	public HaloCanvas game;
	
	public BaseSprite(HaloCanvas g, int width, 
		int height, int frameAmount, int xStartOffset,
		int spawnX, int spawnY)
	{
		super(width, height, frameAmount, xStartOffset);
		
        this.game = g;
        viewWidth = HaloCanvas.screenWidth;
        viewHeight = HaloCanvas.screenHeight;
        halfWidth = height / 2;
        halfHeight = frameAmount / 2;
        startX = spawnX;
        startY = spawnY - frameAmount;
        onScreen = true;
        x = startX;
        // Places the bottom edge of the sprite on spawnY.
        y = spawnY - frameHeight;
        halfHeight = frameHeight / 2;
	}
	
	/*
	 * true if the sprite is dead or destroyed, or is of type 15 or 16
	 */
	public final boolean isDead()
	{	
		// Unlike isAlive, this treats types 15 and 16 as dead in every state.
		return state == 5 || state == 13 || type == 15 || type == 16;
	}
	
	public final void placeEffect(int spawnX, int spawnY) 
	{
        // spawn effect from effect cache
		effect = game.particlePool.acquire();
		effect.startInjured(spawnX, spawnY);
    }
	
	/*
	 * hit by weapon attack
	 */
	public void takeHit(byte weaponMode)
	{
		if (type == 15 || type == 16) return;
		// While dying is set, hits are ignored. It is set only for non-respawning enemies (the
		// bosses) that survive a hit, and their blink clears it. A dead sprite takes no hit.
		if (dying || isDead()) return;
		
		effect = game.particlePool.acquire();
		effect.startColef(this, getRight(), getBottom(), 
				game.hero.getRight(), game.hero.getBottom());

		// An unlisted weapon mode keeps the previous damage value, which starts at 0.
		switch (weaponMode)
		{
			case 3: damage = 3; break;
			case 4: damage = 4; break;
			case 5: damage = 4; break;
			case 6: damage = 6; break;
			case 13: damage = 10; break;
			case 14: damage = 7; break;
			case 15: damage = 8; break;
			case 16: damage = 5; break;
		}

		health -= damage;
		
		switch (type)
		{
			case 11:
				// Adds the damage back, so type 11 in state 20 loses no health.
				if (state == 20)
					// immune to damage in this state
					health += damage;
			break;
		}
		
		hit = false;
		
		// enemy death
		if (health <= 0)
		{
			die();
			
			effect = game.particlePool.acquire();
			effect.startExplosion(getRight(), getBottom());

			// reset restores position and health but leaves state 5. The subclass update revives
			// the sprite once it is off screen.
			if (canRespawn) 
			{
				game.spawnItems(getRight(), getBottom(), type);
				reset();
			}
			
			game.kills++;
		}
		else
		{
			if (!canRespawn) 
		    	dying = true;
		}
	}
	
	public void die()
	{
		visible = false;
		state = 5;
	}
		
	public final void updateBounds(int cameraX, int cameraY) 
	{
		spriteRight = x + frameWidth;
		spriteBottom = y + frameHeight;
		updateView(cameraX, cameraY);
    }
	
	public final void updateView(int cameraX, int cameraY) 
	{
		// These are the view's right and bottom edges in world coordinates. Drawing uses x +
		// cameraX, so cameraX -200 gives a view spanning x 200 to 200 + viewWidth.
		limitX = -cameraX + viewWidth;
        limitY = -cameraY + viewHeight;
    }

	/*
	 * true if enemy status is alive
	 */
	public final boolean isAlive() 
	{
		return state != 5 &&
				state != 13;
	}

	/*
	 * true: sprites will be updating because they are currently visible for player encounter
	 */
	public final boolean isOnScreen(int cameraX, int cameraY) 
	{
		// Needs updateBounds first. Besides the test, it sets visible and makes this sprite the
		// player's nearest target when it is closer than the current one.
		if (!onScreen) return false;

		// status update limit of viewport size
		if (x <= limitX && spriteRight >= -cameraX &&
				y <= limitY && spriteBottom >= -cameraY) 
		{
			targetDistance = TileCollisionUtil.distanceBetween(x, y, 
					game.hero.x, game.hero.y);
			
			if (game.hero.targetDistance > targetDistance) 
			{
				game.hero.targetDistance = targetDistance;
				game.hero.target = this;
			}
			
			visible = true;
			return true;
		} 
		else 
		{
			visible = false;
			return false;
		}
	}

	/*
	 * true: force update enemy sprite positioning when it is within battlefield zone
	 */
	public final boolean isNearScreen(int cameraX, int cameraY) 
	{
		// Only runs when not visible. Returns true when the sprite is outside an edge by less than
		// rangeNotify or rangeNotifyY. The result is stored in onScreen, so isOnScreen stays false
		// until this call finds the sprite inside that margin again.
		if (!visible) 
		{
			if (spriteRight < -cameraX &&-cameraX - x < rangeNotify
					|| x > limitX
					&& x - limitX < rangeNotify
					|| spriteBottom < -cameraY
					&&-cameraY - y < rangeNotifyY
					|| y > limitY
					&& y - limitY < rangeNotifyY) 
			{
				return onScreen = true;
			} else {
				return onScreen = false;
			}
		}
		return false;
	}
	
	/*
	 * true if enemy sprite is not within battlefield zone (in viewbounds)
	 */
	public final boolean isOffScreen(int cameraX, int cameraY) 
	{
		return !(x >= -cameraX - rangeNotify && x <= limitX
				+ rangeNotify && y >= -cameraY - rangeNotifyY && y <= limitY
				+ rangeNotifyY);
	}

	// initial stat value
	public final void reset() 
	{
		x = startX;
        y = startY;
        health = healthDefault;
    }

	/*
	 * enemy sprite within attackable distance
	 */
	public final boolean withinRange(int distX, int distY)
	{
		// distX is own x minus target x. A target on the right (distX <= 0) needs direction 0; one
		// on the left needs direction 2.
		return Math.abs(distX) <= rangeX
				&& ((distX <= 0 && direction == 0) 
				|| (distX >= 0 && direction == 2))
				&& Math.abs(distY) <= rangeY;
	}
	
	/**
	 * The start the bosses share, as Crawler's constructor has it: 69 health, the boss damage of
	 * type 100, facing left and waiting in state 10 for the fight, with no respawn.
	 */
	public final void setUpBoss()
	{
		rangeX = 50;
		rangeY = 30;
		collisionWidth = frameWidth;
		collisionHeight = frameHeight;
		health = 69;
		healthDefault = health;
		type = 100;
		direction = 2;
		state = 10;
		canRespawn = false;
		height = frameHeight >> 1;
	}

	public final int getCenterX()
	{
		return x + halfWidth;
	}

	public final int getCenterY()
	{
		return y + halfHeight;
	}

	public final int getFrameRight() 
	{
		return x + frameWidth;
	}
	
}
