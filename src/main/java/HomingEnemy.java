import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Patrols back and forth in state 1. In state 3 it charges, fires one aimed shot, then rechecks
 * range every 49 ticks.
 */
public final class HomingEnemy extends BaseSprite
{
	public int centerX;
	public int centerY;
	public int moveTimer;
	public int animTimer;
	public int chargeTimer;
	public int shootingTimer;
	public int distX, distY;
	public long distance;
	public int velX, velY;
	public int frameAmount;
	public boolean homing;
	
	public byte lastState;
	public byte dir;
	
	public static Image img;
	
	public HomingEnemy(HaloCanvas g, 
		int defaultX, int defaultY) throws Exception 
	{
		super(g, 63, 21, 21, 1, defaultX, defaultY);
		
		frameAmount = 7;
		// static shot
    	frames[3] = 63;
    	rangeX = 100;
    	rangeY = 100;
    	rangeNotify = 150;
    	rangeNotifyY =  150;
    	width = frameWidth;
    	height = frameHeight;
    	collisionWidth = frameWidth;
    	collisionHeight = frameHeight;
    	health = 5;
    	healthDefault = 5;
    	type = 5;
    	visible = true;
    	// frame select movement animation
    	state = 1;
    	direction = 2;
    	canRespawn = true;
	}
	
	public final void paint(Graphics g) 
	{
		if (visible) 
			//image, srcX, srcY (frame), width, height, transform (direction), x, y, anchor
			g.drawRegion(img, 0, frames[frame],
					frameWidth, frameHeight, direction, offsetX, offsetY, 0);
	}
	
	public final void update(Graphics g, 
		int cameraX, int cameraY) 
	{
		if (state != 5)
		{
			updateBounds(cameraX, cameraY);
			
			if (isOnScreen(cameraX, cameraY) 
	        		|| isNearScreen(cameraX, cameraY))
			{
				switch (state) 
				{
					case 1:
						if (lastState != 1) 
						{
							lastState = 1;
							frame = 0;
							animTimer = 0;
							chargeTimer = 0;
							// moveTimer is not reset here, so the first turn after re-entry can
							// come early.
							dir = 2;
						}
						
						// left/right direction animation
						animTimer++;
						
						if (animTimer == 2) 
						{
							animTimer = 0;
							// toggle between the two movement frames
							frame ^= 0x01;
						}
						
						// Moves 2 px per tick. The direction flips every 50 ticks (100 px) or at a
						// wall.
						x += dir;
						moveTimer++;
						
						if (dir == -2) 
						{
							if (moveTimer == 50) 
							{
								moveTimer = 0;
								// opposite of direction
								dir = 2;
							}
							// change direction if it hits a wall
							if (TileCollisionUtil.snapLeftEntity(x, y, this))
								dir = 2;
						} 
						else 
						{
							if (moveTimer == 50) 
							{
								moveTimer = 0;
								dir = -2;
							}
							if (TileCollisionUtil.snapRightEntity(x, y, this))
								dir = -2;
						}
	
						// player locking range
						if (inRange(getRight() - this.game.hero.getRight(),
										getBottom() - this.game.hero.getBottom()))
							// fire shot at player
							state = 3;
					break;
					
					case 3:
						// State 3 uses lastState 2 as its entry marker. Setting lastState to 0
						// below reruns this block, recapturing the start point and charging again.
						if (lastState != 2) 
						{
							lastState = 2;
							frame = 2;
							animTimer = 0;
							chargeTimer = 0;
							shootingTimer = 0;
							// shot starts at the enemy
							centerX = getRight();
							centerY = getBottom();
						}
						
						chargeTimer++;
						
						// shot charging time, cannot move when shooting state
						if (chargeTimer == 30) 
						{
							// Offsets are in 1/128 px, squared in long. A zero gap counts as 1,
							// so the shot then stays where it is.
							distX = (centerX << 7) - 
									(this.game.hero.getRight() << 7);
							distY = (centerY << 7) - 
									(this.game.hero.getBottom() << 7);
							distance = Math.max(1L, TileCollisionUtil.sqrt((long) distX * distX + (long) distY * distY));
							
							// This is the unit vector times 128, then times 8, giving a speed of 8
							// px per tick. Example: a player 100 px straight left gives distX
							// 12800 and distance 12800, so velX is -128 << 3 = -1024.
							velX = (int) -((distX << 7) / distance) << 3;
							velY = (int) -((distY << 7) / distance) << 3;
							// fire bullet at player
							homing = true;
						} 
						else if (chargeTimer >= 80) 
						{
							// 31 keeps the counter past the firing tick (30) and past the blink
							// window (< 31), leaving 49 ticks until the next check.
							chargeTimer = 31;
							
							// cooldown duration, then check the player positioning
							if (inRange(getRight() - this.game.hero.getRight(),
									getBottom() - this.game.hero.getBottom()))
								lastState = 0;
							else
								state = 1;
						}
					break;
				}
			}

			setOffset(x + cameraX, y + cameraY);
      	  	paint(g);
      	  	
      	  	if (state == 3) 
      	  	{
                // charging animation blinking effect before launching shot
                shootingTimer++;
                
                // Blinks the shot image every other tick, from shootingTimer 16 until it fires at
                // chargeTimer 30.
                if (shootingTimer > 15) 
            	{
                    if (chargeTimer < 31) 
                    {
                        animTimer++;
                        
                        if (animTimer == 2) 
                       {
                            animTimer = 0;
                           
                            g.drawRegion(img, 0, frames[3],
                            		frameAmount, frameAmount, 0, x + 7 + cameraX, y + 7 + cameraY, 0);
                       }
                    }
            	}
            }
		}
		else
		{
			updateView(cameraX, cameraY);
			
			if (isOffScreen(cameraX, cameraY))
				state = 1;
		}

        // Outside the state check, so a shot in flight continues after the enemy dies.
        updateShot(g, cameraX, cameraY);
	}
	
	private void updateShot(Graphics g, int cameraX, int cameraY) 
	{
        if (homing) 
        {
            // The position is kept in whole pixels, so the fraction is dropped each tick and >>
            // rounds toward negative infinity. A component of +724 moves 5 px; -724 moves 6 px.
            centerX = (centerX << 7) + velX;
            centerX = centerX >> 7;
            centerY = (centerY << 7) + velY;
            centerY = centerY >> 7;
            
            TileCollisionUtil.setViewBounds(centerX, centerY, 
            		frameAmount, frameAmount, cameraX, cameraY);
            
            // The shot flies in a straight line at the speed fixed at launch. It is not drawn on
            // the tick it ends.
            if (!TileCollisionUtil.isInView(centerX, centerY, cameraX, cameraY))
                homing = false;
            else if (this.game.hero.checkHitTarget(this,
                    centerX, centerY, frameAmount, frameAmount)) 
            {
                homing = false;
                placeEffect(centerX + 3, centerY + 3);
            }
            // draw the shot
            if (homing)
            	g.drawRegion(img, 0, frames[3],
            		frameAmount, frameAmount, 0, centerX + cameraX, centerY + cameraY, 0);
        }
    }
	
	// player approaching range logic
	private boolean inRange(int x1, int y1) 
	{
        // Ignores facing, unlike withinRange.
        return Math.abs(x1) <= rangeX && 
        		Math.abs(y1) <= rangeY;
    }
	
}
