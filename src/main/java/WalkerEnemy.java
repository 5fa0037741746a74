import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hopping enemy. State 0 waits for a random time. State 1 makes hops, turning back at walls or
 * ledges, and returns to state 0 after turnDelay landings.
 */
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
			g.drawRegion(img, 0, frames[frameNumber],
					frameWidth, frameHeight, direction, drawnX, drawnY, 0);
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
						frameNumber = 0;
						// The wait length is rerolled each time the waiting state is entered.
						// jumpTimer restarts at 0, so the == test below can be reached.
						jumpDelay = 100 + GameUtil.randomInt(100);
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
						turnDelay = (byte) (2 + GameUtil.randomInt(4));
					}

					if (!moving) 
					{
						moving = true;

						if (direction == 2)
						{
							if (GameUtil.hitsLeftWall(x - 20, y, this) || 
									!GameUtil.isLandingClear(x - 20, y, this))
								direction = 0;
						}
						else 
						{
							if (GameUtil.snapToLeftWall(x + frameWidth + 20, y, this) || 
									!GameUtil.isBlockedRightBelow(x + frameWidth + 20, y, this))
								direction = 2;
						}

						// Hop arc: 3 px sideways per tick. vy starts at 8 and drops by 1 down to
						// -9, so the walker rises 8+7+...+1 = 36 px before it falls.
						vx = (byte) (direction == 2 ? -3 : 3);
						vy = 8;
					}

					if (!jumping) 
					{
						x += vx;
						y -= vy;

						if (vy > 0)
							frameNumber = 1;
						else 
							frameNumber = 2;

						if (vy > -9) vy--;

						if (GameUtil.checkLandingOnPlatform(x, y, this)) 
						{
							frameNumber = 0;
							turnCycle++;
							jumping = true;
						}
					} 
					else 
					{
						// Rests 20 ticks on the ground before the next hop.
						frameNumber2++;

						if (frameNumber2 == 20) 
						{
							frameNumber2 = 0;
							moving = false;
							jumping = false;
						}
					}
					if (turnCycle == turnDelay)
						state = 0;
				break;
			}

			setOffset(x + cameraX, y + cameraY);

			paint(g);
		}
		else
		{
			// Revives into state 1 only once its position is outside the view plus the notify
			// margin.
			updateView(cameraX, cameraY);
			
			if (isOffScreen(cameraX, cameraY))
				state = 1;
		}
	}
}
