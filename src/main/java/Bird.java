/*
 * Runs a stationary enemy that idles, turns toward the hero every 15 ticks, and throws one arcing
 * projectile when the hero is in front of it and within range. update drives a tick-counted state
 * machine (1 idle, 3 attack, 5 waiting until offscreen before returning to 1), with mode marking
 * which state's entry setup has run. drawFlight runs after every update, so a thrown shot keeps
 * moving even when the bird is offscreen or in state 5. The shot is a separate 8 by 7 box in
 * posX/posY, and startFlying overwrites it, so only one exists at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bird extends BaseSprite{
	public byte speedX;
	public byte speedY;
	public byte mode;
	public int dxToPlayer;
	public int dyToPlayer;
	public byte frameTimer;
	public int posX;
	public int posY;
	public int flightWidth = 8;
	public int flightHeight = 7;
	public boolean flying;
	
	public Bird(HaloCanvas canvas, int startX, int startY) throws Exception{
		super(canvas, 170, 32, 34, 1, startX, startY);
		
		// Frame 5 points at sheet row 170, the same row drawFlight draws the projectile from.
		this.frames[5] = 170;
		this.rangeX = 120;
		this.rangeY = 70;
		this.rangeNotify = 100;
		this.rangeNotifyY = 100;
		this.collisionOffsetX = 5;
		this.collisionWidth = this.frameWidth-collisionOffsetX*2;
		this.collisionHeight= this.frameHeight;
		
		this.health = 8;
		this.healthDefault = 8;
		this.type = 8;
		this.visible = true;
		this.state = 1;
		this.direction = 2;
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
			if (isOnScreen(px, py) || isNearScreen(px, py)) {
				switch (this.state){
					case 1:
						// Entry setup runs once per state change, because mode only changes here.
						if (mode != 0) {
							mode = 0;
							frameNumber2 = 0;
							frameNumber3 = 0;
							frame = 0;
						}
						
						if (visible) {
							frameNumber3++;
							if (frameNumber3 == 10) {
								frameNumber3 = 0;
								frame ^= 1;
							}
							
							// face the player
							frameTimer++;
							if (frameTimer == 15) {
								frameTimer = 0;
								if (getRight() - game.hero.getRight() > 0) {
									direction = 2;
								} else {
									direction = 0;
								}
							}
							
							frameNumber2++;
							if (frameNumber2 == 40) {
								frameNumber2 = 0;
								dxToPlayer = getRight() - game.hero.getRight();
								dyToPlayer = getBottom() - game.hero.getBottom();
								
								// This check runs every 40 ticks against the gaps just stored;
								// dxToPlayer is kept so that state 3 can pick its facing from it.
								if (shouldAttack(dxToPlayer, dyToPlayer)) {
									state = 3;
								}
							}
						}
						break;
						
					case 3:
						if (mode != 1) {
							mode = 1;
							frameNumber2 = 0;
							frameNumber3 = 0;
							frame = 2;
							if (dxToPlayer > 0) {
								direction = 2;
							} else {
								direction = 0;
							}
						}
						
						frameNumber2++;
						if (frameNumber2 == 5) {
							frame = 3;
						}else if(frameNumber2 == 10){
							// For direction 0 the shot leaves from the right edge moving +4 per
							// tick; otherwise it leaves from the left edge moving -4.
							if (direction == 0) {
								startFlying(getFrameRight(), getBottom()-15, 4);
							} else {
								startFlying(x, getBottom()-15, -4);
							}
							frame = 4;
						}else if(frameNumber2 == 15){
							frameNumber2 = 0;
							state = 1;
						}
						
						break;
				}
				
				setOffset(x + px, y + py);
				paint(g);
			}
		} else {
			updateView(px, py);
			if (isOffScreen(px, py)) {
				state = 1;
			}
		}
		
		drawFlight(g, px, py);
	}
	
	private void drawFlight(Graphics g, int px, int py) {
		if (flying) {
			posX += speedX;
			posY -= speedY;
			
			// speedY starts at 6 and drops by one per tick down to -8, and posY subtracts it, so
			// the shot rises 6, 5, 4 ... px, then falls, reaching 8 px per tick after 14 ticks.
			if (speedY > -8) {
				speedY--;
			}
			
			if (TileCollisionUtil.snapCeilingToBox(posX, posY, this)) {
				landOnPlayer();
			} else if (TileCollisionUtil.snapFloorToBox(posX, posY, this)) {
				landOnPlayer();
			} else if (game.hero.checkHitTarget(this, posX, posY, flightWidth, flightHeight)) {
				landOnPlayer();
			} else if (game.hero.overlaps(posX, posY, flightWidth, flightHeight)) {
				landOnPlayer();
			}
			
			setOffset(x + px, y + py);
			g.drawRegion(image, 0, 170, 
					flightWidth, flightHeight, 
					0, posX + px, posY + py, 0);
		}
	}
	
	private void startFlying(int startX, int startY, int velX) {
		posX = startX;
		posY = startY;
		speedX = (byte) velX;
		speedY = 6;
		flying = true;
	}
  	
	private void landOnPlayer(){
		flying = false;
		effect = game.particlePool.acquire();
		effect.startExplosion(posX + 7, posY + 4);
	}
	
	private boolean shouldAttack(int dx, int dy) {
		// The bird attacks only when both gaps are within rangeX (120) and rangeY (70) and it
		// faces the hero: for example, dx = -50 with the hero to its right needs direction 0.
		if (Math.abs(dx) > rangeX
				|| !((dx <= 0 && direction == 0) || (dx >= 0 && direction == 2))
				|| Math.abs(dy) > rangeY) {
			return false;
		}
		return true;
	}
}
