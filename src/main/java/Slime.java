/*
 * Runs a hopping enemy that moves 2 px per tick sideways and reverses when snapRightEntity or
 * snapLeftEntity reports contact. It moves only in state 1; in state 5 it returns to state 1 once
 * offscreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Slime extends BaseSprite{
	public byte jumpPower;
	public byte dirX;
	public byte verticalSpeed;
	
	public Slime(HaloCanvas canvas, int startX, int startY) throws Exception{
		super(canvas, 42, 20, 21, 0, startX, startY);
		
		this.rangeNotify = 150;
		this.rangeNotifyY = 150;
		this.collisionWidth = this.frameWidth;
		this.collisionHeight= this.frameHeight;
		
		this.jumpPower = 11;
		this.dirX = -2;
		this.verticalSpeed = this.jumpPower;
		this.health = 3;
		this.healthDefault = 3;
		this.type = 1;
		this.visible = true;
		this.state = 1;
		this.canRespawn = true;
	}
	
	public static Image image;
	public void paint(Graphics g) {
		if (!this.visible) {
			return;
		}
		
		g.drawRegion(image, 0, frames[frame],
				frameWidth, frameHeight, 
				direction, offsetX, offsetY, 0);
	}
 
	public void update(Graphics g, int px, int py)
	{
		if (this.state != 5) {
			updateBounds(px, py);
			if (!isOnScreen(px, py) && !isNearScreen(px, py)) {
				return;
			}
			
			if (this.state == 1) {
				this.frameNumber3++;
				if (frameNumber3 == 2) {
					frameNumber3 = 0;
					frame ^= 1;
				}
				// verticalSpeed drops by one per tick down to -jumpPower and y subtracts it, so a
				// jump of 11 rises 11 + 10 + ... + 1 = 66 px before it turns.
				this.y -= verticalSpeed;
				this.x += dirX;
				if (verticalSpeed > -jumpPower) {
					verticalSpeed--;
				}

				// bounce off ceilings and jump again on landing
				if (verticalSpeed > 0) {
					// While rising, snapFloorWide stops the ascent; while falling,
					// snapCeilingEntity starts a new jump at jumpPower.
					if (TileCollisionUtil.snapFloorWide(x, y, this)) {
						verticalSpeed = 0;
					}
				} else if (verticalSpeed <= 0) {
					if (TileCollisionUtil.snapCeilingEntity(x, y, this)) {
						verticalSpeed = jumpPower;
					}
				}

				if (TileCollisionUtil.snapRightEntity(x, y, this)) {
					dirX = -2;
				} else if(TileCollisionUtil.snapLeftEntity(x, y, this)) {
					dirX = 2;
				}
			}
			
			setOffset(x + px, y + py);
			paint(g);
		} else {
			updateView(px, py);
			if (isOffScreen(px, py)) {
				state = 1;
			}
		}
	}
}
