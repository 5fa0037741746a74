/*
 * Places a breakable block on a map tile and draws it when it is in view. On the hit that destroys
 * it, it clears that tile from the map, shows an explosion and spawns items chosen by its type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Crate extends BaseSprite{
	public int tileCol;
	public int tileRow;
	
	public Crate(HaloCanvas canvas, int startX, int startY, int health) throws Exception{
		super(canvas, 40, 20, 20, 0, startX, startY);
		
		// Positions map to 16-pixel tiles, and the row used is the one above the start row: startX
		// 48 and startY 96 give column 3, row 5.
		this.tileCol = startX >> 4;
		this.tileRow = (startY >> 4) - 1;
		this.collisionWidth = this.frameWidth;
		this.collisionHeight= this.frameHeight;
		
		this.health = 1;
		this.healthDefault = 1;
		// The constructor's health argument only selects type and frame; actual health is fixed at
		// 1.
		this.type = health == 0 ? (byte)15 : (byte)16;
		this.frame = health == 0 ? 0 : 1;
		this.visible = true;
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
			setOffset(x + px, y + py);
			if (!isInView(px, py)) {
				return;
			}
			
			g.drawRegion(image, 0, frames[frame],
					frameWidth, frameHeight, 
					0, offsetX, offsetY, 0);
		}
	}
	
	public void takeHit(byte damage) {
		if (health <= 0) {
			return;
		}
		
		this.effect = game.particlePool.acquire();
		this.effect.startColef(this, getRight(), getBottom(), 
				game.hero.getRight(), game.hero.getBottom());
		
		// The damage argument is ignored; with health at 1, the first hit always destroys the
		// crate.
		health -= 5;
		hit = false;
		if (this.health<=0) {
			this.die();
			// clear the crate's tile from the map
			game.mapData[tileRow*game.mapWidth+tileCol] = -1;
			this.effect = game.particlePool.acquire();
			this.effect.startExplosion(getRight(), getBottom());
			game.spawnItems(getRight(), getBottom(), this.type);
		}
	}
	
	private boolean isInView(int px, int py) {
		if (x > limitX || spriteRight < -px || 
				y > limitY || spriteBottom < -py){
			return false;
		}
		return true;
	}
}
