/*
 * Runs a patrolling enemy that walks along a platform, pauses for a random time, and throws a
 * horizontal projectile when the hero is in range. update cycles through states 1 (walk), 20
 * (wait) and 3 (throw), with mode marking which state's setup has run; state 5 waits until the
 * goblin is offscreen and then returns to walking. updateFlight runs after every update, so a
 * thrown projectile keeps moving whatever state the goblin is in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Goblin extends BaseSprite{
	public byte moveDir;
	public byte mode;
	public int waitTime;
	
	
	public Goblin(HaloCanvas canvas, int startX, int startY) throws Exception{
		super(canvas, 57, 40, 19, 1, startX, startY);
		
		this.frames[3] = 57;
		this.rangeX = 100;
		this.rangeY = 9;
		this.rangeNotify = 150;
		this.rangeNotifyY = 150;
		this.collisionWidth = this.frameWidth;
		this.collisionHeight= this.frameHeight;
		
		this.health = 8;
		this.healthDefault = 8;
		this.type = 11;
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

	public int flyX;
	public int flyY;
	public int flyWidth = 13;
	public int flyHeight = 7;
	/**
	 * This is index 3 of frames, which the constructor points at sheet row 57.
	 */
	public byte flyFrame = 3;
	public byte flySpeedX;
	public boolean flying;
	
	public void update(Graphics g, int px, int py)
	{
		if (state != 5) {
			updateBounds(px, py);
			if (isOnScreen(px, py) || isNearScreen(px, py)) {
				switch (state){
					case 1:
						if (mode != 1) {
	 						mode = 1;
							frameNumber2 = 0;
							frame = 1;
							moveDir = (direction == 0) ? (byte)1 : (byte)-1;
						}
						
						x += moveDir;
						// turn around at walls and ledges
						if(direction == 0){
							// The goblin turns when it hits a wall or when no blocked tile lies
							// below ahead of it, so it turns back at ledges.
							if(TileCollisionUtil.snapRightEntity(x, y, this) || !TileCollisionUtil.isBlockedRightBelow(x, y, this)){
								moveDir = -1;
								direction = 2;
							}
						} else if(TileCollisionUtil.snapLeftEntity(x, y, this) || !TileCollisionUtil.isBlockedLeftBelow(x, y, this)){
							moveDir = 1;
							direction = 0;
						}
						
						frameNumber3++;
						if (frameNumber3 % 5 == 0) {
							frame ^= 1;
						}
						
						frameNumber2++;
						if (frameNumber2 == 10) {
							frameNumber2 = 0;
							if(withinRange(x-game.hero.x, getBottom()-game.hero.getBottom())){
								state = 20;
							}
						}
						break;
						
					case 3:
						frameNumber2++;
						if (frameNumber2 == 1) {
							frame = 0;
						} else if (frameNumber2 == 5) {
							if (direction == 0) {
								startFlying(getFrameRight(), getBottom(), 6);
							} else {
								startFlying(x, getBottom(), -6);
							}
						}else if(frameNumber2 == 7){
							state = 20;
							// Clearing mode makes state 20 run its setup again, which resets the
							// counter, frame and wait time; mode is still 2 at this point, so
							// without this the setup would be skipped.
							mode = 0;
						}
						break;
						
					case 20:
						if (mode != 2) {
							mode = 2;
							frameNumber2 = 0;
							frame = 2;
							// Each wait lasts 40 ticks plus randomInt(50), drawn once when the
							// state is entered.
							waitTime = 40 + TileCollisionUtil.randomInt(50);
						}
						
						frameNumber2++;
						if (frameNumber2 == waitTime) {
							frameNumber2 = 0;
							if(withinRange(x-game.hero.x, getBottom()-game.hero.getBottom())){
								state = 3;
							} else {
								state = 1;
								flagged = false;
							}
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
		
		updateFlight(g, px, py);
	}
  
	private void startFlying(int x, int y, int speed){
		this.flyX = x;
		this.flyY = y;
		this.flySpeedX = (byte) speed;
		this.flying = true;
	}
  	
	private void updateFlight(Graphics g, int px, int py){
		if(flying){
    		// The view and hit checks use the position from before this tick's move, while the
    		// draw uses the moved position.
    		TileCollisionUtil.setViewBounds(flyX, flyY, flyWidth, flyHeight, px, py);
    		if (!TileCollisionUtil.isInView(flyX, flyY, px, py)) {
				flying = false;
			} else if (game.hero.checkHitTarget(this, flyX, flyY, flyWidth, flyHeight)) {
				flying = false;
				placeEffect(flyX+5, flyY+5);
			}
    		
    		flyX += flySpeedX;
    		
    		if (flying)
    			g.drawRegion(image, 0, frames[flyFrame],
    				flyWidth, flyHeight, 
    				0, flyX + px, flyY + py, 0);
		}
	}
}
