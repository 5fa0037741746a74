/*
 * Runs a flying enemy made of a body (x, y) and a separate dropped part (posX, posY) that has its
 * own box and frame. The body cruises left, homes toward a point above the hero once in range,
 * releases the part to fall under gravity, then speeds off left. update drives states 1, 7, 3 and
 * 8 through lastState-guarded entry setup, and drawWithCollision handles the part's view check,
 * hits and drawing after every update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Missile extends BaseSprite{
	public boolean partVisible;
	public byte lastState;
	public int partStartX;
	public int partStartY;
	public int posX;
	public int posY;
	public byte kind;
	public int partWidth = 10;
	public int partHeight = 13;
	public byte partFrame = 2;
	public byte speedX;
	public byte fallSpeed;
	public int dx, dy;
	public long distance;
	public int velX, velY;
	public boolean touchingGround;
	public int range;
	public boolean partHit;
	
	public Missile(HaloCanvas canvas, int startX, int startY) throws Exception{
		super(canvas, 52, 45, 26, 1, startX, startY);
		
		this.frames[2] = 52;
		this.speedX = -2;
		this.setPosition(startX+5, startY - 7);
		this.rangeNotify = 150;
		this.rangeNotifyY = 150;
		this.rangeX = 70;
		this.rangeY = 70;
		this.range = 5;
		this.collisionWidth = this.frameWidth;
		this.collisionHeight= this.frameHeight;
		
		this.health = 1;
		this.healthDefault = 1;
		this.type = 4;
		this.visible = true;
		this.state = 1;
		this.canRespawn = true;
		this.direction = 2;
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
	
	private void moveAndAnimate() {
		if (visible) {
			frameNumber3 ++;
			if (frameNumber3 % 3 == 0) {
				frame ^= 1;
			}
			
			frameNumber2++;
			if (frameNumber2 == 1) {
				frameNumber2 = 0;
				// frameNumber2 is zeroed on every tick, so this check also runs every tick;
				// inRange requires the missile to be at or right of the hero (x - hero.x >= 0) and
				// within 70 px both ways.
				if (inRange(x-game.hero.x, getBottom()-game.hero.y)) {
					state = 7;
				}
			}
		}
		
		posX += speedX;
		x += speedX;
	}
	 
	public void update(Graphics g, int px, int py)
	{
		if (state != 5) {
			updateBounds(px, py);
			if (isOnScreen(px, py) || isNearScreen(px, py)) {
				switch (this.state){
					case 1:
						if (lastState != 0) {
							lastState = 0;
							this.flagged = false;
							resetPosition();
							speedX = -4;
						}
						
						moveAndAnimate();
						
						if (y > startY) {
							posY--;
							y--;
						}
						break;
						
					case 3:
						if (lastState != 2) {
							lastState = 2;
							frame = 1;
							fallSpeed = -3;
							kind = 2;
						}
						
						frameNumber2++;
						if (frameNumber2 == 5) {
							frameNumber2 = 0;
							this.state = 8;
						}
						break;
						
					case 7:
						if (lastState != 1) {
							lastState = 1;
							this.flagged = false;
							
							speedX = -4;
							// aim at the player in 7-bit fixed point
							dx = (x<<7) -(game.hero.x<<7);
							dy = (y<<7) - (game.hero.y-50<<7);
							// dx and dy hold the gap to a point 50 px above the hero in 7-bit
							// fixed point; the distance is clamped to at least 1 so the divisions
							// below never divide by zero.
							distance = Math.max(1L, TileCollisionUtil.sqrt((long) dx*dx + (long) dy*dy));
							// Normalising to 128 and then doubling gives about 2 px per tick: for
							// a 30 by 40 px gap and a distance of 6400, velX = -(3840*128/6400) <<
							// 1 = -76 << 1 = -152.
							velX = (int) -((dx<<7)/distance) << 1;
							velY = (int) -((dy<<7)/distance) << 1;
						}
						
						frameNumber3++;
						if (frameNumber3 % 3 == 0) {
							frame ^= 1;
						}
						
						// The fixed-point step is rebuilt from the integer position on every tick,
						// and the arithmetic shift rounds down: a velX of -152 moves x by -2 px,
						// while +204 moves it by +1.
						x = (x<<7) + velX >> 7;
						y = (y<<7) + velY >> 7;
						posY = (posY<<7) + velY >> 7;
						posX = (posX<<7) + velX >> 7;
						
						// Homing ends when the hero's right edge passes the missile's, or when the
						// missile is within range (5) px horizontally and its bottom is at or
						// above hero.y.
						if (game.hero.getRight() > getRight()
								|| isAbovePlayerClose(x-game.hero.x, getBottom()-game.hero.y)) {
							this.state = 3;
						}
						break;
						
					case 8:
						if (lastState != 3) {
							lastState = 3;
							this.flagged = false;
							speedX = -5;
						}
						
						x += speedX;
						if (x < -frameWidth) {
							this.die();
							this.reset();
						}
						 
						frameNumber3++;
						if (frameNumber3 % 2 == 0) {
							frame ^= 1;
						}
						
						if (y > startY) {
							y--;
						}
						break;
				}
				
				setOffset(x + px, y + py);
				paint(g);
			}
		} else {
			updateView(px, py);
			if (isOffScreen(px, py)) {
				resetPosition();
				state = 1;
			}
		}
		
		drawWithCollision(g, px, py);
	}
	
	private void drawWithCollision(Graphics g, int px, int py) {
		TileCollisionUtil.setViewBounds(posX, posY, partWidth, partHeight, px, py);
		touchingGround = TileCollisionUtil.isInView(posX, posY, px, py);
		// touchingGround holds the isInView result. Until partHit is set, the part is hidden
		// outside the view and shown inside it; after that, only resetPosition, setPosition and
		// onHitPlayer change partVisible.
		if (!touchingGround && !partHit) {
			partVisible = false;
			return;
		} 
		
		if (touchingGround && !partHit) {
			partVisible = true;
		}
		
		if (partVisible) {
			if (kind == 2) {
				applyGravity();
				if (TileCollisionUtil.snapCeilingToTarget(posX, posY, this)) {
					onHitPlayer();
				} else if (game.hero.checkHitTarget(this, posX, posY, partWidth, partHeight)) {
					onHitPlayer();
				}
			} else if (game.hero.overlaps(posX, posY, partWidth, partHeight)){
				onHitPlayer();
			}
			
			drawFrame(g, posX + px, posY + py);
		}
	}
	
	
	private void setPosition(int startX, int startY) {
		posX = startX;
		posY = startY;
		partStartX = startX;
		partStartY = startY;
		partVisible = true;
	}
	
	/**
	 * fallSpeed goes -4, -5 and so on down to -8, and posY subtracts it, so the part falls 4 px,
	 * then 5, up to 8 px per tick.
	 */
	private void applyGravity() {
		if (fallSpeed > -8) {
			fallSpeed--;
		}

		posY -= fallSpeed;
	}
	
	private void resetPosition() {
		posX = partStartX;
		posY = partStartY;
		kind = 0;
		partVisible = true;
	}
	
	
	private void onHitPlayer() {
		partHit = true;
		partVisible = false;
		
		effect = game.particlePool.acquire();
		effect.startExplosion(posX + 6, posY + 10);
	}
	
	private void drawFrame(Graphics g, int offsetX, int offsetY) {
		if (!partVisible) {
			return;
		}
		
		g.drawRegion(image, 0, frames[partFrame],
				partWidth, partHeight, 
				direction, offsetX, offsetY, 0);
	}
	
	public void  die() {
		this.visible = false;
		this.state = 5;
		// Dying also arms the part to drop (kind 2, fallSpeed -3), so a killed missile releases
		// it.
		this.fallSpeed = -3;
		this.kind = 2;
	}
	
	
	private boolean inRange(int x, int y){
		if (x < 0 || Math.abs(x) > rangeX || Math.abs(y) > rangeY) {
			return false;
		}
		return true;
	}
	
	private boolean isAbovePlayerClose(int dx, int dy) {
		if (Math.abs(dx) > range || dy > 0) {
			return false;
		}
		return true;
	}
}
