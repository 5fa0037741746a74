/*
 * Drives a ground enemy that alternates a 10-tick slide of 3 px per tick with a 25-tick standing
 * animation, turning at walls and ledges between cycles. While alive and on or near the view, each
 * update runs this cycle. Once it is dead in state 5, update only waits for the camera to leave it
 * and then sets state 1, so it acts again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BouncerEnemy extends BaseSprite
{
	public boolean hop;
	public byte borderLimit;
	
	public static Image img;
	
	public BouncerEnemy(HaloCanvas g, 
		int defaultX, int defaultY) throws Exception 
	{
		super(g, 51, 37, 17, 0, defaultX, defaultY);
		
		rangeNotify = 150;
    	rangeNotifyY =  150;
    	width = frameWidth;
    	height = frameHeight;
    	collisionWidth = frameWidth;
    	collisionHeight = frameHeight;
    	health = 1;
    	healthDefault = 1;
    	type = 11;
    	visible = true;
    	canRespawn = true;
    	borderLimit = 3;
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
			
			if (!isOnScreen(cameraX, cameraY)
					&& !isNearScreen(cameraX, cameraY)) return;

			// In the slide phase borderLimit is the signed step, so 10 ticks move it 30 px.
			if (!hop) 
			{
				x += borderLimit;
				frameNumber2++;
				
				if (frameNumber2 == 10) 
				{
					frameNumber2 = 0;
					hop = true;
					frame = 1;
				}
			} 
			else 
			{
				frameNumber2++;
				
				if (frameNumber2 == 15)
					frame = 0;
				else if (frameNumber2 == 23)
					frame = 1;
				else if (frameNumber2 == 25) 
				{
					frameNumber2 = 0;
					
					// This is checked once per cycle, 25 px ahead when facing 2 (step -3) and 20
					// px ahead when facing 0 (step +3); a wall or no ground below reverses it.
					if (direction == 2) 
					{
						if (TileCollisionUtil.snapLeftEntity(x - 25, y, this) || 
								!TileCollisionUtil.isBlockedLeftBelow(x - 25, y, this)) 
						{
							direction = 0;
							borderLimit = 3;
						}
					} 
					else if (TileCollisionUtil.snapRightEntity(x + 20, y, this) || 
							!TileCollisionUtil.isBlockedRightBelow(x + 20, y, this)) 
					{
						direction = 2;
						borderLimit = -3;
					}
					
					hop = false;
					frame = 2;
				}
			}
			
			setOffset(x + cameraX, y + cameraY);
			
			paint(g);
		}
		else
		{
			updateView(cameraX, cameraY);

			if (isOffScreen(cameraX, cameraY))
				state = 1;
		}
	}
}
