/*
 * Runs a hopping enemy that waits a random delay in state 0, then makes a random number of hops in
 * state 1 before waiting again. Each hop starts with an upward speed of 8 that drops by 1 per tick
 * down to -9. After TileCollisionUtil.snapCeilingEntity reports contact, it rests for 20 ticks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WalkerEnemy extends BaseSprite
{
	public int jumpDelay;
	public int jumpTimer;
	public byte turnCycle;
	public byte turnDelay;
	public byte vx, vy;
	public boolean moving;
	public boolean jumping;
	public byte lastState;
	
	public static Image img;
	
	public WalkerEnemy(HaloCanvas g, 
		int defaultX, int defaultY) throws Exception 
	{
		super(g, 66, 34, 22, 0, defaultX, defaultY);
		
		rangeNotify = 150;
		rangeNotifyY = 150;
		width = frameWidth;
		height = frameHeight;
		collisionWidth = frameWidth;
		collisionHeight = frameHeight;
		health = 1;
		healthDefault = 1;
		type = 6;
		visible = true;
		state = 1;
		canRespawn = true;
	}
	
	public final void paint(Graphics g) 
	{
		if (visible) 
			//image, srcX, srcY (frame), width, height, transform (direction), x, y, anchor
			g.drawRegion(img, 0, frames[frame],
					frameWidth, frameHeight, direction, offsetX, offsetY, 0);
	}
	
	public final void update(Graphics g, int cameraX, int cameraY) 
	{
		if (state != 5)
		{
			updateBounds(cameraX, cameraY);

			if (!isOnScreen(cameraX, cameraY)
					&& !isNearScreen(cameraX, cameraY)) return;

			switch (state) 
			{
				case 0:
					if (lastState != 0)
					{
						lastState = 0;
						frameNumber2 = 0;
						jumpTimer = 0;
						frame = 0;
						jumpDelay = 100 + TileCollisionUtil.randomInt(100);
					}

					// waiting before moving
					jumpTimer++;

					if (jumpTimer == jumpDelay)
						state = 1;
				break;

				case 1:
					if (lastState != 1)
					{
						lastState = 1;
						frameNumber2 = 0;
						moving = false;
						jumping = false;
						turnCycle = 0;
						turnDelay = (byte) (2 + TileCollisionUtil.randomInt(4));
					}

					if (!moving) 
					{
						moving = true;

						// Before each hop it looks 20 px beyond the side it faces; a wall or no
						// ground there turns it, and vx then follows the new facing (-3 for 2, +3
						// for 0).
						if (direction == 2)
						{
							if (TileCollisionUtil.snapLeftEntity(x - 20, y, this) || 
									!TileCollisionUtil.isBlockedLeftBelow(x - 20, y, this))
								direction = 0;
						}
						else 
						{
							if (TileCollisionUtil.snapRightEntity(x + frameWidth + 20, y, this) || 
									!TileCollisionUtil.isBlockedRightBelow(x + frameWidth + 20, y, this))
								direction = 2;
						}

						vx = (byte) (direction == 2 ? -3 : 3);
						vy = 8;
					}

					if (!jumping) 
					{
						x += vx;
						// Trace: y rises 8, 7, down to 1 px over eight ticks (36 px), then falls
						// faster each tick until it drops 9 px per tick.
						y -= vy;

						if (vy > 0)
							frame = 1;
						else 
							frame = 2;

						if (vy > -9) vy--;

						if (TileCollisionUtil.snapCeilingEntity(x, y, this)) 
						{
							frame = 0;
							turnCycle++;
							jumping = true;
						}
					} 
					else 
					{
						frameNumber2++;

						if (frameNumber2 == 20) 
						{
							frameNumber2 = 0;
							moving = false;
							jumping = false;
						}
					}
					// turnCycle counts landings, so the hop phase ends after turnDelay landings.
					if (turnCycle == turnDelay)
						state = 0;
				break;
			}

			setOffset(x + cameraX, y + cameraY);

			paint(g);
		}
		else
		{
			// A dead walker comes back in state 1 only after the camera leaves it past the notify
			// margin.
			updateView(cameraX, cameraY);
			
			if (isOffScreen(cameraX, cameraY))
				state = 1;
		}
	}
}
