/*
 * Runs a fixed turret that watches the one side given by the constructor's dir, and every 50 ticks
 * checks whether the hero is on that side within 130 px each way. On a match it aims once and
 * charges for 40 ticks with a blinking shot at its muzzle. It then releases a single 7 by 7 shot
 * that travels in a straight line toward the hero's position when the charge began. It acts only
 * while isOnScreen holds, not when merely near. updateShot still runs every tick, so a released
 * shot keeps flying after the turret dies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShooterEnemy extends BaseSprite
{
	public int shootTimer;
	public int shotX;
	public int shotY;
	public int frameW;
	public int frameH;
	public int distX, distY;
	public byte shotFrame;
	public byte lastState;
	public boolean shot;
	public long distance;
	public int velX, velY;
	
	public static Image img;
	
	public ShooterEnemy(HaloCanvas g, 
		int defaultX, int defaultY, int dir) throws Exception 
	{
		super(g, 30, 15, 30, 1, defaultX, defaultY);
		
		frameW = 7;
		frameH = 7;
		shotFrame = 1;
		
		frames[1] = 30;
		rangeX = 130;
		rangeY = 130;
		rangeNotify = 150;
		rangeNotifyY =  150;
		width = frameWidth;
		height = frameHeight;
		collisionWidth = frameWidth;
		collisionHeight = frameHeight;
		health = 5;
		healthDefault = 5;
		type = 12;
		visible = true;
		onScreen = true;
		// default state
		state = 0;
		canRespawn = true;
		
		direction = dir;
		
		if (direction == 0) 
			// adjust the image align
			x += 2; 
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
			
			if (isOnScreen(cameraX, cameraY))
			{
		        switch (state) 
		        {
		            case 0:
		                if (lastState != 0) 
		                {
		                	lastState = 0;
		                    frameNumber2 = 0;
		                    frame = 0;
		                }
		                
		                frameNumber2++;
		                
		                if (frameNumber2 == 50) 
		                {
		                    // reset counter from first state
		                	frameNumber2 = 0;
		                    
		                	// check player location before shooting
		                    if (direction == 0) 
		                    {
		                        // With direction 0 it fires only at a hero to its left, and from
		                        // its left edge; any other direction looks right and fires from
		                        // its right edge.
		                        if (canShootLeft(x - this.game.hero.x,
		                                getBottom() - this.game.hero.getBottom()))
		                            state = 3;
		                    } 
		                    else if (canShootRight(x - this.game.hero.x,
		                            getBottom() - this.game.hero.getBottom()))
		                        state = 3;
		                }
		            break;
		                
		            case 3:
		                if (lastState != 1) 
		                {
		                	lastState = 1;
		                    frameNumber2 = 0;
		                    shootTimer = 0;
		                    
		                    // The aim is taken once on entry, so the shot does not follow a hero
		                    // who moves during the charge. It also resets the single shot, pulling
		                    // back one that is still in flight.
		                    aimAtPlayer();
		                }
		                
		                shootTimer++;
		                
		                // Setting state 0 here leaves lastState at 1, so the idle entry block
		                // resets its counter on the next tick.
		                if (shootTimer == 40) 
		                {
		                    state = 0;
		                    shot = true;
		                }
		            break;
		        }
		        
		        setOffset(x + cameraX, y + cameraY);
		        paint(g);
		        
		        if (state == 3) 
		        {
	                // charging animation effect
	                frameNumber2++;
	                
	                // frameNumber2 counts again here, from 0 on entry, so the charging shot blinks
	                // on even ticks.
	                if (frameNumber2 % 2 == 0)
	                    g.drawRegion(img, 0, frames[shotFrame],
	                    		frameW, frameH, 0, 
	                            direction == 0 ? 
	                            		x + cameraX : x + frameWidth - 6 + cameraX, 
	                        y + 12 + cameraY, 0);
		        }
			}
	    }
		else
    	{
    		updateView(cameraX, cameraY);
    		
    		if (isOffScreen(cameraX, cameraY))
    			state = 0;
    	}
	    
	    updateShot(g, cameraX, cameraY);
	}
    
    private void aimAtPlayer() 
    {
        // align shooting direction with positioning
    	shotX = direction == 0 ? 
                x : x + frameWidth;
    	shotY = y + 12;
        
        distX = (shotX << 7) - 
        		(game.hero.x << 7);
        distY = (shotY << 7) - 
        		(game.hero.y << 7);
        // Offsets are in 1/128 px, squared in long; a zero gap counts as 1, which leaves the shot
        // still. The resulting velocity is 8 px per tick (1024 in 1/128 px).
        distance = Math.max(1L, TileCollisionUtil.sqrt((long) distX * distX + (long) distY * distY));
        
        // For example, a hero 100 px straight left gives distX 12800 and distance 12800;
        // (12800<<7)/12800 is 128, which becomes -1024 after negating and shifting, so the shot
        // moves 8 px left per tick.
        velX = (int) -((distX << 7) / distance) << 3;
        velY = (int) -((distY << 7) / distance) << 3;
    }
    
    private void updateShot(Graphics g,
    	int cameraX, int cameraY)
    {
        if (shot) 
        {
            // The position stays in whole pixels and the fraction is floored each tick, so a velX
            // of 300 moves 2 px right while -300 moves 3 px left.
            shotX = (shotX << 7) + velX;
            shotX = shotX >> 7;
            shotY = (shotY << 7) + velY;
            shotY = shotY >> 7;
            
            TileCollisionUtil.setViewBounds(shotX, shotY, frameW, 
            		frameH, cameraX, cameraY);
            
            // A shot that leaves the view or hits the hero stops and is not drawn that tick. A hit
            // shows the injury effect at an offset of 5, 4 from the shot's corner.
            if (!TileCollisionUtil.isInView(shotX, shotY, cameraX, cameraY))
                shot = false;
            else if (this.game.hero.checkHitTarget(this,
                    shotX, shotY, frameW, frameH)) 
            {
                shot = false;
                placeEffect(shotX + 5, shotY + 4);
            }
            
            if (shot)
            	g.drawRegion(img, 0, frames[shotFrame],
            		frameW, frameH, 0, shotX + cameraX, shotY + cameraY, 0);
        }
	}

	// player direction logic
	private boolean canShootLeft(int x1, int y1) 
    {
        return x1 > 0 && 
                x1 <= rangeX && 
                Math.abs(y1) <= rangeY;
    }
	
	private boolean canShootRight(int x1, int y1) 
    {
        return x1 < 0 && 
                -x1 <= rangeX && 
                Math.abs(y1) <= rangeY;
    }
    
}
