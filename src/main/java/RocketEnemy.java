/*
 * Runs a turret enemy that idles, turns toward the hero and, when the hero is in front within 100
 * px across and 20 px down, plays a firing animation and launches a single horizontal missile. It
 * keeps firing while the hero stays in range. update drives the state machine (0 idle, 3 firing)
 * and then always calls updateMissile, so a missile in flight keeps moving and can hit even after
 * the shooter is dead or off screen. lastState records whose entry block last ran (0 for state 0,
 * 1 for state 3), so each entry reset happens once per switch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RocketEnemy extends BaseSprite
{
    public int missileSpawnX;
    public int missileSpawnY;
    public boolean missileMoving;
    public byte shotDelayTimer;
    public byte missileFrameAnim;
    public byte missileAnimCounter;
    public byte missileX;
    public int missileW;
    public int missileH;
    public byte lastState;

    public static Image img;
    
    public RocketEnemy(HaloCanvas g, 
    	int defaultX, int defaultY) throws Exception 
    {
    	super(g, 288, 50, 48, 2, defaultX, defaultY);
    	
    	if (img == null) img = Image.createImage("/res/RocketShooter.png");
    	missileW = 45;
    	missileH = 9;
    	// frames 6 and 7: missile animation
    	frames[6] = 288;
    	frames[7] = 297;
    	// Frame indices 6 and 7 alternate through XOR with 1 (6^1 = 7, 7^1 = 6) in updateMissile.
    	missileFrameAnim = 6;
    	rangeX = 100;
    	rangeY = 20;
    	rangeNotify = 150;
    	rangeNotifyY =  150;
    	width = frameWidth;
    	height = frameHeight;
    	collisionWidth = frameWidth;
    	collisionHeight = frameHeight;
    	health = 20;
    	healthDefault = 20;
    	type = 10;
    	visible = true;
    	direction = 2;
    	state = 0;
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
		    		case 0:
		    			if (visible) 
			            {
			                if (lastState != 0) 
			                {
			                	lastState = 0;
			                    frame = 0;
			                    frameNumber2 = 0;
			                    frameNumber3 = 0;
			                    shotDelayTimer = 0;
			                }
			                    
			                // shooting direction logic
			                shotDelayTimer++;
			                
			                // Every 20 ticks it faces the hero: direction 2 while its right edge
			                // is right of the hero's, else 0.
			                if (shotDelayTimer == 20) 
			                {
			                    shotDelayTimer = 0;
			                    
			                    if (getRight() - this.game.hero.getRight() > 0)
			                        direction = 2;
			                    else 
			                        direction = 0;
			                }
			                
			                // idle animation
			                if (frameNumber3++ == 10) 
			                {
			                	// The test above compares the value before the increment, so this
			                	// runs when it was 10, and the idle frame toggles every 11 ticks.
			                	frameNumber3 = 0;
			                	frame ^= 0x01;
			                }
	
			                frameNumber2++;
			                
			                // player approaching range logic
			                if (frameNumber2 == 40) 
			                {
			                	frameNumber2 = 0;
			                    
			                    // withinRange also needs the facing to match the hero's side, so
			                    // this 40-tick check succeeds only after the 20-tick turn has
			                    // pointed it at the hero.
			                    if (withinRange(x - this.game.hero.x,
			                        getBottom() - this.game.hero.getBottom()))
			                        // player close range
			                        state = 3;
			                }
			            }
			            break;
		    		
		    		case 3:
	                    if (lastState != 1) 
	                    {
	                    	lastState = 1;
	                        frameNumber2 = 0;
	                        frame = 2;
	                    }
	                    
	                    frameNumber2++;
	
	                    // Timeline from entry: frame 3 at tick 5, frame 4 at tick 7, frame 5 plus
	                    // the shot at tick 10, frame 4 at tick 13, then a range check on each tick
	                    // up to 49.
	                    if (frameNumber2 == 5) 
	                    {
	                        frame = 3;
	                    } 
	                    else if (frameNumber2 == 7) 
	                    {
	                        frame = 4;
	                    } 
	                    else if (frameNumber2 == 10) 
	                    {
	                        frame = 5;
	                        if (direction == 0) 
	                            shoot(getFrameRight(), getBottom(),
	                                    6, 0);
	                        else 
	                            shoot(x, getBottom(),
	                                    -6, 2);
	                    } 
	                    else if (frameNumber2 == 13) 
	                    {
	                        frame = 4;
	                    } 
	                    else if (frameNumber2 > 13 && frameNumber2 < 50) 
	                    { 
	                    	// firing cooldown duration
	                        if (!withinRange(x - this.game.hero.x,
	                                getBottom() - this.game.hero.getBottom()))
	                            state = 0;
	                    } 
	                    else if (frameNumber2 > 50) 
	                    {
	                        // Tick 50 matches no branch. At 51 the counter drops to 6, so ticks 7
	                        // to 51 repeat and a new missile leaves every 45 ticks while the hero
	                        // stays in range.
	                        frameNumber2 = 6;
	                        
	                        if (!withinRange(x - this.game.hero.x,
	                                getBottom() - this.game.hero.getBottom()))
	                            state = 0;
	                    }
		    		break;
	        	}
	    		
	    		setOffset(x + cameraX, y + cameraY);
	            paint(g);
    		}
    	}
    	else
    	{
    		updateView(cameraX, cameraY);
    		
    		if (isOffScreen(cameraX, cameraY))
    			state = 0;
    	}
        updateMissile(g, cameraX, cameraY);
    }

    // place the missile at the firing point
    private void shoot(int x, int y, int direction_velocity, int direction)
    {
        // firing point alignment
        missileSpawnX = x - (direction == 2 ? 
        		missileW - 5 : 5);
        // With the X set above, facing 2 puts the 45 px missile's right end 5 px inside the left
        // edge (x 100 gives 60 to 105), and facing 0 starts it 5 px inside the right edge. A call
        // while a missile flies moves that same missile back to the muzzle.
        missileSpawnY = y - 10;
        missileX = (byte) direction_velocity;
        missileMoving = true;
    }
    
    private void updateMissile(Graphics g, int cameraX, int cameraY) 
    {
        if (missileMoving) 
        {
        	TileCollisionUtil.setViewBounds(missileSpawnX, missileSpawnY, 
        			missileW, missileH, cameraX, cameraY);
        	
            // The tests use the position from before this tick's 6 px step. A missile that ends
            // here is not drawn, because drawMissile checks missileMoving.
            if (!TileCollisionUtil.isInView(missileSpawnX, missileSpawnY, cameraX, cameraY))
                missileMoving = false;
            else if (this.game.hero.checkHitTarget(this,
                    missileSpawnX, missileSpawnY, missileW, missileH))
                hitPlayer();
            else if (this.game.hero.overlaps(missileSpawnX, missileSpawnY, missileW, missileH))
                hitPlayer();
            
            missileAnimCounter++;
            
            if (missileAnimCounter == 3) 
            {
            	missileAnimCounter = 0;
                missileFrameAnim ^= 0x01;
            }
            
            missileSpawnX += missileX;
            drawMissile(g, missileSpawnX + cameraX, missileSpawnY + cameraY);
        }
    }
    
    private void hitPlayer() 
    {
        missileMoving = false;
        effect = game.particlePool.acquire();
        // The explosion is placed 6 px right of and 10 px below the missile's top-left corner,
        // whichever way it flew.
        effect.startExplosion(missileSpawnX + 6,
                missileSpawnY + 10);
    }
    
    private void drawMissile(Graphics g, int drawX, int drawY) 
    {
        // The transform follows the missile's own travel: mirrored (2) when it flies toward
        // negative x, as the shooter faced when it fired.
        if (missileMoving)
            g.drawRegion(img, 0, frames[missileFrameAnim],
                    missileW, missileH, missileX < 0 ? 2 : 0, drawX, drawY, 0);
    }
    
}
